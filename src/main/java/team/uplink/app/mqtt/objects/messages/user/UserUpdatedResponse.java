/*
 * Reply reporting a user updated through the admin type MessageType.USER_UPDATED_ADMIN, holding
 * the status code and originalId in the parent and the updated user object itself.
 */
package team.uplink.app.mqtt.objects.messages.user;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.UserIf;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class UserUpdatedResponse extends ResponseWithStatusCodeAndIdMessage {

    /**
     * Declared as UserIf and sent under key "u", the same shape UserCreatedResponse uses for a
     * created user.
     */
    @SerializedName("u")
    private UserIf mUser;

    public UserUpdatedResponse(StatusCode statusCode, UserIf user, long originalId) {
        super(MessageType.USER_UPDATED_ADMIN, statusCode, originalId);
        mUser = user;
    }

    public UserIf getUser() {
        return mUser;
    }

    public void setUser(UserIf user) {
        mUser = user;
    }
}
