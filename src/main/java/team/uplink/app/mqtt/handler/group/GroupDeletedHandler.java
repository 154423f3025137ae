/*
 * Callback contract receiving a group's id and its name as two strings.
 */
package team.uplink.app.mqtt.handler.group;

public interface GroupDeletedHandler {
    void handleGroupDeleted(String groupId, String groupName);
}
