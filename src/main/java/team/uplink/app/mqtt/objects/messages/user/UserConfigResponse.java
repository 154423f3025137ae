/*
 * Reply carrying one configuration value as a string, with the flag key under "f" and the value
 * under "v". The constructor always sets the type to MessageType.USER_CONFIG and passes the status
 * code and originalId to the parent.
 */
package team.uplink.app.mqtt.objects.messages.user;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class UserConfigResponse extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("f")
    private String mFlagKey;

    /**
     * A string here, whereas UserConfigJsonValueResponse puts a JsonObject under the same "v" key,
     * so a reader has to know which of the two classes to parse into.
     */
    @SerializedName("v")
    private String mValue;

    public UserConfigResponse(MessageType messageType, StatusCode statusCode, long originalId, String flagKey, String value) {
        super(MessageType.USER_CONFIG, statusCode, originalId);
        mFlagKey = flagKey;
        mValue = value;
    }

    public String getFlagKey() {
        return mFlagKey;
    }

    public void setFlagKey(String flagKey) {
        mFlagKey = flagKey;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

}
