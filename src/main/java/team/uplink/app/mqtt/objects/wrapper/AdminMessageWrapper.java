/*
 * Wraps an AdminCommMessage in the shared envelope from CommMessageWrapper, serialized under key
 * "m".
 */
package team.uplink.app.mqtt.objects.wrapper;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.communication.AdminCommMessage;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;

public class AdminMessageWrapper extends CommMessageWrapper {
    @SerializedName("m")
    private AdminCommMessage mMessage;

    public AdminMessageWrapper(long timestamp, String cId, String uId, String name, String topic, String id, AdminCommMessage m) {
        super(timestamp, cId, uId, name, topic, id);

        mMessage = m;
    }

    @Override
    public AdminCommMessage getMessage() {
        return mMessage;
    }

    /**
     * Takes any CommMessage to match the base signature, but the cast throws ClassCastException
     * for anything that is not an AdminCommMessage.
     */
    @Override
    public void setMessage(CommMessage m) {
        mMessage = (AdminCommMessage) m;
    }
}
