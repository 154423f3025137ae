/*
 * Implementers receive one Application object per call and return nothing.
 */
package team.uplink.app.mqtt.handler.application;

import team.uplink.app.model.objects.Application;

public interface ApplicationCreatedHandler {
    void handleApplicationCreated(Application application);
}
