package team.uplink.app.mqtt.handler.chat;

public interface MessageUpdatedHandler {
    void handleMessageUpdated(String chatId, String messageId);
}
