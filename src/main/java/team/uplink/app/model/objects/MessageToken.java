/*
 * Pairs a message id with an integer token id and a MessageStatus, as a mutable holder whose
 * setters let any of the three be reassigned after creation.
 */
package team.uplink.app.model.objects;

import team.uplink.app.mqtt.objects.enums.MessageStatus;

public class MessageToken {
    private String mMessageId;
    private int mTokenId;
    private MessageStatus mStatus;

    /**
     * Stores the three values exactly as given, without any checks.
     */
    public MessageToken(String messageId, int tokenId, MessageStatus status) {
        mMessageId = messageId;
        mTokenId = tokenId;
        mStatus = status;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public void setMessageId(String messageId) {
        mMessageId = messageId;
    }

    public int getTokenId() {
        return mTokenId;
    }

    public void setTokenId(int tokenId) {
        mTokenId = tokenId;
    }

    public MessageStatus getStatus() {
        return mStatus;
    }

    public void setStatus(MessageStatus status) {
        mStatus = status;
    }
}
