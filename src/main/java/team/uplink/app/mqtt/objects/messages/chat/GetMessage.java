/*
 * Request asking for one chat message by its string id. The separate long id goes to BaseIdMessage
 * through the constructor, and Gson serializes the message id under key "i".
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class GetMessage extends BaseIdMessage {
    @SerializedName("i")
    private String mMessageId;

    public GetMessage (String messageId, long id) {
        super(id);

        mMessageId = messageId;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public void setMessageId(String messageId) {
        mMessageId = messageId;
    }
}
