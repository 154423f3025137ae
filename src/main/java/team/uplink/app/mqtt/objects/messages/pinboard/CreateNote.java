/*
 * Request to create a note. It wraps a CommMessage with the target pinboard id and an expiry
 * value, and takes a numeric id through BaseIdMessage. Gson writes the fields under "m", "x" and
 * "e".
 */
package team.uplink.app.mqtt.objects.messages.pinboard;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;

public class CreateNote extends BaseIdMessage {

    @Expose
    @SerializedName("m")
    private CommMessage mMsg;

    @Expose
    @SerializedName("x")
    private String mPinboardId;

    @Expose
    @SerializedName("e")
    private long mExpires;

    public CreateNote(CommMessage msg,
                      String pinboardId,
                      long expires,
                      long id) {
        super(id);

        mMsg = msg;
        mPinboardId = pinboardId;
        mExpires = expires;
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
}
