/*
 * Reply to a vote, holding a list of poll options under "o" and the topic under "p", with the type
 * fixed to OPINION_VOTE plus a status code and an id. The topic key "p" matches the one the vote
 * requests use for their topic.
 */
package team.uplink.app.mqtt.objects.messages.opinion;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.model.objects.PollOption;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class VoteResponse extends ResponseWithStatusCodeAndIdMessage {
    @SerializedName("o")
    private List<PollOption> mPollOptions;

    @SerializedName("p")
    private String mTopic;

    public VoteResponse(List<PollOption> pollOptions, String topic, StatusCode statusCode, long id) {
        super(MessageType.OPINION_VOTE, statusCode, id);
        // The option list is stored by reference; under Gson's default settings a null list or a
        // null topic is left out of the JSON.
        mPollOptions = pollOptions;
        mTopic = topic;

    }

    public List<PollOption> getPollOptions() {
        return mPollOptions;
    }

    public void setPollOptions(List<PollOption> options) {
        this.mPollOptions = options;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        this.mTopic = topic;
    }
}
