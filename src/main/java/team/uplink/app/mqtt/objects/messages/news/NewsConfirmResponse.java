/*
 * Reply to a news confirmation that carries the topic under p and the confirmed flag under c. The
 * status code and id go to the base class together with the fixed type NEWS_CONFIRM.
 */
package team.uplink.app.mqtt.objects.messages.news;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class NewsConfirmResponse extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("p")
    private String mTopic;

    @SerializedName("c")
    private boolean mConfirmed;

    /**
     * The parameters share the m-prefixed names of the fields, so the body needs the this. prefix
     * to assign the fields rather than the parameters themselves.
     */
    public NewsConfirmResponse(String mTopic, boolean mConfirmed,
                               StatusCode mStatusCode, long mId) {
        super(MessageType.NEWS_CONFIRM, mStatusCode, mId);
        this.mTopic = mTopic;
        this.mConfirmed = mConfirmed;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        mTopic = topic;
    }

    public boolean isConfirmed() {
        return mConfirmed;
    }

    public void setConfirmed(boolean confirmed) {
        mConfirmed = confirmed;
    }

}
