/*
 * Carries poll results for one topic as its list of options, with each option's vote count, under
 * short Gson keys.
 */
package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Model object class for {@link OpinionResult}.
 */
@SuppressWarnings("unused")
public class OpinionResult {
    @SerializedName("p")
    private String mTopic;

    @SerializedName("o")
    private List<PollOption> mPollOptions;

    /**
     * The no-argument form leaves an empty topic and an empty list, never null, so callers can
     * iterate without a check.
     */
    public OpinionResult() {
        mTopic = "";
        mPollOptions = new ArrayList<>();
    }

    public OpinionResult(String topic, List<PollOption> pollOptions) {
        mTopic = topic;
        mPollOptions = pollOptions;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        mTopic = topic;
    }

    public List<PollOption> getPollOptions() {
        return mPollOptions;
    }

    public void setPollOptions(List<PollOption> pollOptions) {
        mPollOptions = pollOptions;
    }
}
