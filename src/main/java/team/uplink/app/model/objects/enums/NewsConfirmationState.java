/*
 * Gives NOT_CONFIRMED, CONFIRMED and CHECKED_OUT the codes 0, 1 and 2; fromInteger reverses this
 * and returns NOT_CONFIRMED for any other code, such as 5.
 */
package team.uplink.app.model.objects.enums;

public enum NewsConfirmationState {
    NOT_CONFIRMED(0),
    CONFIRMED(1),
    CHECKED_OUT(2);

    NewsConfirmationState(int value) {
        this.mValue = value;
    }

    private int mValue;

    public int getValue() {
        return mValue;
    }

    public static NewsConfirmationState fromInteger(int value) {
        switch (value) {
            case 0:
                return NOT_CONFIRMED;
            case 1:
                return CONFIRMED;
            case 2:
                return CHECKED_OUT;
        }
        return NOT_CONFIRMED;
    }
}
