/*
 * Implementers receive only a MessageType, with no other payload or return value.
 */
package team.uplink.app.mqtt.handler;

import team.uplink.app.mqtt.objects.enums.MessageType;

public interface MinionResponseHandler {
    void handleMinionResponse(MessageType messageType);
}
