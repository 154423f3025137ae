/*
 * Request to mark one message done or not done, naming it by string id, with the long id going to
 * BaseIdMessage. Key "q" carries a boolean here, whereas UpdateCommMessageResponse uses "q" for a
 * list of DoneMark.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class UpdateCommMessageMark extends BaseIdMessage {
    @SerializedName("i")
    private String mMessageId;
    @SerializedName("q")
    private boolean mMarkDone;

    public UpdateCommMessageMark(String messageId, boolean markDone, long id) {
        super(id);

        mMessageId = messageId;
        mMarkDone = markDone;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public void setMessageId(String messageId) {
        mMessageId = messageId;
    }

    public boolean isMarkDone() {
        return mMarkDone;
    }

    public void setMarkDone(boolean markDone) {
        mMarkDone = markDone;
    }
}
