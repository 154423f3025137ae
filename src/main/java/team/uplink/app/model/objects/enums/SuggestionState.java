/*
 * Ties PENDING, OPEN and CLOSED to the Gson keys "p", "o" and "c" and to codes 0 to 2; fromInteger
 * reverses the code mapping and turns any other code, such as 3, into PENDING.
 */
package team.uplink.app.model.objects.enums;

import com.google.gson.annotations.SerializedName;

public enum SuggestionState {
    @SerializedName("p")
    PENDING(0),
    @SerializedName("o")
    OPEN(1),
    @SerializedName("c")
    CLOSED(2);

    SuggestionState(int value) {
        this.mValue = value;
    }

    private int mValue;

    public int getValue() {
        return mValue;
    }

    public static SuggestionState fromInteger(int value) {
        switch (value) {
            case 0:
                return PENDING;
            case 1:
                return OPEN;
            case 2:
                return CLOSED;
        }
        return PENDING;
    }

}
