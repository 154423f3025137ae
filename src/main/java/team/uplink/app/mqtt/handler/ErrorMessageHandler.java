/*
 * Implementers receive a StatusCode paired with the MessageType it concerns, and return nothing.
 */
package team.uplink.app.mqtt.handler;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;

public interface ErrorMessageHandler {
    void handleErrorMessage(StatusCode statusCode, MessageType messageType);
}
