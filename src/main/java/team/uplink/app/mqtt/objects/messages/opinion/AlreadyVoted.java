/*
 * Carries a reply about a vote already cast on a topic: one option index under the JSON key "v"
 * and the topic under "p". The constructor fixes the message type to ALREADY_VOTED and passes the
 * status code and id to the superclass.
 */
package team.uplink.app.mqtt.objects.messages.opinion;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class AlreadyVoted extends ResponseWithStatusCodeAndIdMessage {
    @SerializedName("v")
    private int mOption;

    @SerializedName("p")
    private String mTopic;

    public AlreadyVoted(int option, String topic, StatusCode statusCode, long id) {
        // Only the status code and id come from the caller; the type is always ALREADY_VOTED for
        // this class.
        super(MessageType.ALREADY_VOTED, statusCode, id);
        mOption = option;
        mTopic = topic;
    }

    public int getOption() {
        return mOption;
    }

    public void setOption(int option) {
        this.mOption = option;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        this.mTopic = topic;
    }
}
