/*
 * Request to confirm or unconfirm a news topic. The id goes to the id-message base class, and the
 * topic and boolean flag are stored under p and c.
 */
package team.uplink.app.mqtt.objects.messages.news;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class NewsConfirmMessage extends BaseIdMessage {

    @SerializedName("p")
    private String mTopic;

    /**
     * Here c is a boolean, while other messages in these packages use c for a count, a content
     * type or a topic list.
     */
    @SerializedName("c")
    private boolean mConfirm;

    public NewsConfirmMessage(String topic, boolean confirm, long id) {
        super(id);
        mTopic = topic;
        mConfirm = confirm;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        mTopic = topic;
    }

    public boolean isConfirm() {
        return mConfirm;
    }

    public void setConfirm(boolean confirm) {
        mConfirm = confirm;
    }

}
