/*
 * Request to set or clear the emphasize flag of one message, named by its string id, with the long
 * id going to BaseIdMessage. Gson uses keys "i" and "e", and UpdateCommMessageResponse uses the
 * same "e" key for its emphasize field.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class UpdateCommMessageEmphasize extends BaseIdMessage {
    @SerializedName("i")
    private String mMessageId;
    @SerializedName("e")
    private boolean mEmphasize;

    public UpdateCommMessageEmphasize(String messageId, boolean emphasize, long id) {
        super(id);

        mMessageId = messageId;
        mEmphasize = emphasize;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public void setMessageId(String messageId) {
        mMessageId = messageId;
    }

    public boolean isEmphasize() {
        return mEmphasize;
    }

    public void setEmphasize(boolean emphasize) {
        mEmphasize = emphasize;
    }
}
