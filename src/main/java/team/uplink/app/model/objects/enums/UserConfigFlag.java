/*
 * Config flag kinds carry integer codes 0 to 6 for fromInteger and getValue. They also carry the
 * short names Gson uses when it reads or writes them as JSON, where DEFAULT appears as the JSON
 * string "null".
 */
package team.uplink.app.model.objects.enums;

import com.google.gson.annotations.SerializedName;

public enum UserConfigFlag {

    @SerializedName("null")
    DEFAULT(0), 
    @SerializedName("p")
    TOPICS(1), 
    @SerializedName("f")
    FEATURES(2), 
    @SerializedName("t")
    TIME(3), 
    @SerializedName("s")
    SYSTEM(4), 
    @SerializedName("c")
    CUSTOM(5), 
    @SerializedName("l")
    LINKS(6);

    private int mValue;

    UserConfigFlag(int value) {
        this.mValue = value;
    }

    public static UserConfigFlag fromInteger(int value) {
        switch (value) {
        case 0:
            return DEFAULT;
        case 1:
            return TOPICS;
        case 2:
            return FEATURES;
        case 3:
            return TIME;
        case 4:
            return SYSTEM;
        case 5:
            return CUSTOM;
        case 6:
            return LINKS;
        }
        // Codes outside 0 to 6, such as 9 or -1, fall back to DEFAULT rather than failing.
        return DEFAULT;
    }

    public int getValue() {
        return mValue;
    }
}
