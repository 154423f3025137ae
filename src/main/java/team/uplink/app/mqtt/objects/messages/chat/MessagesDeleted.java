/*
 * Reports that several messages were deleted and lists their string ids. The constructor fixes the
 * message type from MessageType and forwards the status code and long id to
 * ResponseWithStatusCodeAndIdMessage.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class MessagesDeleted extends ResponseWithStatusCodeAndIdMessage {
    /**
     * Same key "i" as MessageDeleted, but here the JSON value is an array of strings.
     */
    @SerializedName("i")
    private List<String> mMessageIds;

    public MessagesDeleted(StatusCode code, List<String> messageIds, long id) {
        super(MessageType.USER_DELETED_ADMIN, code, id);

        mMessageIds = messageIds;
    }

    public List<String> getMessageIds() {
        return mMessageIds;
    }

    public void setMessageIds(List<String> messageIds) {
        mMessageIds = messageIds;
    }
}
