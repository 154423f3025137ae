/*
 * Data holder with a client id, an integer count, a timestamp and a topic string, plus a
 * caller-chosen MessageType handed to BaseResponseMessage. Gson writes the fields under keys "c",
 * "d", "t" and "p". Here "t" is a timestamp, but in UpdateCommMessageText it holds text.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.BaseResponseMessage;

public class ReburpMessage extends BaseResponseMessage {
    @SerializedName("c")
    private String mClientId;
    /**
     * The count is a 32-bit int, so values above 2,147,483,647 cannot be represented in this
     * field.
     */
    @SerializedName("d")
    private int mCount;
    @SerializedName("t")
    private long mTimestamp;
    @SerializedName("p")
    private String mTopic;

    public ReburpMessage(MessageType type, String clientId,
                         int count, long timestamp, String topic) {
        super(type);

        mClientId = clientId;
        mCount = count;
        mTimestamp = timestamp;
        mTopic = topic;
    }
    public String getClientId() {
        return mClientId;
    }

    public void setClientId(String clientId) {
        mClientId = clientId;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        mTopic = topic;
    }
}
