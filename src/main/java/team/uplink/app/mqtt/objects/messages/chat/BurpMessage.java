/*
 * BURP payload with a timestamp under "t", a topic under "p" and a client id under "c". It extends
 * no base class, so its JSON has no "ty" field, unlike BurpResponseMessage.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

public class BurpMessage {
    @SerializedName("t")
    private long mTimestamp;
    @SerializedName("p")
    private String mTopic;
    @SerializedName("c")
    private String mClientId;

    /**
     * The order is timestamp, topic, client id; the two strings compile in either order, so a swap
     * goes unnoticed.
     */
    public BurpMessage(long mTimestamp, String mTopic, String mClientId) {
        this.mTimestamp = mTimestamp;
        this.mTopic = mTopic;
        this.mClientId = mClientId;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long mTimestamp) {
        this.mTimestamp = mTimestamp;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String mTopic) {
        this.mTopic = mTopic;
    }

    public String getClientId() {
        return mClientId;
    }

    public void setClientId(String mClientId) {
        this.mClientId = mClientId;
    }
}
