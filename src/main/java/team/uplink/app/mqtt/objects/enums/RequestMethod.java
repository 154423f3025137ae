/*
 * Enumerates three request methods, each with an integer code, and converts codes back to
 * constants; Gson reads and writes them as the strings "0", "1" and "2".
 */
package team.uplink.app.mqtt.objects.enums;

import com.google.gson.annotations.SerializedName;

public enum RequestMethod {
    @SerializedName("0")
    GET(0),

    @SerializedName("1")
    PUT(1),

    @SerializedName("2")
    DELETE(2);

    private int mValue;

    RequestMethod(int value) {
        this.mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Any code outside 0–2 falls back to GET, so fromInteger(5) returns GET instead of failing.
     */
    public static RequestMethod fromInteger(int value) {
        switch (value) {
            case 0:
                return GET;
            case 1:
                return PUT;
            case 2:
                return DELETE;
            default:
                return GET;
        }
    }
}
