package team.uplink.app.mqtt.bcreceiver.user;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.User;
import team.uplink.app.mqtt.handler.user.UsersHandler;

/**
 * {@link BroadcastReceiver} that handles getting users.
 * 
 */
public class UsersReceiver extends LocalBroadcastReceiver {

	private List<UsersHandler> mUsersHandlers;

	/**
	 * Creates the receiver with an empty list of handlers.
	 */
	public UsersReceiver() {
		mUsersHandlers = new ArrayList<UsersHandler>();
	}

	/**
	 * Registers a handler to be called when users are received.
	 * 
	 * @param handler
	 *            The handler to register.
	 */
	public void registerHandler(UsersHandler handler) {
		if (!mUsersHandlers.contains(handler)) {
			mUsersHandlers.add(handler);
		}
	}

	/**
	 * Unregister a handler.
	 * 
	 * @param handler
	 *            The handler to unregister.
	 */
	public void unregisterHandler(UsersHandler handler) {
		mUsersHandlers.remove(handler);
	}

	/**
	 * Removes all registered handlers.
	 */
	public void clearHandlers() {
		mUsersHandlers.clear();
	}

	/**
	 * @return True if this receiver has at least one handler.
	 */
	public boolean hasHandlers() {
		return mUsersHandlers.size() > 0;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		consumeBroadcast();

		ArrayList<String> ids = intent.getExtras().getStringArrayList("GET_USERS_USERS");

		List<User> users = DbManager.getInstance().getUsers(ids);

		for (UsersHandler handler : mUsersHandlers) {
			handler.handleUsers(users);
		}
	}
}
