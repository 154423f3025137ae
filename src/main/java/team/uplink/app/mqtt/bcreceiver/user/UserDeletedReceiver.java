package team.uplink.app.mqtt.bcreceiver.user;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.user.UserDeletedHandler;

/**
 * {@link BroadcastReceiver} that handles user deletion.
 * 
 */
public class UserDeletedReceiver extends LocalBroadcastReceiver {

	private List<UserDeletedHandler> mProfileHandlers;

	/**
	 * Creates the receiver with an empty list of handlers.
	 */
	public UserDeletedReceiver() {
		mProfileHandlers = new ArrayList<UserDeletedHandler>();
	}

	/**
	 * Registers a handler to be called when user deleted event occurs.
	 * 
	 * @param handler
	 *            The handler.
	 */
	public void registerHandler(UserDeletedHandler handler) {
		if (!mProfileHandlers.contains(handler)) {
			mProfileHandlers.add(handler);
		}
	}

	/**
	 * Unregister a handler.
	 * 
	 * @param handler
	 *            The handler to unregister.
	 */
	public void unregisterHandler(UserDeletedHandler handler) {
		mProfileHandlers.remove(handler);
	}

	/**
	 * Removes all registered handlers.
	 */
	public void clearHandlers() {
		mProfileHandlers.clear();
	}

	/**
	 * @return True if this receiver has at least one handler.
	 */
	public boolean hasHandlers() {
		return mProfileHandlers.size() > 0;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		consumeBroadcast();

		String id = intent.getExtras().getString("DELETE_USER_ADMIN_ID");

		for (UserDeletedHandler handler : mProfileHandlers) {
			handler.handleUserDeleted(id);
		}
	}
}
