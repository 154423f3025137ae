/*
 * Callback contract receiving a chat id and a user id, both as strings.
 */
package team.uplink.app.mqtt.handler.chat;

public interface ChatTypingHandler {
    void handleTyping(String chatId, String userId);
}
