/*
 * Response to a single-message fetch. The constructor fixes the type to MessageType.MESSAGE_GET
 * and passes the status code and long id to ResponseWithStatusCodeAndIdMessage, while the wrapped
 * message itself is kept here.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;
import team.uplink.app.mqtt.objects.wrapper.CommMessageWrapper;

public class GetMessageResponse extends ResponseWithStatusCodeAndIdMessage {
    /**
     * Serialized under key "m". The wrapper is stored exactly as passed, with no null check.
     */
    @SerializedName("m")
    private CommMessageWrapper mWapperMsg;

    public GetMessageResponse (StatusCode code, CommMessageWrapper wrapperMsg, long id) {
        super(MessageType.MESSAGE_GET, code, id);

        mWapperMsg = wrapperMsg;
    }

    public CommMessageWrapper getWapperMsg() {
        return mWapperMsg;
    }

    public void setWapperMsg(CommMessageWrapper wapperMsg) {
        mWapperMsg = wapperMsg;
    }
}
