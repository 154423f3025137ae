/*
 * Reply to a tag-removal request; the constructor fixes the type to MessageType.REMOVE_TAGS and
 * passes the status code and originalId up to ResponseWithStatusCodeAndIdMessage.
 */
package team.uplink.app.mqtt.objects.messages.tags;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class RemoveTagsResponse extends ResponseWithStatusCodeAndIdMessage {

    public RemoveTagsResponse(int failedTagIndex, String failedTagId, StatusCode statusCode, long originalId) {
        super(MessageType.REMOVE_TAGS, statusCode, originalId);
    }

}
