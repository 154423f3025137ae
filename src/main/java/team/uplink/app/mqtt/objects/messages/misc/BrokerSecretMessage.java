/*
 * Wraps one string key, stored under JSON key k, in a response whose type is always BROKER_SECRET.
 * The setter can swap the key without changing that type.
 */
package team.uplink.app.mqtt.objects.messages.misc;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.BaseResponseMessage;

public class BrokerSecretMessage extends BaseResponseMessage {

    @SerializedName("k")
    private String mKey;

    public BrokerSecretMessage(String key) {
        super(MessageType.BROKER_SECRET);
        mKey = key;
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }

}
