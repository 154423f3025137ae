/*
 * Request payload that holds only a timestamp, which Gson writes under the key "t"; it has no id
 * or message type field of its own.
 */
package team.uplink.app.mqtt.objects.messages.opinion;

import com.google.gson.annotations.SerializedName;

public class GetMyOpinionsMessage {
    @SerializedName("t")
    private long mTimestamp;

    public GetMyOpinionsMessage(long timestamp) {
        mTimestamp = timestamp;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        this.mTimestamp = timestamp;
    }
}
