/*
 * Request to set or clear the favorite flag of one message by its string id, with the long id
 * passed to BaseIdMessage. Key "y" is a boolean here, while UpdateCommMessageResponse uses "y" for
 * a list of strings.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class UpdateCommMessageFavorize extends BaseIdMessage {
    @SerializedName("i")
    private String mMessageId;
    @SerializedName("y")
    private boolean mFavorize;

    public UpdateCommMessageFavorize(String messageId, boolean favorize, long id) {
        super(id);

        mMessageId = messageId;
        mFavorize = favorize;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public void setMessageId(String messageId) {
        mMessageId = messageId;
    }

    public boolean isFavorize() {
        return mFavorize;
    }

    public void setFavorize(boolean favorize) {
        mFavorize = favorize;
    }
}
