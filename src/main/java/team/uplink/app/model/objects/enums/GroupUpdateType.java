/*
 * Gives TITLE, IMAGE, CLUBS and GAMES the codes 0 to 3; fromInteger maps a code back, and any
 * other code, such as 4, becomes TITLE.
 */
package team.uplink.app.model.objects.enums;

public enum GroupUpdateType {
    TITLE(0),
    IMAGE(1),
    CLUBS(2),
    GAMES(3);

    GroupUpdateType(int value) {
        this.mValue = value;
    }

    private int mValue;

    public int getValue() {
        return mValue;
    }

    public static GroupUpdateType fromInteger(int value) {
        switch (value) {
            case 0:
                return TITLE;
            case 1:
                return IMAGE;
            case 2:
                return CLUBS;
            case 3:
                return GAMES;
        }
        return TITLE;
    }
}
