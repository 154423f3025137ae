/*
 * Request to like or unlike a news topic, with the topic under p, a boolean under l, and the id
 * handed to the id-message base class.
 */
package team.uplink.app.mqtt.objects.messages.news;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class NewsLikeMessage extends BaseIdMessage {

    @SerializedName("p")
    private String mTopic;

    /**
     * The flag goes out under l, while the matching NewsLikeResponse reports a count under c
     * instead.
     */
    @SerializedName("l")
    private boolean mLike;

    public NewsLikeMessage(String topic, boolean like, long id) {
        super(id);
        mTopic = topic;
        mLike = like;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        mTopic = topic;
    }

    public boolean isLike() {
        return mLike;
    }

    public void setLike(boolean like) {
        mLike = like;
    }

}
