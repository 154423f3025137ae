/*
 * Wraps a TextMessage in the shared envelope, serialized under key "m".
 */
package team.uplink.app.mqtt.objects.wrapper;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.TextMessage;

public class TextMessageWrapper extends CommMessageWrapper {
    @SerializedName("m")
    private TextMessage mMessage;

    public TextMessageWrapper(long timestamp, String cId, String uId, String name, String topic, String id, TextMessage m) {
        super(timestamp, cId, uId, name, topic, id);

        mMessage = m;
    }

    @Override
    public TextMessage getMessage() {
        return mMessage;
    }

    /**
     * The cast throws ClassCastException when the argument is not a TextMessage.
     */
    @Override
    public void setMessage(CommMessage m) {
        mMessage = (TextMessage) m;
    }
}
