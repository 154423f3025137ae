/*
 * Wraps a data message in the shared envelope under key "m". The constructor takes a DataMessage
 * but stores it in a MediaMessage field, which compiles only because DataMessage is assignable to
 * MediaMessage.
 */
package team.uplink.app.mqtt.objects.wrapper;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.DataMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;

public class DataMessageWrapper extends CommMessageWrapper {
    @SerializedName("m")
    private MediaMessage mMessage;

    public DataMessageWrapper(long timestamp, String cId, String uId, String name, String topic, String id, DataMessage m) {
        super(timestamp, cId, uId, name, topic, id);

        mMessage = m;
    }

    @Override
    public MediaMessage getMessage() {
        return mMessage;
    }

    /**
     * Casts to MediaMessage, so any media message is accepted, not only a DataMessage. Other
     * CommMessage types throw ClassCastException.
     */
    @Override
    public void setMessage(CommMessage m) {
        mMessage = (MediaMessage) m;
    }
}
