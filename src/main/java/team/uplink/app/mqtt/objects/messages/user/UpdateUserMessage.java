/*
 * Request to change a user's state, sending the user under key "i" and the state as an int under
 * key "y", plus the message id held by BaseIdMessage.
 */
package team.uplink.app.mqtt.objects.messages.user;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.model.objects.enums.UserState;
import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class UpdateUserMessage extends BaseIdMessage {

    @SerializedName("i")
    private String mUser;
    /**
     * Stored as an int rather than a UserState, so the wire value is whatever UserState.getValue
     * returns.
     */
    @SerializedName("y")
    private int mState;

    public UpdateUserMessage(long messageId, String user, UserState state) {
        super(messageId);
        mUser = user;
        // Because the constructor converts the enum at once, a null state throws
        // NullPointerException, while setState accepts any raw int.
        mState = state.getValue();
    }

    public String getUser() {
        return mUser;
    }

    public void setUser(String user) {
        this.mUser = user;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        this.mState = state;
    }
}
