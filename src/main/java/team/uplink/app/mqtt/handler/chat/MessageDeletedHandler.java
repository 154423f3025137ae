/*
 * Callback contract receiving a message id string together with a topic string.
 */
package team.uplink.app.mqtt.handler.chat;

public interface MessageDeletedHandler {
    void handleMessageDeleted(String messageId, String topic);
}
