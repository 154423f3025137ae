/*
 * Response typed CHAT_ALLOCATOR: a list of CommMessageWrapper entries under "m", the topic under
 * "p" and the "x" flag, plus a status code. Neither this class nor ChatAllocatorMessage has an id,
 * so a receiver matches a reply to its request by the returned topic and flag.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;
import team.uplink.app.mqtt.objects.wrapper.CommMessageWrapper;

public class ChatAllocatorResponse extends ResponseWithStatusCodeMessage {
    @SerializedName("m")
    private List<CommMessageWrapper> mWrapperMessages;
    @SerializedName("p")
    private String mTopic;
    @SerializedName("x")
    private boolean mIsSince;

    /**
     * The list is stored as passed, not copied, so entries the caller adds after construction are
     * serialized too; an empty list is written as []. Parameter order is list, topic, flag,
     * status.
     */
    public ChatAllocatorResponse(List<CommMessageWrapper> messageList, String topic, boolean isSince, StatusCode statusCode) {
        super(MessageType.CHAT_ALLOCATOR, statusCode);
        this.mWrapperMessages = messageList;
        this.mTopic = topic;
        this.mIsSince = isSince;
    }

    public List<CommMessageWrapper> getWrapperMessages() {
        return mWrapperMessages;
    }

    public void setWrapperMessages(List<CommMessageWrapper> mWrapperMessages) {
        this.mWrapperMessages = mWrapperMessages;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String mTopic) {
        this.mTopic = mTopic;
    }

    public boolean isSince() {
        return mIsSince;
    }

    public void setSince(boolean mIsSince) {
        this.mIsSince = mIsSince;
    }
}
