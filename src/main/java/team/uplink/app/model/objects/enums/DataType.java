/*
 * Maps FOLDER, FILE and BACK to codes 0, 1 and 2 and back again; fromInteger returns FILE for any
 * other code, such as -1.
 */
package team.uplink.app.model.objects.enums;

public enum DataType {
    FOLDER(0),
    FILE(1),
    BACK(2);

    DataType(int value) {
        this.mValue = value;
    }

    private int mValue;

    public int getValue() {
        return mValue;
    }

    public static DataType fromInteger(int value) {
        switch (value) {
            case 0:
                return FOLDER;
            case 1:
                return FILE;
            case 2:
                return BACK;
        }
        return FILE;
    }
}
