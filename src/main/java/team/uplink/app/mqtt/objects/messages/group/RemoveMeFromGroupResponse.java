/*
 * Reply to a leave request, tagged REMOVE_ME_FROM_GROUP. It names the group topic under key p and
 * the member who left under key m, while the parent keeps the status code and id.
 */
package team.uplink.app.mqtt.objects.messages.group;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class RemoveMeFromGroupResponse extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("p")
    private String mTopic;

    /**
     * This is a single id string, whereas other messages in this package use key m for lists of
     * members or admins.
     */
    @SerializedName("m")
    private String mMemberId;

    public RemoveMeFromGroupResponse(String topic, String memberId, StatusCode statusCode, long id) {
        super(MessageType.REMOVE_ME_FROM_GROUP, statusCode, id);
        mTopic = topic;
        mMemberId = memberId;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        mTopic = topic;
    }

    public String getMemberId() {
        return mMemberId;
    }

    public void setMemberId(String memberId) {
        mMemberId = memberId;
    }
}
