/*
 * Reply to a note creation. It echoes the CommMessage and pinboard id, adds a user id and a
 * timestamp, and passes the CREATE_NOTE type, status code and id to
 * ResponseWithStatusCodeAndIdMessage. The pinboard id uses key "x", the same key CreateNote uses,
 * so request and reply name it alike in JSON.
 */
package team.uplink.app.mqtt.objects.messages.pinboard;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;

public class CreateNoteResponse extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("m")
    private CommMessage mMsg;

    @SerializedName("x")
    private String mPinboardId;

    @SerializedName("u")
    private String mUserId;

    @SerializedName("t")
    private long mTimestamp;

    public CreateNoteResponse(CommMessage msg,
                              String pinboardId,
                              String userId,
                              long timestamp,
                              StatusCode statusCode,
                              long id) {
        // The type is fixed to CREATE_NOTE. The status code and id are stored by the base class,
        // not in this class's own fields.
        super(MessageType.CREATE_NOTE, statusCode, id);
        mMsg = msg;
        mPinboardId = pinboardId;
        mUserId = userId;
        mTimestamp = timestamp;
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

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }
}
