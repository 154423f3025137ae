package team.uplink.app.mqtt.objects.messages.user;

import com.google.gson.annotations.SerializedName;

public class UsersMessage {
    @SerializedName("t")
    private String mTagId;

    public UsersMessage(String tagId) {
        mTagId = tagId;
    }
}
