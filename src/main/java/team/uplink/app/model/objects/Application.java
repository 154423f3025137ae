/*
 * Holds one application record whose fields are mapped to one-letter JSON keys through Gson's
 * @SerializedName. Records sort newest first by timestamp. Equality and hashing rest only on the
 * topic, so two records with the same topic count as the same entry in sets and maps, whatever
 * their other fields hold.
 */
package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Application implements Comparable<Application> {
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
    private List<Tag> mTags;


    @SerializedName("z")
    private ApplicationState mState;


    public Application(String topic, String title, String text, long timestamp, String creator, String creatorName, List<Tag> tags, ApplicationState state) {
        mTopic = topic;
        mTitle = title;
        mText = text;
        mTimestamp = timestamp;
        mCreator = creator;
        mCreatorName = creatorName;
        mTags = tags;
        this.mState = state;
    }


    /**
     * Gives a blank record with a null topic and state and a timestamp of -1, so a topic must be
     * set before the object is compared with equals or hashed.
     */
    public Application() {
        mTopic = null;
        mTitle = "";
        mText = "";
        mTimestamp = -1L;
        mCreator = "";
        mCreatorName = "";
        mTags = new ArrayList<>();
        mState = null;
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


    public String getCreator() {
        return mCreator;
    }


    public void setCreator(String creator) {
        mCreator = creator;
    }


    public String getCreatorName() {
        return mCreatorName;
    }


    public void setCreatorName(String creatorName) {
        mCreatorName = creatorName;
    }


    public List<Tag> getTags() {
        return mTags;
    }


    public void setTags(List<Tag> tags) {
        mTags = tags;
    }


    public ApplicationState getState() {
        return mState;
    }


    public void setState(ApplicationState state) {
        this.mState = state;
    }


    /**
     * Method to compare this application with another application, newest first
     *
     * @param other The other application
     * @return Int with comparison result
     */
    @Override
    public int compareTo(Application other) {
        // The arguments are swapped so that larger timestamps sort first. With this at 100 and
        // other at 200, Long.compare(200, 100) gives 1, so this record sorts after the newer one.
        return Long.compare(other.getTimestamp(), mTimestamp);
    }


    /**
     * Method to check if two applications equal each other
     *
     * @param other The other application to be checked
     * @return Boolean indicating the result
     */
    @Override
    public boolean equals(Object other) {
        // Only the topics are compared; title, text, state and tags play no part, which keeps
        // equals in step with hashCode below.
        return mTopic.equals(((Application) other).getTopic());
    }


    /**
     * Method to generate a hash for this application object
     *
     * @return Hash of the topic
     */
    @Override
    public int hashCode() {
        return mTopic.hashCode();
    }
}
