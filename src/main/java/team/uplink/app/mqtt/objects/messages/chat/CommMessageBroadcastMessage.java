/*
 * Request to broadcast text under "t" to a topic under "p" for user ids under "u", with an id
 * passed to BaseIdMessage. CommMessageBroadcastResponse uses the same topic and user keys and puts
 * a CommMessageWrapper under "m" instead of raw text.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class CommMessageBroadcastMessage extends BaseIdMessage {
    @SerializedName("p")
    private String mTopic;
    @SerializedName("u")
    private List<String> mUserIds;
    /**
     * Here "t" holds text, while the other chat messages use "t" for a long timestamp.
     */
    @SerializedName("t")
    private String mText;

    public CommMessageBroadcastMessage(String mTopic, List<String> mUserIds, String mText, long mId) {
        super(mId);
        this.mTopic = mTopic;
        this.mUserIds = mUserIds;
        this.mText = mText;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String mTopic) {
        this.mTopic = mTopic;
    }

    public List<String> getUserIds() {
        return mUserIds;
    }

    public void setUserIds(List<String> mUserIds) {
        this.mUserIds = mUserIds;
    }

    public String getText() {
        return mText;
    }

    public void setText(String mText) {
        this.mText = mText;
    }
}
