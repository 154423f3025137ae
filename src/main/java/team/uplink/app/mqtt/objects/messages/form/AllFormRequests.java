/*
 * Request for form requests filtered by state, form id, timestamp and a sick-report flag, each
 * written by Gson under a one-letter key. The id goes to BaseIdMessage. The fields are plain
 * mutable values with no checks.
 */
package team.uplink.app.mqtt.objects.messages.form;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.model.objects.enums.FormRequestState;
import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

/**
 * Message to request all form requests
 */

public class AllFormRequests extends BaseIdMessage {

    // state
    @SerializedName("s")
    private FormRequestState mState;
    // form id
    @SerializedName("i")
    private String mFormId;
    // timestamp
    @SerializedName("c")
    private long mTimestamp;
    // sick report
    @SerializedName("x")
    private boolean mSickReport;

    /**
     * The id comes last here and is handed to the superclass before the four filters are stored. A
     * null state or form id is kept as null, and Gson leaves null fields out by default. The long
     * and the boolean are primitives, so they always appear, 0 and false included.
     */
    public AllFormRequests(FormRequestState state, String formId, long timestamp, boolean isSickReport, long id) {
        super(id);
        this.mState = state;
        this.mFormId = formId;
        this.mTimestamp = timestamp;
        this.mSickReport = isSickReport;
    }

    public FormRequestState getState() {
        return mState;
    }

    public void setState(FormRequestState mState) {
        this.mState = mState;
    }

    public String getFormId() {
        return mFormId;
    }

    public void setFormId(String mFormId) {
        this.mFormId = mFormId;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long mTimestamp) {
        this.mTimestamp = mTimestamp;
    }

    public boolean isSickReport() {
        return mSickReport;
    }

    public void setSickReport(boolean mSickReport) {
        this.mSickReport = mSickReport;
    }


}
