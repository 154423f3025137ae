/*
 * Reports that one message, named by its string id, was deleted. The constructor fixes the message
 * type from MessageType and forwards the status code and long id to
 * ResponseWithStatusCodeAndIdMessage.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class MessageDeleted extends ResponseWithStatusCodeAndIdMessage {
    /**
     * Key "i" holds a single string here, while MessagesDeleted uses the same key for a list.
     */
    @SerializedName("i")
    private String mMessageId;

    public MessageDeleted(StatusCode code, String messageId, long id) {
        super(MessageType.USER_DELETED_ADMIN, code, id);

        mMessageId = messageId;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public void setMessageId(String messageId) {
        mMessageId = messageId;
    }
}
