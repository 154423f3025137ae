/*
 * Response carrying a list of application states under "z" with a status code, tagged
 * GET_APPLICATION_STATES so a receiver can tell it apart from other responses.
 */
package team.uplink.app.mqtt.objects.messages.application;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.model.objects.ApplicationState;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;

public class ApplicationStates extends ResponseWithStatusCodeMessage {
    @SerializedName("z")
    private List<ApplicationState> mStates;

    /**
     * The list is stored as passed, not copied, so changes the caller makes to it later show up
     * when the message is serialized.
     */
    public ApplicationStates(List<ApplicationState> mStates, StatusCode mStatusCode) {
        super(MessageType.GET_APPLICATION_STATES, mStatusCode);
        this.mStates = mStates;
    }

    public List<ApplicationState> getStates() {
        return mStates;
    }

    public void setStates(List<ApplicationState> mStates) {
        this.mStates = mStates;
    }
}
