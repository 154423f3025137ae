/*
 * Request to change a password, carrying the current and the new password alongside the message id
 * that is passed up to BaseIdMessage.
 */
package team.uplink.app.mqtt.objects.messages.user;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class ChangePasswordMessage extends BaseIdMessage {

    /**
     * Gson writes the current password under key "o" and the new one under "p"; both are plain
     * String fields with no checks on length or content.
     */
    @SerializedName("o")
    private String mOldPassword;
    @SerializedName("p")
    private String mPassword;

    public ChangePasswordMessage(String oldPassword, String password, long messageId) {
        super(messageId);
        mOldPassword = oldPassword;
        mPassword = password;
    }

    public String getOldPassword() {
        return mOldPassword;
    }

    public void setOldPassword(String oldPassword) {
        mOldPassword = oldPassword;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }
}
