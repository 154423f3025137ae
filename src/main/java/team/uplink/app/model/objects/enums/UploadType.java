/*
 * Maps upload kinds to fixed integer codes 0 to 3 and back; fromInteger never fails on an unknown
 * code.
 */
package team.uplink.app.model.objects.enums;

public enum UploadType {

    USER_PROFILE(0), GROUP_PROFILE(1), CHAT_MESSAGE(2), DATA(3);

    private int mValue;

    UploadType(int value) {
        this.mValue = value;
    }

    public static UploadType fromInteger(int value) {
        switch(value) {
        case 0:
            return USER_PROFILE;
        case 1:
            return GROUP_PROFILE;
        case 2:
            return CHAT_MESSAGE;
        case 3:
            return DATA;
        }
        // Any other code, for example 7 or -1, falls back to GROUP_PROFILE.
        return GROUP_PROFILE;
    }
    
    public int getValue() {
        return mValue;
    }
}
