/*
 * Implementers receive one Group object per call and return nothing.
 */
package team.uplink.app.mqtt.handler.group;

import team.uplink.app.model.objects.Group;

public interface GroupCreatedHandler {
    void handleGroupCreated(Group group);
}
