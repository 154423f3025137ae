/*
 * Callback contract receiving topic, client and server message ids, and a showMedia flag.
 */
package team.uplink.app.mqtt.handler.chat;

public interface MessageStatusHandler {
    void handleMessageStatusChange(String topic, String clientMsgId, String serverMsgId, boolean showMedia);
}
