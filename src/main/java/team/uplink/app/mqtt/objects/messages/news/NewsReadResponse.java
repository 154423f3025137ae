/*
 * Reply to a news read that carries a topic and a count under p and c. The status code and id are
 * forwarded to the base class with the fixed type NEWS_READ.
 */
package team.uplink.app.mqtt.objects.messages.news;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

/**
 * News read response message.
 *
 * p - topic
 * c - count
 */
public class NewsReadResponse extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("p")
    private String mTopic;

    @SerializedName("c")
    private int mCount;

    /**
     * The parameter names match the field names, so the this. prefix on the assignments is what
     * makes them write to the fields.
     */
    public NewsReadResponse(String mTopic, int mCount,
                            StatusCode mStatusCode, long mId) {
        super(MessageType.NEWS_READ, mStatusCode, mId);
        this.mTopic = mTopic;
        this.mCount = mCount;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        mTopic = topic;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
    }
}
