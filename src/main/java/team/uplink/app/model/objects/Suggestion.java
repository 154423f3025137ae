/*
 * Holds a user suggestion: topic, title, text, timestamp, state and type, under short Gson keys.
 * Suggestions sort newest first. Equality and hashing use the topic and treat a null topic as a
 * value of its own.
 */
package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.model.objects.enums.SuggestionState;
import team.uplink.app.model.objects.enums.SuggestionType;

/**
 * Model object class for a {@link Suggestion} object.
 */
@SuppressWarnings("unused")
public class Suggestion implements Comparable<Suggestion> {

    @SerializedName("p")
    private String mTopic;

    @SerializedName("t")
    private String mTitle;

    @SerializedName("x")
    private String mText;

    @SerializedName("y")
    private long mTimestamp;

    @SerializedName("z")
    private SuggestionState mState;

    @SerializedName("ty")
    private SuggestionType mType;

    public Suggestion(String topic, String title, String text, long timestamp, SuggestionState state,
                      SuggestionType type) {
        mTopic = topic;
        mTitle = title;
        mText = text;
        mTimestamp = timestamp;
        mState = state;
        mType = type;
    }

    /**
     * The blank form has a null topic, empty title and text, timestamp -1, PENDING state and
     * SUGGESTION type. Two blank suggestions are equal and both hash to 0.
     */
    public Suggestion() {
        mTopic = null;
        mTitle = "";
        mText = "";
        mTimestamp = -1;
        mState = SuggestionState.PENDING;
        mType = SuggestionType.SUGGESTION;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        mTopic = topic;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public SuggestionState getState() {
        return mState;
    }

    public void setState(SuggestionState state) {
        mState = state;
    }

    public SuggestionType getType() {
        return mType;
    }

    public void setType(SuggestionType type) {
        mType = type;
    }

    /**
     * Long.compare with reversed arguments gives descending order: this at 100 against o at 200
     * gives 1, so this sorts after o. A primitive timestamp means no null check is needed.
     */
    @Override
    public int compareTo(Suggestion o) {
        return Long.compare(o.getTimestamp(), mTimestamp);
    }

    /**
     * Null-aware topic comparison: null equals only null, and otherwise String.equals decides. The
     * argument is cast to Suggestion without a type check.
     */
    @Override
    public boolean equals(Object o) {
        return mTopic == null ? ((Suggestion) o).getTopic() == null : mTopic.equals(((Suggestion) o).getTopic());
    }

    @Override
    public int hashCode() {
        // Returns 0 for a null topic, which matches equals treating every null-topic suggestion as
        // equal.
        return mTopic == null ? 0 : mTopic.hashCode();
    }
}
