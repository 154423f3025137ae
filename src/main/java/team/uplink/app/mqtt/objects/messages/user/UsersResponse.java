/*
 * Carries a USERS-type response with a status code, a tag id and a list of users, which Gson
 * writes under the one-letter keys "t" and "u".
 */
package team.uplink.app.mqtt.objects.messages.user;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import team.uplink.app.mqtt.objects.UserIf;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;

public class UsersResponse extends ResponseWithStatusCodeMessage {
    @SerializedName(value = "t")
    private String mTagId;

    @SerializedName(value = "u")
    private ArrayList<UserIf> mUsers;

    /**
     * The message type is always USERS. The list reference is stored as given, so later changes
     * the caller makes to that list show up in this response.
     */
    public UsersResponse(StatusCode statusCode, String tagId, ArrayList<UserIf> users) {
        super(MessageType.USERS, statusCode);

        mTagId = tagId;
        mUsers = users;
    }

    public String getTagId() {
        return mTagId;
    }

    public void setTagId(String tagId) {
        mTagId = tagId;
    }

    public ArrayList<UserIf> getUsers() {
        return mUsers;
    }

    public void setUsers(ArrayList<UserIf> users) {
        mUsers = users;
    }
}
