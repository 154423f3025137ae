/*
 * Response to an application state update. It uses the same "p" topic and "z" state keys as
 * UpdateApplicationStateMessage and adds a status code and id, typed UPDATE_APPLICATION_STATE.
 */
package team.uplink.app.mqtt.objects.messages.application;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class UpdateApplicationStateResponse extends ResponseWithStatusCodeAndIdMessage {
    @SerializedName("p")
    private String mTopic;
    @SerializedName("z")
    private String mState;

    /**
     * Topic comes before state, as in the request constructor, with status and id appended. Both
     * are strings, so swapping them compiles but exchanges their JSON values.
     */
    public UpdateApplicationStateResponse(String mTopic, String mState, StatusCode mStatusCode, long mId) {
        super(MessageType.UPDATE_APPLICATION_STATE, mStatusCode, mId);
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
