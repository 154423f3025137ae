/*
 * BELCH message with a timestamp under "t", a client id under "c" and a topic under "p". It
 * extends the base response, so it carries a "ty" type but no status code or id.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.BaseResponseMessage;

public class BelchMessage extends BaseResponseMessage {
    @SerializedName("t")
    private long mTimestamp;
    @SerializedName("c")
    private String mClientId;
    @SerializedName("p")
    private String mTopic;

    /**
     * The order is timestamp, client id, topic, while BurpMessage takes the topic before the
     * client id. Both are strings, so mixing up the two orders compiles but swaps the values.
     */
    public BelchMessage(long mTimestamp, String mClientId, String mTopic) {
        super(MessageType.BELCH);
        this.mTimestamp = mTimestamp;
        this.mClientId = mClientId;
        this.mTopic = mTopic;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long mTimestamp) {
        this.mTimestamp = mTimestamp;
    }

    public String getClientId() {
        return mClientId;
    }

    public void setClientId(String mClientId) {
        this.mClientId = mClientId;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String mTopic) {
        this.mTopic = mTopic;
    }
}
