/*
 * Ties NEWS, PDF and LINK to the Gson keys "d_n", "d_np" and "d_nl" and to codes 0 to 2;
 * fromInteger maps any other code, such as 3, to NEWS.
 */
package team.uplink.app.model.objects.enums;

import com.google.gson.annotations.SerializedName;

public enum NewsType {
    @SerializedName("d_n")
    NEWS(0),
    @SerializedName("d_np")
    PDF(1),
    @SerializedName("d_nl")
    LINK(2);

    NewsType(int value) {
        this.mValue = value;
    }

    private int mValue;

    public int getValue() {
        return mValue;
    }

    public static NewsType fromInteger(int value) {
        switch (value) {
            case 0:
                return NEWS;
            case 1:
                return PDF;
            case 2:
                return LINK;
        }
        return NEWS;
    }
}
