/*
 * Holds a pinboard id and a timestamp that Gson writes as a JSON object under the short keys "i"
 * and "t". The constructor sets both, and the setters can replace either one afterwards.
 */
package team.uplink.app.mqtt.objects.messages.pinboard;

import com.google.gson.annotations.SerializedName;

public class AllocateNotes {

    @SerializedName("i")
    private String mPinboardId;

    @SerializedName("t")
    private long mTimestamp;

    public AllocateNotes(String pinboardId, long timestamp) {
        mPinboardId = pinboardId;
        mTimestamp = timestamp;
    }

    public String getPinboardId() {
        return mPinboardId;
    }

    public void setPinboardId(String pinboardId) {
        mPinboardId = pinboardId;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }
}
