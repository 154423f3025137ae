/*
 * Implementers receive a List of CommMessage objects delivered together in a single call.
 */
package team.uplink.app.mqtt.handler.chat;

import java.util.List;

import team.uplink.app.mqtt.objects.messages.communication.CommMessage;

public interface MessagesAcrossPeerHandler {
    void handleMessagesAcross(List<CommMessage> messages);
}
