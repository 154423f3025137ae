/*
 * Ties NONE, CONFIRM and REGISTER to the Gson keys "n", "c" and "r" and to codes 0 to 2.
 * fromInteger reverses the code mapping, and an unknown code such as 7 gives NONE.
 */
package team.uplink.app.model.objects.enums;

import com.google.gson.annotations.SerializedName;

public enum NewsConfirmationType {
    @SerializedName("n")
    NONE(0),
    @SerializedName("c")
    CONFIRM(1),
    @SerializedName("r")
    REGISTER(2);

    NewsConfirmationType(int value) {
        this.mValue = value;
    }

    private int mValue;

    public int getValue() {
        return mValue;
    }

    public static NewsConfirmationType fromInteger(int value) {
        switch (value) {
            case 0:
                return NONE;
            case 1:
                return CONFIRM;
            case 2:
                return REGISTER;
        }
        return NONE;
    }
}
