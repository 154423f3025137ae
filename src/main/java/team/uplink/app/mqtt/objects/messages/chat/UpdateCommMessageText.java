/*
 * Request to replace the text of one message, named by string id, with the long id passed to
 * BaseIdMessage. Gson uses keys "i" and "t", the same keys UpdateCommMessageResponse uses for the
 * message id and text.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class UpdateCommMessageText extends BaseIdMessage {
    @SerializedName("i")
    private String mMessageId;
    @SerializedName("t")
    private String mText;

    public UpdateCommMessageText(String messageId, String text, long id) {
        super(id);

        mMessageId = messageId;
        mText = text;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public void setMessageId(String messageId) {
        mMessageId = messageId;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }
}
