/*
 * Implementers receive one CommMessage object per call and return nothing.
 */
package team.uplink.app.mqtt.handler.chat;

import team.uplink.app.mqtt.objects.messages.communication.CommMessage;

public interface GetMessageHandler {
    void handleGetMessageResponse(CommMessage message);
}
