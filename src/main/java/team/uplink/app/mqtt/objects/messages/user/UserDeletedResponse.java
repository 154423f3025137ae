/*
 * Reply reporting a user deletion, typed MessageType.USER_DELETED_ADMIN. Besides the status code
 * and originalId held by the parent, it sends the deleted user's id and a flag for whether all of
 * that user's messages were deleted.
 */
package team.uplink.app.mqtt.objects.messages.user;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class UserDeletedResponse extends ResponseWithStatusCodeAndIdMessage {

    /**
     * The user id goes under key "i".
     */
    @SerializedName("i")
    private String mUserId;
    /**
     * Sent under key "a"; when Gson reads a message without this key, the flag stays false.
     */
    @SerializedName("a")
    private boolean mDeleteAllMessages;

    public UserDeletedResponse(StatusCode statusCode, String userId, boolean deleteAllMessages, long originalId) {
        super(MessageType.USER_DELETED_ADMIN, statusCode, originalId);
        mUserId = userId;
        mDeleteAllMessages = deleteAllMessages;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public boolean isDeleteAllMessages() {
        return mDeleteAllMessages;
    }

    public void setDeleteAllMessages(boolean deleteAllMessages) {
        mDeleteAllMessages = deleteAllMessages;
    }

}
