/*
 * Maps each link kind to a one-letter JSON key for Gson and to an integer code, and fromInteger
 * turns a code back into its constant.
 */
package team.uplink.app.model.objects.enums;

import com.google.gson.annotations.SerializedName;

public enum CustomLinkType {
    @SerializedName("d")
    DATA(0),
    @SerializedName("c")
    CHAT(1),
    @SerializedName("n")
    NEWS(2),
    @SerializedName("p")
    PINBOARD(3),
    @SerializedName("x")
    NEWS_CATEGORY(4),
    @SerializedName("t")
    TAG_COLLECTION(5);

    CustomLinkType(int value) {
        this.mValue = value;
    }

    public static CustomLinkType fromInteger(int value) {
        switch (value) {
            case 0:
                return DATA;
            case 1:
                return CHAT;
            case 2:
                return NEWS;
            case 3:
                return PINBOARD;
            case 4:
                return NEWS_CATEGORY;
            case 5:
                return TAG_COLLECTION;
        }
        // Codes outside 0 to 5 fall back to NEWS rather than to the first constant, so
        // fromInteger(9) returns NEWS.
        return NEWS;
    }

    private int mValue;

    public int getValue() {
        return mValue;
    }
}
