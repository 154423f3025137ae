/*
 * A plain Gson object with no message base class that carries a token under t and a boolean flag
 * under m.
 */
package team.uplink.app.mqtt.objects.messages.misc;

import com.google.gson.annotations.SerializedName;

public class FCMTokenMessage {

    @SerializedName("t")
    private String mToken;

    @SerializedName("m")
    private boolean mIsDataMessage;

    public FCMTokenMessage(String token) {
        mToken = token;
        // Instances built here start with the flag set to true, and setDataMessage changes it
        // afterwards.
        mIsDataMessage = true;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public boolean isDataMessage() {
        return mIsDataMessage;
    }

    public void setDataMessage(boolean dataMessage) {
        mIsDataMessage = dataMessage;
    }

}
