/*
 * Reply typed BURP, carrying its own timestamp under "t", the topic under "p", the client id under
 * "c" and, under "z", the timestamp of the request it answers. With both times a receiver can
 * subtract them: a request at 1000 and a reply at 1250 give 250.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.BaseResponseMessage;

public class BurpResponseMessage extends BaseResponseMessage {
    @SerializedName("t")
    private long mTimestamp;
    @SerializedName("p")
    private String mTopic;
    @SerializedName("c")
    private String mClientId;
    /**
     * Here "z" holds a long, while the application messages use "z" for state values, so the key's
     * meaning depends on the class.
     */
    @SerializedName("z")
    private long mRequestTimestamp;

    /**
     * The two longs come first and last; swapping them compiles but exchanges the reply and
     * request times.
     */
    public BurpResponseMessage(long mTimestamp, String mTopic, String mClientId, long mRequestTimestamp) {
        super(MessageType.BURP);
        this.mTimestamp = mTimestamp;
        this.mTopic = mTopic;
        this.mClientId = mClientId;
        this.mRequestTimestamp = mRequestTimestamp;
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

    public long getRequestTimestamp() {
        return mRequestTimestamp;
    }

    public void setRequestTimestamp(long mRequestTimestamp) {
        this.mRequestTimestamp = mRequestTimestamp;
    }
}
