/*
 * Request to forward the message with id "i" from topic "f" to topic "p", carrying an id passed to
 * BaseIdMessage; it has no type or status code.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class ForwardMessageMessage extends BaseIdMessage {
    @SerializedName("f")
    private String mTopicFrom;
    @SerializedName("i")
    private String mMessageId;
    @SerializedName("p")
    private String mTopicTo;

    /**
     * The order is source topic, message id, target topic, id. All three are strings, so swapping
     * source and target compiles but forwards the message the other way.
     */
    public ForwardMessageMessage(String mTopicFrom, String mMessageId, String mTopicTo, long mId) {
        super(mId);
        this.mTopicFrom = mTopicFrom;
        this.mMessageId = mMessageId;
        this.mTopicTo = mTopicTo;
    }

    public String getTopicFrom() {
        return mTopicFrom;
    }

    public void setTopicFrom(String mTopicFrom) {
        this.mTopicFrom = mTopicFrom;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public void setMessageId(String mMessageId) {
        this.mMessageId = mMessageId;
    }

    public String getTopicTo() {
        return mTopicTo;
    }

    public void setTopicTo(String mTopicTo) {
        this.mTopicTo = mTopicTo;
    }
}
