/*
 * Reply to an update request, typed MessageType.UPDATE_FORM_REQUEST. It returns the request id
 * under "r" and the resulting state under "x", along with the status code and id kept by the
 * superclass.
 */
package team.uplink.app.mqtt.objects.messages.form;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.model.objects.enums.FormRequestState;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

/**
 * Response to a request to update a form request
 */

public class UpdateFormRequestResponse extends ResponseWithStatusCodeAndIdMessage {

    // request id
    @SerializedName("r")
    private String mRequestId;
    // new state
    @SerializedName("x")
    private FormRequestState mNewState;

    /**
     * Key "x" here holds a FormRequestState, while in MyFormRequests and AllFormRequests the same
     * letter carries a boolean sick-report flag. A key's meaning therefore depends on the message
     * class.
     */
    public UpdateFormRequestResponse(String requestId, FormRequestState mNewState, StatusCode mStatusCode,
                                     long mId) {
        super(MessageType.UPDATE_FORM_REQUEST, mStatusCode, mId);
        this.mRequestId = requestId;
        // No check ties the new state to the status code; a null state is stored and omitted by
        // Gson's default serialization.
        this.mNewState = mNewState;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public void setRequestId(String mRequestId) {
        this.mRequestId = mRequestId;
    }

    public FormRequestState getNewState() {
        return mNewState;
    }

    public void setNewState(FormRequestState mNewState) {
        this.mNewState = mNewState;
    }
}
