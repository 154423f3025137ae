/*
 * User roles are coded 0 to 2, and fromInteger maps any unknown code to USER, so a bad code never
 * throws.
 */
package team.uplink.app.model.objects.enums;

public enum UserRole {

    USER(0), LITE(1), GUEST(2);

    UserRole(int value) {
        this.mValue = value;
    }

    public static UserRole fromInteger(int value) {
        switch (value) {
        case 0:
            return USER;
        case 1:
            return LITE;
        case 2:
            return GUEST;
        }
        return USER;
    }

    public int getValue() {
        return mValue;
    }

    private int mValue;
}
