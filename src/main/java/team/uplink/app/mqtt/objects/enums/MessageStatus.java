package team.uplink.app.mqtt.objects.enums;

public enum MessageStatus {
    PENDING(-1),    // stored, not yet handed to the MQTT client
    SIGNED(0),      // handed to the MQTT client
    SEALED(1),      // upload complete successfully
    DELIVERED(2);   // server confirmed the message was sent

    private int mValue;

    MessageStatus(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    public static MessageStatus fromInteger(int value) {
        switch (value) {
            case -1:
                return PENDING;
            case 0:
                return SIGNED;
            case 1:
                return SEALED;
            case 2:
                return DELIVERED;
        }
        return PENDING;
    }
}
