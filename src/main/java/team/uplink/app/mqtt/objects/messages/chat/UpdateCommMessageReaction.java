/*
 * Request that changes a reaction on one message. The message id, a reaction string and a boolean
 * travel under keys "i", "r" and "s", and the long id goes to BaseIdMessage.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class UpdateCommMessageReaction extends BaseIdMessage {
    @SerializedName("i")
    private String mMessageId;
    @SerializedName("r")
    private String mReaction;
    /**
     * Among the classes here, only this one uses key "s". UpdateCommMessageResponse returns
     * reactions under "r" as a ChatReactions object rather than a string.
     */
    @SerializedName("s")
    private boolean mReactionBool;

    public UpdateCommMessageReaction(String messageId, String reaction, boolean reactionBool, long id) {
        super(id);

        mMessageId = messageId;
        mReaction = reaction;
        mReactionBool = reactionBool;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public void setMessageId(String messageId) {
        mMessageId = messageId;
    }

    public String getReaction() {
        return mReaction;
    }

    public void setReaction(String reaction) {
        mReaction = reaction;
    }

    public boolean isReactionBool() {
        return mReactionBool;
    }

    public void setReactionBool(boolean reactionBool) {
        mReactionBool = reactionBool;
    }
}
