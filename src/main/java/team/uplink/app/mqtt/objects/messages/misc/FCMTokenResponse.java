/*
 * Status-only reply that adds no fields of its own: it fixes the type to FCM_TOKEN and forwards
 * the given StatusCode to the base class.
 */
package team.uplink.app.mqtt.objects.messages.misc;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;

public class FCMTokenResponse extends ResponseWithStatusCodeMessage {

    public FCMTokenResponse(StatusCode statusCode) {
        super(MessageType.FCM_TOKEN, statusCode);
    }

}
