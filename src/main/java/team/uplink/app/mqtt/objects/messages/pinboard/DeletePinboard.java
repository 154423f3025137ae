/*
 * Message about deleting a pinboard. It is built on ResponseWithStatusCodeAndIdMessage with the
 * DELETE_PINBOARD type, so it carries a status code and id next to its single topic id field.
 */
package team.uplink.app.mqtt.objects.messages.pinboard;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class DeletePinboard extends ResponseWithStatusCodeAndIdMessage {

    /**
     * Serialized under key "i". It is the only identifier this message holds beyond the base id.
     */
    @SerializedName("i")
    private String mTopicId;

    public DeletePinboard(String topicId,
                          StatusCode statusCode,
                          long id) {
        super(MessageType.DELETE_PINBOARD, statusCode, id);
        mTopicId = topicId;
    }

    public String getTopicId() {
        return mTopicId;
    }

    public void setTopicId(String topicId) {
        mTopicId = topicId;
    }
}
