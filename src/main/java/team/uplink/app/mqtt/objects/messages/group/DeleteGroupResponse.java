/*
 * Reply to a group deletion, tagged DELETE_GROUP, carrying the group topic under key p. The status
 * code and id go to ResponseWithStatusCodeAndIdMessage.
 */
package team.uplink.app.mqtt.objects.messages.group;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class DeleteGroupResponse extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("p")
    private String mTopic;

    /**
     * Arguments come in the order topic, status code, then id.
     */
    public DeleteGroupResponse(String topic, StatusCode code, long id) {
        super(MessageType.DELETE_GROUP, code, id);
        mTopic = topic;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        mTopic = topic;
    }
}
