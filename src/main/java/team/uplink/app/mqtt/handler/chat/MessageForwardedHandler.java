/*
 * Callback contract receiving a numeric long id rather than a string id.
 */
package team.uplink.app.mqtt.handler.chat;

public interface MessageForwardedHandler {
    void handleMessageForwarded(long id);
}
