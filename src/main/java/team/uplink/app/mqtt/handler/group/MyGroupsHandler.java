/*
 * Callback contract receiving a List of Group objects delivered in one call.
 */
package team.uplink.app.mqtt.handler.group;

import java.util.List;

import team.uplink.app.model.objects.Group;

public interface MyGroupsHandler {
    void handleMyGroups(List<Group> groups);
}
