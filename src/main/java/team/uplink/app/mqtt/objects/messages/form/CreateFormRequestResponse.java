/*
 * Reply to a create request, typed MessageType.CREATE_FORM_REQUEST, carrying a request id under
 * "r" alongside the status code and id held by the superclass.
 */
package team.uplink.app.mqtt.objects.messages.form;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

/**
 * Response to a request to create a form request
 */

public class CreateFormRequestResponse extends ResponseWithStatusCodeAndIdMessage {

    // request id
    @SerializedName("r")
    private String mRequestId;

    /**
     * Nothing here ties the request id to the status code, so a null id is stored as given and
     * left out of Gson output by default.
     */
    public CreateFormRequestResponse(String mRequestId, StatusCode mStatusCode, long mId) {
        super(MessageType.CREATE_FORM_REQUEST, mStatusCode, mId);
        this.mRequestId = mRequestId;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public void setRequestId(String mRequestId) {
        this.mRequestId = mRequestId;
    }
}
