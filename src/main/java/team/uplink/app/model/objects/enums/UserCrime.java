/*
 * Report reasons with codes 0 and 1 and single-letter names that Gson uses in JSON.
 */
package team.uplink.app.model.objects.enums;

import com.google.gson.annotations.SerializedName;

public enum UserCrime {

    @SerializedName("s")
    SPAM(0), 
    @SerializedName("i")
    INAPPROPRIATE(1);

    UserCrime(int value) {
        this.mValue = value;
    }

    public static UserCrime fromInteger(int value) {
        switch (value) {

        case 0:
            return SPAM;
        case 1:
            return INAPPROPRIATE;
        }
        // There is no fallback here: an unknown code such as 2 returns null, so callers must
        // check.
        return null;
    }

    public int getValue() {
        return mValue;
    }

    private int mValue;
}
