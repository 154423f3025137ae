package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;

public class TypingMessage {
    @SerializedName("ty")
    private MessageType mType;
    @SerializedName("u")
    private String mUserId;

    public TypingMessage(MessageType type, String userId) {
        mType = type;
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }
}
