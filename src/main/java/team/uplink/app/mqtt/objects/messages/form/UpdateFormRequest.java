/*
 * Request to change a form request. It sends the request id under "r", the target state under "s",
 * a reason under "y" and an expiry value under "e", with the message id handed to BaseIdMessage.
 */
package team.uplink.app.mqtt.objects.messages.form;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.model.objects.enums.FormRequestState;
import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

/**
 * Message for update form request
 */

public class UpdateFormRequest extends BaseIdMessage {

    // requestId
    @SerializedName("r")
    private String mRequestId;
    // state
    @SerializedName("s")
    private FormRequestState mState;
    // reason
    @SerializedName("y")
    private String mReason;
    // expires
    @SerializedName("e")
    private long mExpires;

    /**
     * Unlike the other messages, the id sits between state and reason in the argument list. Calls
     * must be checked by position, since the two long arguments, id and expires, can be swapped
     * without a compile error.
     */
    public UpdateFormRequest(String requestId, FormRequestState state, long id, String reason, long expires) {
        super(id);
        this.mRequestId = requestId;
        this.mState = state;
        this.mReason = reason;
        // expires is a primitive long, so it is always written, 0 included. reason is a String and
        // is left out of Gson output when null.
        this.mExpires = expires;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public void setRequestId(String requestId) {
        this.mRequestId = requestId;
    }

    public FormRequestState getState() {
        return mState;
    }

    public void setState(FormRequestState mState) {
        this.mState = mState;
    }

    public String getReason() {
        return mReason;
    }

    public void setReason(String mReason) {
        this.mReason = mReason;
    }

    public long getExpires() {
        return mExpires;
    }

    public void setExpires(long mExpires) {
        this.mExpires = mExpires;
    }
}
