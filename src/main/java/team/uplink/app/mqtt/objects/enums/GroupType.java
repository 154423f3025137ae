/*
 * Maps each group kind to a stored integer code; codes 3 and 5–99 have no constant, and
 * fromInteger turns a code back into a constant.
 */
package team.uplink.app.mqtt.objects.enums;

public enum GroupType {
    TAG(0),
    USER(1),
    PEER(2),
    ONE_ON_ONE(4),
    OPINION(100),
    NEWS(101),
    APPLICATION(102);

    private int mValue;

    GroupType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    public static GroupType fromInteger(int value) {
        switch (value) {
            case 0:
                return TAG;
            case 1:
                return USER;
            case 2:
                return PEER;
            case 4:
                return ONE_ON_ONE;
            case 100:
                return OPINION;
            case 101:
                return NEWS;
            case 102:
                return APPLICATION;
            // Any unknown code, such as 3, falls back to TAG instead of null.
            default:
                return TAG;
        }
    }
}
