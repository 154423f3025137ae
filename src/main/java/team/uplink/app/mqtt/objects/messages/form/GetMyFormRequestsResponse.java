/*
 * Reply listing form requests under "r". It has the same JSON shape as AllFormRequestsResponse and
 * differs only in passing MessageType.MY_FORM_REQUESTS to the superclass.
 */
package team.uplink.app.mqtt.objects.messages.form;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.model.objects.FormRequest;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

/**
 * Response to a get my form requests
 */

public class GetMyFormRequestsResponse extends ResponseWithStatusCodeAndIdMessage {

    // list of form requests
    @SerializedName("r")
    private List<FormRequest> mRequests;

    /**
     * The list is kept by reference and may be null or empty; no copy or check is made.
     */
    public GetMyFormRequestsResponse(List<FormRequest> requests, StatusCode code, long id) {
        super(MessageType.MY_FORM_REQUESTS, code, id);
        this.mRequests = requests;
    }

    public List<FormRequest> getRequests() {
        return mRequests;
    }

    public void setRequests(List<FormRequest> mRequests) {
        this.mRequests = mRequests;
    }
}
