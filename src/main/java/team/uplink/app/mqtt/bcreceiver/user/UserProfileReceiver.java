package team.uplink.app.mqtt.bcreceiver.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.manager.db.DbTagsManager;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.enums.Gender;
import team.uplink.app.model.objects.enums.UserState;
import team.uplink.app.mqtt.handler.user.UserProfileHandler;

/**
 * {@link BroadcastReceiver} for handling user profile.
 * 
 */
public class UserProfileReceiver extends LocalBroadcastReceiver {

	private List<UserProfileHandler> mProfileHandlers;

	/**
	 * Creates the receiver with an empty list of handlers.
	 */
	public UserProfileReceiver() {
		mProfileHandlers = new ArrayList<UserProfileHandler>();
	}

	/**
	 * Registers a handler to be called when user profile is received.
	 * 
	 * @param handler
	 *            The profile handler to register.
	 */
	public void registerHandler(UserProfileHandler handler) {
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
	public void unregisterHandler(UserProfileHandler handler) {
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

		// Get user profile info from bundle.
		Bundle bundle = intent.getExtras();
		String id = bundle.getString("PROFILE_ID");
		String name = bundle.getString("PROFILE_USERNAME");
		Gender gender = Gender.fromInteger(bundle.getInt("PROFILE_GENDER"));
		long dob = bundle.getLong("PROFILE_DOB");
		String position = bundle.getString("PROFILE_POSITION");
		Tag department = DbTagsManager.getTag(bundle.getString("PROFILE_DEPARTMENT"));
		Tag site = DbTagsManager.getTag(bundle.getString("PROFILE_SITE"));
		List<Tag> tags = DbTagsManager.getTags(bundle.getStringArrayList("PUBLIC_PROFILE_TAGS"), false);
		long lastActive = bundle.getLong("PUBLIC_PROFILE_LAST_ACTIVE");
		String phone = bundle.getString("PROFILE_PHONE");
		String mail = bundle.getString("PROFILE_MAIL");
		UserState state = UserState.fromInteger(bundle.getInt("STATE"));
		String customFieldsJson = bundle.getString("CUSTOM_FIELDS");

		JsonObject customFields = null;

		if (customFieldsJson != null) {
			JsonParser parser = new JsonParser();
			customFields = parser.parse(customFieldsJson).getAsJsonObject();
		}

		for (UserProfileHandler handler : mProfileHandlers) {
			handler.handleUserProfile(id, name, gender, dob, position, department, site, tags, lastActive, phone, mail, customFields, state);
		}
	}
}
