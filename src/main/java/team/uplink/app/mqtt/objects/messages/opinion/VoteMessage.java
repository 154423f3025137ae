/*
 * Request payload for a single vote: the topic under "p" and one int vote under "o", with an id
 * supplied through BaseIdMessage. It sets no message type or status code, so those come only with
 * the response.
 */
package team.uplink.app.mqtt.objects.messages.opinion;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class VoteMessage extends BaseIdMessage {
    @SerializedName("p")
    private String mTopic;

    @SerializedName("o")
    private int mVote;

    public VoteMessage(String topic, int vote, long id) {
        super(id);
        this.mTopic = topic;
        // Both values are stored unchecked; the constructor does not validate whether the vote
        // index is in range.
        this.mVote = vote;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        this.mTopic = topic;
    }

    public int getVote() {
        return mVote;
    }

    public void setVote(int vote) {
        this.mVote = vote;
    }
}
