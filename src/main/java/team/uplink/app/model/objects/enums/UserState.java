/*
 * Presence states are coded 0 and 1; fromInteger treats any other code, for example 2, as
 * AVAILABLE rather than ABSENT.
 */
package team.uplink.app.model.objects.enums;

public enum UserState {

    ABSENT(0), AVAILABLE(1);

    UserState(int value) {
        this.mValue = value;
    }

    public static UserState fromInteger(int value) {
        switch (value) {
        case 0:
            return ABSENT;
        case 1:
            return AVAILABLE;
        }
        return AVAILABLE;
    }

    public int getValue() {
        return mValue;
    }

    private int mValue;
}
