/*
 * Callback contract receiving a message id and topic, matching MessageDeletedHandler's parameters.
 */
package team.uplink.app.mqtt.handler.chat;

public interface MessageUpdatedHandler {
    void handleMessageUpdated(String messageId, String topic);
}
