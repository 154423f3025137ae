/*
 * Maps each admin message kind to an integer code and, for the three group kinds, a short string
 * code that Gson uses when serializing and that the static lookups also use. Lookups return null
 * for any code they don't recognise.
 */
package team.uplink.app.mqtt.objects.enums;

import com.google.gson.annotations.SerializedName;

public enum AdminMessageType {
    @SerializedName("g_t")
    GROUP_TITLE_CHANGE(0),

    @SerializedName("g_a")
    GROUP_USER_ADD(1),

    @SerializedName("g_r")
    GROUP_USER_REMOVE(2),

    /**
     * This constant has no SerializedName, so Gson uses its constant name, and neither string
     * method maps it.
     */
    USER_DELETED(100);

    private int mValue;

    AdminMessageType(int value) {
        mValue = value;
    }

    public static AdminMessageType fromInteger(int value) {
        switch (value) {
            case 0:
                return GROUP_TITLE_CHANGE;
            case 1:
                return GROUP_USER_ADD;
            case 2:
                return GROUP_USER_REMOVE;
            case 100:
                return USER_DELETED;
        }
        return null;
    }

    public static AdminMessageType fromString(String value) {
        // A null argument throws NullPointerException, because switching on a String dereferences
        // it.
        switch (value) {
            case "g_t":
                return GROUP_TITLE_CHANGE;
            case "g_a":
                return GROUP_USER_ADD;
            case "g_r":
                return GROUP_USER_REMOVE;
        }
        return null;
    }

    public static String getValue(AdminMessageType value) {
        switch (value) {
            case GROUP_TITLE_CHANGE:
                return "g_t";
            case GROUP_USER_ADD:
                return "g_a";
            case GROUP_USER_REMOVE:
                return "g_r";
        }
        return null;
    }

    public int getValue() {
        return mValue;
    }
}
