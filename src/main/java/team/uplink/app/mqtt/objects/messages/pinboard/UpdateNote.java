/*
 * Request to update an existing note. It carries the revised CommMessage, the pinboard id, a new
 * expiry value and a done flag, plus the numeric id kept by BaseIdMessage. Unlike CreateNote, the
 * pinboard id here is keyed "i" rather than "x", so JSON for the two requests is not
 * interchangeable.
 */
package team.uplink.app.mqtt.objects.messages.pinboard;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;

public class UpdateNote extends BaseIdMessage {

    @SerializedName("m")
    private CommMessage mMsg;

    @SerializedName("i")
    private String mPinboardId;

    @SerializedName("e")
    private long mExpires;

    /**
     * This is a primitive boolean, so when the JSON has no "q" key Gson leaves it false.
     */
    @SerializedName("q")
    private boolean mMarkDone;

    public UpdateNote(CommMessage msg,
                      String pinboardId,
                      long expires,
                      boolean markDone,
                      long id) {
        super(id);
        mMsg = msg;
        mPinboardId = pinboardId;
        mExpires = expires;
        mMarkDone = markDone;
    }

    public CommMessage getMsg() {
        return mMsg;
    }

    public void setMsg(CommMessage msg) {
        mMsg = msg;
    }

    public String getPinboardId() {
        return mPinboardId;
    }

    public void setPinboardId(String pinboardId) {
        mPinboardId = pinboardId;
    }

    public long getExpires() {
        return mExpires;
    }

    public void setExpires(long expires) {
        mExpires = expires;
    }

    public boolean isMarkDone() {
        return mMarkDone;
    }

    public void setMarkDone(boolean markDone) {
        mMarkDone = markDone;
    }
}
