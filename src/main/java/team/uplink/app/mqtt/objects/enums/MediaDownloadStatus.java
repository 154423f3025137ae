/*
 * Gives a media item's transfer state as an integer code from 0 to 6: three download states, three
 * upload states and one failure state. fromInteger restores the constant from its code.
 */
package team.uplink.app.mqtt.objects.enums;

public enum MediaDownloadStatus {
    NOT_DOWNLOADED(0),
    DOWNLOADING(1),
    DOWNLOADED(2),
    NOT_UPLOADED(3),
    UPLOADING(4),
    UPLOADED(5),
    TRANSMISSION_FAILED(6);

    private int mValue;

    MediaDownloadStatus(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    public static MediaDownloadStatus fromInteger(int value) {
        switch (value) {
            case 0:
                return NOT_DOWNLOADED;
            case 1:
                return DOWNLOADING;
            case 2:
                return DOWNLOADED;
            case 3:
                return NOT_UPLOADED;
            case 4:
                return UPLOADING;
            case 5:
                return UPLOADED;
            case 6:
                return TRANSMISSION_FAILED;
        }
        // Codes outside 0–6, such as -1 or 7, fall back to NOT_UPLOADED instead of null.
        return NOT_UPLOADED;
    }
}
