/*
 * Reply to a password change, typed MessageType.CHANGE_PASSWORD, with the status code and
 * originalId passed to ResponseWithStatusCodeAndIdMessage.
 */
package team.uplink.app.mqtt.objects.messages.user;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class ChangePasswordResponse extends ResponseWithStatusCodeAndIdMessage {

    public ChangePasswordResponse(StatusCode statusCode, long originalId) {
        super(MessageType.CHANGE_PASSWORD, statusCode, originalId);
    }
}
