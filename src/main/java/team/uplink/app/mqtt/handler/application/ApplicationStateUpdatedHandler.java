/*
 * Callback contract receiving an application id and its state, both as plain strings.
 */
package team.uplink.app.mqtt.handler.application;

public interface ApplicationStateUpdatedHandler {
    void handleApplicationStateUpdated(String applicationId, String state);
}
