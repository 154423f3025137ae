package team.uplink.app.mqtt.handler.user;

/**
 * @desc handles message with user friends
 */
public interface FriendsHandler {

    void handleFriends();
}
