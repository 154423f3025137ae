/*
 * Holds one application entry: topic, title, text, timestamp, creator id and name, tags and a
 * state string, each mapped to a short JSON key for Gson. Instances sort newest first by
 * timestamp. Equality and hashing use only the topic, so sort order and set membership answer
 * different questions.
 */
package team.uplink.app.mqtt.objects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ApplicationIf implements Comparable<ApplicationIf> {
    @SerializedName("p")
    private String mTopic;
    @SerializedName("t")
    private String mTitle;
    @SerializedName("x")
    private String mText;
    @SerializedName("y")
    private long mTimestamp;
    @SerializedName("s")
    private String mCreator;
    @SerializedName("d")
    private String mCreatorName;
    @SerializedName("g")
    private List<String> mTags;
    @SerializedName("z")
    private String mState;

    public ApplicationIf(String topic,
                         String title,
                         String text,
                         long timestamp,
                         String creator,
                         String creatorName,
                         List<String> tags,
                         String state) {
        this.mTopic = topic;
        this.mTitle = title;
        this.mText = text;
        this.mTimestamp = timestamp;
        this.mCreator = creator;
        this.mCreatorName = creatorName;
        this.mTags = tags;
        this.mState = state;
    }

    /**
     * Text fields start empty and tags start as an empty mutable list. Topic and state stay null
     * and the timestamp is -1 until set, which places a default entry after any entry with a
     * non-negative timestamp.
     */
    public ApplicationIf() {
        this.mTopic = null;
        this.mTitle = "";
        this.mText = "";
        this.mTimestamp = -1;
        this.mCreator = "";
        this.mCreatorName = "";
        this.mTags = new ArrayList<>();
        this.mState = null;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String mTopic) {
        this.mTopic = mTopic;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        this.mText = text;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        this.mTimestamp = timestamp;
    }

    public String getCreator() {
        return mCreator;
    }

    public void setCreator(String creator) {
        this.mCreator = creator;
    }

    public String getCreatorName() {
        return mCreatorName;
    }

    public void setCreatorName(String creatorName) {
        this.mCreatorName = creatorName;
    }

    public List<String> getTags() {
        return mTags;
    }

    public void setTags(List<String> tags) {
        this.mTags = tags;
    }

    public String getState() {
        return mState;
    }

    public void setState(String mState) {
        this.mState = mState;
    }

    @Override
    public int compareTo(ApplicationIf comparest) {
        return Long.valueOf(comparest.getTimestamp()).compareTo(this.mTimestamp);
    }

    @Override
    public boolean equals(Object aObj) {
        String otherTopic = ((ApplicationIf) aObj).getTopic();
        return mTopic == null ? otherTopic == null : mTopic.equals(otherTopic);
    }

    @Override
    public int hashCode() {
        return mTopic == null ? 0 : mTopic.hashCode();
    }
}
