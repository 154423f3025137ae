package team.uplink.app.mqtt.objects.messages.user;

import com.google.gson.annotations.SerializedName;

public class UserProfileMessage {
    @SerializedName("i")
    private String mUserId;

    public UserProfileMessage(String userId) {
        mUserId = userId;
    }
}
