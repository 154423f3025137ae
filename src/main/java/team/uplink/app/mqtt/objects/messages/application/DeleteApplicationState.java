/*
 * Response to deleting an application state, which names the state by a string id under "i", plus
 * a status code and id, typed DELETE_APPLICATION_STATE.
 */
package team.uplink.app.mqtt.objects.messages.application;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class DeleteApplicationState extends ResponseWithStatusCodeAndIdMessage {
    /**
     * This string id of the state is separate from the long id passed to the superclass.
     */
    @SerializedName("i")
    private String mStateId;

    public DeleteApplicationState(String mStateId, StatusCode mStatusCode, long mId) {
        super(MessageType.DELETE_APPLICATION_STATE, mStatusCode, mId);
        this.mStateId = mStateId;
    }

    public String getStateId() {
        return mStateId;
    }

    public void setStateId(String mStateId) {
        this.mStateId = mStateId;
    }
}
