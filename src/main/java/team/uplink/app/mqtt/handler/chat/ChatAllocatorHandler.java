/*
 * Callback contract receiving a chat id string together with an int count.
 */
package team.uplink.app.mqtt.handler.chat;

public interface ChatAllocatorHandler {
    void handleChatAllocatorMessage(String chatId, int count);
}
