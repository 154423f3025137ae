/*
 * Static user helpers over DbManager: they check whether a user is blocked, look up display names,
 * and build the per-user and per-client receive topic strings.
 */
package team.uplink.app.model.helper;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.UserType;

public class UsersHelper {

    /**
     * Loads every blocked user on each call and checks whether the id is among them.
     */
    public static boolean isUserBlocked(String userId) {
        List<User> users = DbManager.getInstance().getUsers(UserType.BLOCKED);
        List<String> ids = getUserIds(users);

        return ids.contains(userId);
    }

    public static String getUserReceiveTopic(String username) {
        return "u/p/" + username;
    }

    public static String getClientReceiveTopic(String clientId) {
        return "c/p/" + clientId;
    }

    /**
     * Null entries in users are skipped.
     */
    public static List<String> getUserIds(List<User> users) {
        List<String> ids = new ArrayList<>();

        for (User user : users) {
            if (user != null) {
                ids.add(user.getId());
            }
        }

        return ids;
    }

    public static List<User> getUsers(List<String> usernames) {
        return DbManager.getInstance().getUsers(usernames);
    }

    /**
     * Falls back to the id itself when no user with that id is stored.
     */
    public static String getUsername(String userId) {
        User user = DbManager.getInstance().getUser(userId);

        if (user == null) {
            return userId;
        }

        return user.getName();
    }
}
