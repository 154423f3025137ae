/*
 * Reply to a MY_PINBOARDS request carrying a status code and a list of pinboards whose elements
 * are declared as PinboardIf. Gson writes the list under key "p". The setter is named setPinboard
 * but replaces the whole list.
 */
package team.uplink.app.mqtt.objects.messages.pinboard;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.PinboardIf;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;

public class MyPinboardsResponse extends ResponseWithStatusCodeMessage {

    @SerializedName("p")
    private List<PinboardIf> mPinboards;

    public MyPinboardsResponse(List<PinboardIf> pinboards, StatusCode statusCode) {
        super(MessageType.MY_PINBOARDS, statusCode);
        mPinboards = pinboards;
    }

    public List<PinboardIf> getPinboards() {
        return mPinboards;
    }

    public void setPinboard(List<PinboardIf> pinboards) {
        mPinboards = pinboards;
    }
}
