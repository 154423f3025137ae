/*
 * News request holding a long timestamp under y and a list of tag strings under t, with no message
 * base class.
 */
package team.uplink.app.mqtt.objects.messages.news;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetNewsMessage {

    @SerializedName("y")
    private long mTimestamp;

    @SerializedName("t")
    private List<String> mTags;

    public GetNewsMessage(long timestamp, List<String> tags) {
        mTimestamp = timestamp;
        // The list reference is stored as given, so later changes to the caller's list show up in
        // this message.
        mTags = tags;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public List<String> getTags() {
        return mTags;
    }

    public void setTags(List<String> tags) {
        mTags = tags;
    }

}
