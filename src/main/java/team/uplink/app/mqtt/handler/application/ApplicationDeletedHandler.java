/*
 * Callback contract receiving an application identified only by its string id.
 */
package team.uplink.app.mqtt.handler.application;

public interface ApplicationDeletedHandler {
    void handleApplicationDeleted(String applicationId);
}
