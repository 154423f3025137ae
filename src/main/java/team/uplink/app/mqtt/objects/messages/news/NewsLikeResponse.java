/*
 * Reply to a like request that returns the topic under p and an int count under c. The status code
 * and id are passed up with the fixed type NEWS_LIKE.
 */
package team.uplink.app.mqtt.objects.messages.news;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class NewsLikeResponse extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("p")
    private String mTopic;

    /**
     * A primitive int, so a count absent from the JSON reads as 0, and nothing here rejects a
     * negative value.
     */
    @SerializedName("c")
    private int mCount;

    public NewsLikeResponse(String topic, int count,
                            StatusCode statusCode, long id) {
        super(MessageType.NEWS_LIKE, statusCode, id);
        mTopic = topic;
        mCount = count;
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
