/*
 * Sets the kind of a Tag, which stores it under the "ty" key; each kind has a one-letter Gson key
 * of its own and an integer code from 0 to 4.
 */
package team.uplink.app.model.objects.enums;

import com.google.gson.annotations.SerializedName;

public enum TagType {
    @SerializedName("d")
    DEFAULT(0),
    @SerializedName("s")
    SELECTABLE(1),
    @SerializedName("h")
    HIDDEN(2),
    @SerializedName("x")
    SYSTEM(3),
    @SerializedName("i")
    INVISIBLE(4);

    TagType(int value) {
        this.mValue = value;
    }

    private int mValue;

    public static TagType fromInteger(int value) {
        switch (value) {
            case 0:
                return DEFAULT;
            case 1:
                return SELECTABLE;
            case 2:
                return HIDDEN;
            case 3:
                return SYSTEM;
            case 4:
                return INVISIBLE;
        }
        // Codes outside 0 to 4, such as -1, fall back to DEFAULT.
        return DEFAULT;
    }

    public int getValue() {
        return mValue;
    }
}
