/*
 * Names the kinds of value a form field can hold, each with a one-letter Gson key and an integer
 * code from 0 to 6, and fromInteger maps a code back to its constant.
 */
package team.uplink.app.model.objects.enums;

import com.google.gson.annotations.SerializedName;

public enum FormValueType {
    @SerializedName("s")
    STRING(0),
    @SerializedName("b")
    BOOLEAN(1),
    @SerializedName("i")
    INTEGER(2),
    @SerializedName("d")
    DATE(3),
    @SerializedName("t")
    TIME(4),
    @SerializedName("m")
    MULTI_OPTION(5),
    @SerializedName("x")
    MULTIPLE(6);

    FormValueType(int value) {
        this.mValue = value;
    }

    private int mValue;

    public static FormValueType fromInteger(int value) {
        switch (value) {
            case 0:
                return STRING;
            case 1:
                return BOOLEAN;
            case 2:
                return INTEGER;
            case 3:
                return DATE;
            case 4:
                return TIME;
            case 5:
                return MULTI_OPTION;
            case 6:
                return MULTIPLE;
        }
        // Any code outside 0 to 6, such as 7, yields STRING.
        return STRING;
    }

    public int getValue() {
        return mValue;
    }
}
