/*
 * Chat request for a topic under "p" relative to a timestamp under "t", with a boolean under "x"
 * that ChatAllocatorResponse returns under the same key. It has no type or id.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

public class ChatAllocatorMessage {
    @SerializedName("p")
    private String mTopic;
    @SerializedName("t")
    private long mTimestamp;
    @SerializedName("x")
    private boolean mIsSince;

    public ChatAllocatorMessage(String mTopic, long mTimestamp, boolean mIsSince) {
        this.mTopic = mTopic;
        this.mTimestamp = mTimestamp;
        this.mIsSince = mIsSince;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String mTopic) {
        this.mTopic = mTopic;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long mTimestamp) {
        this.mTimestamp = mTimestamp;
    }

    public boolean isSince() {
        return mIsSince;
    }

    /**
     * This setter has the same name as the getter and differs only in its boolean parameter, so a
     * call with an argument sets the flag and a call without one reads it.
     */
    public void isSince(boolean mIsSince) {
        this.mIsSince = mIsSince;
    }
}
