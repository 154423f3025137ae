/*
 * Request to delete the form request whose id is sent under key "r"; the separate long id is
 * passed to BaseIdMessage and is a different value from the request id.
 */
package team.uplink.app.mqtt.objects.messages.form;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

/**
 * Message for delete a form request
 */

public class DeleteFormRequest extends BaseIdMessage {

    // request id
    @SerializedName("r")
    private String mRequestId;

    public DeleteFormRequest(String mRequestId, long mId) {
        super(mId);
        this.mRequestId = mRequestId;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public void setRequestId(String mRequestId) {
        this.mRequestId = mRequestId;
    }
}
