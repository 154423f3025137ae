/*
 * Response for a created application state: it sends the state under "z" with a status code and
 * id, typed CREATE_APPLICATION_STATE.
 */
package team.uplink.app.mqtt.objects.messages.application;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.model.objects.ApplicationState;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class CreateApplicationState extends ResponseWithStatusCodeAndIdMessage {
    @SerializedName("z")
    private ApplicationState mState;

    /**
     * This class holds only the state; the type, status code and id are stored through the
     * superclass chain.
     */
    public CreateApplicationState(ApplicationState mState, StatusCode mStatusCode, long mId) {
        super(MessageType.CREATE_APPLICATION_STATE, mStatusCode, mId);
        this.mState = mState;
    }

    public ApplicationState getState() {
        return mState;
    }

    public void setState(ApplicationState mState) {
        this.mState = mState;
    }
}
