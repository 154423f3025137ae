package team.uplink.app.mqtt.handler.user;

/**
 * @desc handles message with information after updating the user
 */
public interface UserUpdatedHandler {

    void handleUserUpdated(String userId);
}
