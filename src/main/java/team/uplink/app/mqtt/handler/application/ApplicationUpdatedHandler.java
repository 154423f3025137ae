/*
 * Implementers receive one Application object, the same signature shape as
 * ApplicationCreatedHandler.
 */
package team.uplink.app.mqtt.handler.application;

import team.uplink.app.model.objects.Application;

public interface ApplicationUpdatedHandler {
    void handleApplicationUpdated(Application application);
}
