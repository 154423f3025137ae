/*
 * Request payload pairing a timestamp under "t" with a list of tag strings under "g", both written
 * by Gson under those short keys.
 */
package team.uplink.app.mqtt.objects.messages.opinion;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetOpinionsMessage {
    @SerializedName("t")
    private long mTimestamp;

    @SerializedName("g")
    private List<String> mTags;

    public GetOpinionsMessage(long timestamp, List<String> tags) {
        mTimestamp = timestamp;
        // The tag list is kept by reference; under Gson's default settings a null list omits "g"
        // from the output.
        mTags = tags;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        this.mTimestamp = timestamp;
    }

    public List<String> getTags() {
        return mTags;
    }

    public void setTags(List<String> tags) {
        this.mTags = tags;
    }
}
