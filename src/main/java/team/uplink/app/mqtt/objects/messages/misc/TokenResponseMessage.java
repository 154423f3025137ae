/*
 * Carries one token string under JSON key t in a response whose type is always TOKEN. The getter
 * and setter read or replace only the token.
 */
package team.uplink.app.mqtt.objects.messages.misc;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.BaseResponseMessage;

public class TokenResponseMessage extends BaseResponseMessage {

    @SerializedName("t")
    private String mToken;

    public TokenResponseMessage(String token) {
        super(MessageType.TOKEN);
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

}
