/*
 * Request for the user's form requests, carrying only a sick-report flag under key "x" plus the id
 * passed to BaseIdMessage. Because the flag is a primitive, it is always serialized, false
 * included.
 */
package team.uplink.app.mqtt.objects.messages.form;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

/**
 * Message to request form requests assigned to the user
 */

public class MyFormRequests extends BaseIdMessage {

    // sickReport
    @SerializedName("x")
    private boolean mSickReport;

    public MyFormRequests(boolean mSickReport, long id) {
        super(id);
        this.mSickReport = mSickReport;
    }

    public boolean isSickReport() {
        return mSickReport;
    }

    public void setSickReport(boolean mSickReport) {
        this.mSickReport = mSickReport;
    }
}
