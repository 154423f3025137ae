package team.uplink.app.mqtt.objects.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public abstract class BaseIdMessage {
    @Expose
    @SerializedName("d")
    private long mId;

    protected BaseIdMessage(long messageId) {
        mId = messageId;
    }
}
