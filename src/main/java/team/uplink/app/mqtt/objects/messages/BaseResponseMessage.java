/*
 * Base for response messages: it holds the message type under JSON key "ty", which subclasses set
 * through their constructors.
 */
package team.uplink.app.mqtt.objects.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;

public abstract class BaseResponseMessage {
    @Expose
    @SerializedName("ty")
    private MessageType mType;

    public BaseResponseMessage(MessageType type) {
        mType = type;
    }

    public MessageType getType() {
        return mType;
    }

    public void setType(MessageType type) {
        mType = type;
    }
}
