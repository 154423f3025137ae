/*
 * Maps each media kind to a one-letter key, which Gson and the fromString and getValue(MediaType)
 * pair both use, and to an integer code for fromInteger.
 */
package team.uplink.app.model.objects.enums;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public enum MediaType {
    @Expose @SerializedName("i")
    IMAGE(0),
    @Expose @SerializedName("v")
    VIDEO(1),
    @Expose @SerializedName("f")
    FILE(2);

    MediaType(int value) {
        this.mValue = value;
    }

    private int mValue;

    public static MediaType fromInteger(int value) {
        switch (value) {
            case 0:
                return IMAGE;
            case 1:
                return VIDEO;
            case 2:
                return FILE;
        }
        return IMAGE;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Any key other than "i", "v" or "f" yields IMAGE, so fromString(getValue(t)) gives back t for
     * each constant.
     */
    public static MediaType fromString(String value) {
        switch (value) {
            case "i":
                return IMAGE;
            case "v":
                return VIDEO;
            case "f":
                return FILE;
            default:
                return IMAGE;
        }
    }

    public static String getValue(MediaType type) {
        switch (type) {
            case IMAGE:
                return "i";
            case VIDEO:
                return "v";
            default:
                return "f";
        }
    }
}
