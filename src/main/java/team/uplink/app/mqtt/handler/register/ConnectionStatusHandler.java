package team.uplink.app.mqtt.handler.register;

/**
 * @desc handles message with information about user subscription status
 */
public interface ConnectionStatusHandler {

    void handleConnectionStatusChanged(int statusCode);
}
