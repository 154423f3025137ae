/*
 * Gives each poll kind a one-letter Gson key and a code from 0 to 4, with fromInteger and
 * fromString as the two reverse lookups; both fall back to YES_NO.
 */
package team.uplink.app.model.objects.enums;

import com.google.gson.annotations.SerializedName;

public enum PollType {
    @SerializedName("y")
    YES_NO(0),
    @SerializedName("m")
    MULTI(1),
    @SerializedName("r")
    RATING(2),
    @SerializedName("o")
    OPEN(3),
    @SerializedName("c")
    MULTIPLE_CHOICE(4);

    PollType(int value) {
        this.mValue = value;
    }

    private int mValue;

    public int getValue() {
        return mValue;
    }

    public static PollType fromInteger(int value) {
        switch (value) {
            case 0:
                return YES_NO;
            case 1:
                return MULTI;
            case 2:
                return RATING;
            case 3:
                return OPEN;
            case 4:
                return MULTIPLE_CHOICE;
        }
        // A code such as 5 returns YES_NO, the same result as code 0.
        return YES_NO;
    }

    public static PollType fromString(String value) {
        switch (value) {
            case "y":
                return YES_NO;
            case "m":
                return MULTI;
            case "r":
                return RATING;
            case "o":
                return OPEN;
            case "c":
                return MULTIPLE_CHOICE;
            default:
                return YES_NO;
        }
    }
}
