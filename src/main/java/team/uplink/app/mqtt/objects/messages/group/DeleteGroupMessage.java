/*
 * Request to delete the group identified by its topic (key p), carrying a numeric id through
 * BaseIdMessage. This class passes no message type.
 */
package team.uplink.app.mqtt.objects.messages.group;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class DeleteGroupMessage extends BaseIdMessage {

    @SerializedName("p")
    private String mTopic;

    public DeleteGroupMessage(String topic, long id) {
        super(id);
        mTopic = topic;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        mTopic = topic;
    }
}
