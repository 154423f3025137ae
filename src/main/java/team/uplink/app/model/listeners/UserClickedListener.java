package team.uplink.app.model.listeners;

import team.uplink.app.model.objects.User;

/**
 * Told when the user clicks a user in a list.
 */
public interface UserClickedListener {

    void onUserClicked(User user);
}
