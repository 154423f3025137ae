package team.uplink.app.mqtt.handler.chat;

public interface MessageStatusHandler {
    void handleMessageStatusChange(String chatId, String messageId, String status, boolean isGroup);
}
