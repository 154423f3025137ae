/*
 * Maps LOVE, THUMB and CHECK to the keys "l", "t" and "c" and to the codes 0 to 2, with lookups in
 * both directions for codes and for keys.
 */
package team.uplink.app.model.objects.enums;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public enum ReactionType {
    @Expose @SerializedName("l")
    LOVE(0),
    @Expose @SerializedName("t")
    THUMB(1),
    @Expose @SerializedName("c")
    CHECK(2);

    ReactionType(int value) {
        this.mValue = value;
    }

    private int mValue;

    public static ReactionType fromInteger(int value) {
        switch (value) {
            case 0:
                return LOVE;
            case 1:
                return THUMB;
            case 2:
                return CHECK;
        }
        return LOVE;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Any key other than the three returns LOVE, so fromString(getValue(t)) gives back t for each
     * constant.
     */
    public static ReactionType fromString(String value) {
        switch (value) {
            case "l":
                return LOVE;
            case "t":
                return THUMB;
            case "c":
                return CHECK;
            default:
                return LOVE;
        }
    }

    public static String getValue(ReactionType type) {
        switch (type) {
            case LOVE:
                return "l";
            case THUMB:
                return "t";
            case CHECK:
                return "c";
            default:
                return "l";
        }
    }
}
