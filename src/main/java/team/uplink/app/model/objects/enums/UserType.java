/*
 * Marks a user as normal (0) or blocked (1); fromInteger turns unknown codes into USER, so a bad
 * code never reads as blocked.
 */
package team.uplink.app.model.objects.enums;

public enum UserType {

    USER(0), BLOCKED(1);

    UserType(int value) {
        this.mValue = value;
    }

    public static UserType fromInteger(int value) {
        switch (value) {
        case 0:
            return USER;
        case 1:
            return BLOCKED;
        }
        return USER;
    }

    public int getValue() {
        return mValue;
    }

    private int mValue;
}
