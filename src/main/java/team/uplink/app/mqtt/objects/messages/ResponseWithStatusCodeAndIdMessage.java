package team.uplink.app.mqtt.objects.messages;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;

public abstract class ResponseWithStatusCodeAndIdMessage extends ResponseWithStatusCodeMessage {
    @SerializedName("d")
    private long mId;

    protected ResponseWithStatusCodeAndIdMessage(MessageType type, StatusCode statusCode, long id) {
        super(type, statusCode);
        mId = id;
    }

    public long getId() {
        return mId;
    }
}
