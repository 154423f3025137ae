/*
 * Request to set an application's state: the topic goes under "p" and the new state, as a string,
 * under "z", with an id passed to BaseIdMessage. It carries no type or status code.
 */
package team.uplink.app.mqtt.objects.messages.application;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class UpdateApplicationStateMessage extends BaseIdMessage {
    @SerializedName("p")
    private String mTopic;
    @SerializedName("z")
    private String mState;

    /**
     * Topic and state are both strings, so passing them swapped compiles but puts each under the
     * other's key.
     */
    public UpdateApplicationStateMessage(String mTopic, String mState, long mId) {
        super(mId);
        this.mTopic = mTopic;
        this.mState = mState;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String mTopic) {
        this.mTopic = mTopic;
    }

    public String getState() {
        return mState;
    }

    public void setState(String mState) {
        this.mState = mState;
    }
}
