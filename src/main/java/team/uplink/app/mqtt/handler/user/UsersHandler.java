package team.uplink.app.mqtt.handler.user;

import java.util.List;

import team.uplink.app.model.objects.User;

/**
 * @desc handles message with Users
 */
public interface UsersHandler {

    void handleUsers(List<User> users);
}
