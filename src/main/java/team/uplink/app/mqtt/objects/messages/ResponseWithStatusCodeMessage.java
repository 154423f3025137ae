/*
 * Adds a status code, serialized under "s", to the base response, so a reply can report its
 * outcome alongside its payload.
 */
package team.uplink.app.mqtt.objects.messages;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;

public abstract class ResponseWithStatusCodeMessage extends BaseResponseMessage {
    @SerializedName("s")
    private StatusCode mStatusCode;

    /**
     * Protected, so only subclasses can create one, each passing its own type together with the
     * code.
     */
    protected ResponseWithStatusCodeMessage(MessageType type, StatusCode mStatusCode) {
        super(type);
        this.mStatusCode = mStatusCode;
    }

    public StatusCode getStatusCode() {
        return mStatusCode;
    }

    public void setStatusCode(StatusCode mStatusCode) {
        this.mStatusCode = mStatusCode;
    }
}
