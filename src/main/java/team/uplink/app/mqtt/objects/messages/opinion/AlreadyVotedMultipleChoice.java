/*
 * Multiple-choice form of the already-voted reply. It uses the same ALREADY_VOTED type and the
 * same keys "v" and "p", but here "v" holds a list of option indexes, so the type alone does not
 * tell a JSON reader which of the two shapes arrived.
 */
package team.uplink.app.mqtt.objects.messages.opinion;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class AlreadyVotedMultipleChoice extends ResponseWithStatusCodeAndIdMessage {
    @SerializedName("v")
    private ArrayList<Integer> mVotes;

    @SerializedName("p")
    private String mTopic;

    public AlreadyVotedMultipleChoice(ArrayList<Integer> votes, String topic, StatusCode statusCode, long id) {
        super(MessageType.ALREADY_VOTED, statusCode, id);
        // The list is kept by reference rather than copied, so later changes the caller makes to
        // it show up when the reply is serialized.
        mVotes = votes;
        mTopic = topic;
    }

    public ArrayList<Integer> getVotes() {
        return mVotes;
    }

    public void setVotes(ArrayList<Integer> votes) {
        this.mVotes = votes;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        this.mTopic = topic;
    }
}
