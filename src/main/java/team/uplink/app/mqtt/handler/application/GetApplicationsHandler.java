/*
 * Callback contract receiving a whole List of Application objects in one call.
 */
package team.uplink.app.mqtt.handler.application;

import java.util.List;

import team.uplink.app.model.objects.Application;

public interface GetApplicationsHandler {
    void handleApplications(List<Application> applications);
}
