package team.uplink.app.mqtt.handler.user;

/**
 * @desc handles message with information after successful user registration
 */
public interface UserCreatedHandler {

    void handleUserCreated(String userId);
}
