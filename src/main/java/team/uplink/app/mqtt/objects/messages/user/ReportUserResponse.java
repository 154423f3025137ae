/*
 * Reply to a user report, typed MessageType.REPORT_USER, with the status code and originalId
 * passed to ResponseWithStatusCodeAndIdMessage.
 */
package team.uplink.app.mqtt.objects.messages.user;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class ReportUserResponse extends ResponseWithStatusCodeAndIdMessage {

    public ReportUserResponse(StatusCode statusCode, long originalId) {
        super(MessageType.REPORT_USER, statusCode, originalId);
    }
}
