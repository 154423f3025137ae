/*
 * Callback contract receiving a group id, a removedSelf flag, the List of removed User objects,
 * and a CommMessage.
 */
package team.uplink.app.mqtt.handler.group;

import java.util.List;

import team.uplink.app.model.objects.User;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;

public interface RemovedUsersFromGroupHandler {
    void handleRemovedUsersFromGroup(String groupId, boolean removedSelf, List<User> users, CommMessage message);
}
