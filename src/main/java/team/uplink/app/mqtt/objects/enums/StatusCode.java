/*
 * Lists the status codes a response can carry, each with an integer value, and converts an integer
 * back to its constant.
 */
package team.uplink.app.mqtt.objects.enums;

public enum StatusCode {
    /**
     * Written in decimal here, while fromInteger matches it as 0x2a; both are 42.
     */
    OK(42),
    WRONG_FORMAT(0x48),
    INVALID_PARAMS(0x2c),
    NOT_AVAILABLE(0x58),
    UNKNOWN_ERROR(0x41),
    NOT_EXISTING(0x45),
    TRANSACTION_FAIL(0x4e0),
    FORBIDDEN(0x193),
    NO_CONNECTION(666);

    private int mValue;

    StatusCode(int value) {
        this.mValue = value;
    }

    /**
     * Unmatched values such as 0 or -1 return UNKNOWN_ERROR instead of throwing. Because 0x41 also
     * maps to UNKNOWN_ERROR, the two cases look the same after conversion.
     */
    public static StatusCode fromInteger(int value) {
        switch (value) {
            case 0x193:
                return FORBIDDEN;
            case 0x4e0:
                return TRANSACTION_FAIL;
            case 0x41:
                return UNKNOWN_ERROR;
            case 0x45:
                return NOT_EXISTING;
            case 0x48:
                return WRONG_FORMAT;
            case 0x58:
                return NOT_AVAILABLE;
            case 0x2a:
                return OK;
            case 0x2c:
                return INVALID_PARAMS;
            case 666:
                return NO_CONNECTION;
            default:
                return UNKNOWN_ERROR;
        }
    }

    public int getValue() {
        return mValue;
    }
}
