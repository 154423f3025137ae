/*
 * Reply carrying a topic under "p" and a count under "c", together with a status code and an id.
 * The constructor always sets the message type to NEWS_READ, so receivers that branch on type
 * handle it as that kind of message.
 */
package team.uplink.app.mqtt.objects.messages.opinion;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class OpinionEavesdropperMessage extends ResponseWithStatusCodeAndIdMessage {
    @SerializedName("p")
    private String mTopic;

    @SerializedName("c")
    private int mCount;

    public OpinionEavesdropperMessage(String topic, int count, StatusCode statusCode, long id) {
        // Only the status code and id vary per instance; the message type is fixed here.
        super(MessageType.NEWS_READ, statusCode, id);
        mTopic = topic;
        mCount = count;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        this.mTopic = topic;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        this.mCount = count;
    }
}
