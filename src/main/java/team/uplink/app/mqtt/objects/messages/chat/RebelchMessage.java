/*
 * Data holder that pairs a list of wrapped chat messages with a client id, a timestamp and a topic
 * string. The caller picks the MessageType, which goes to BaseResponseMessage, so the class does
 * not fix its own type. Gson maps the fields to keys "m", "c", "t" and "p". ReburpMessage shares
 * the "c", "t" and "p" keys and has a count in place of the message list.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.BaseResponseMessage;
import team.uplink.app.mqtt.objects.wrapper.CommMessageWrapper;

public class RebelchMessage extends BaseResponseMessage {
    /**
     * The list is stored by reference, not copied.
     */
    @SerializedName("m")
    private List<CommMessageWrapper> mWrapperMessages;
    @SerializedName("c")
    private String mClientId;
    @SerializedName("t")
    private long mTimestamp;
    @SerializedName("p")
    private String mTopic;

    public RebelchMessage(MessageType type, List<CommMessageWrapper> wrapperMessages, String clientId,
                          long timestamp, String topic) {
        super(type);

        mWrapperMessages = wrapperMessages;
        mClientId = clientId;
        mTimestamp = timestamp;
        mTopic = topic;
    }

    public List<CommMessageWrapper> getWrapperMessages() {
        return mWrapperMessages;
    }

    public void setWrapperMessages(List<CommMessageWrapper> wrapperMessages) {
        mWrapperMessages = wrapperMessages;
    }

    public String getClientId() {
        return mClientId;
    }

    public void setClientId(String clientId) {
        mClientId = clientId;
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
