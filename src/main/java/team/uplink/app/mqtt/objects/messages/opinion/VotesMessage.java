/*
 * Request payload for several votes at once: the topic under "p" and a list of int votes under
 * "o", with an id supplied through BaseIdMessage. It uses the same keys as the single-vote
 * request, but "o" is a list here rather than one int.
 */
package team.uplink.app.mqtt.objects.messages.opinion;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class VotesMessage extends BaseIdMessage {
    @SerializedName("p")
    private String mTopic;

    @SerializedName("o")
    private List<Integer> mVote;

    public VotesMessage(String topic, List<Integer> votes, long id) {
        super(id);
        this.mTopic = topic;
        // The vote list is stored by reference, so later changes by the caller appear in the
        // serialized request.
        this.mVote = votes;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        this.mTopic = topic;
    }

    public List<Integer> getVote() {
        return mVote;
    }

    public void setVote(List<Integer> vote) {
        this.mVote = vote;
    }
}
