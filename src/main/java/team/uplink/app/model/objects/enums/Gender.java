/*
 * Maps FEMALE, MALE and OTHER to the Gson keys "f", "m" and "o" and to the codes 0, 1 and 2.
 */
package team.uplink.app.model.objects.enums;

import com.google.gson.annotations.SerializedName;

public enum Gender {
    @SerializedName("f")
    FEMALE(0),
    @SerializedName("m")
    MALE(1),
    @SerializedName("o")
    OTHER(2);

    Gender(int value) {
        this.mValue = value;
    }

    private int mValue;

    public int getValue() {
        return mValue;
    }

    public static Gender fromInteger(int value) {
        switch (value) {
            case 0:
                return FEMALE;
            case 1:
                return MALE;
            case 2:
                return OTHER;
        }
        // An unknown code such as 3 maps to OTHER, the same constant as code 2.
        return OTHER;
    }

    public String getDisplayName() {
        return "";
    }
}
