/*
 * Callback contract receiving a message id and the List of recipient User objects.
 */
package team.uplink.app.mqtt.handler.chat;

import java.util.List;

import team.uplink.app.model.objects.User;

public interface MessageBroadcastHandler {
    void handleMessageBroadcast(String messageId, List<User> recipients);
}
