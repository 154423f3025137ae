/*
 * Request to delete a chat message, named by a string id under "i", separate from the long request
 * id passed to BaseIdMessage.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class DeleteMessage extends BaseIdMessage {
    @SerializedName("i")
    private String mMessageId;

    public DeleteMessage(String mMessageId, long mId) {
        super(mId);
        this.mMessageId = mMessageId;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public void setMessageId(String mMessageId) {
        this.mMessageId = mMessageId;
    }
}
