package team.uplink.app.mqtt.handler.user;

/**
 * @desc handles message with information after user deletion
 */
public interface UserDeletedHandler {

    void handleUserDeleted(String userId);
}
