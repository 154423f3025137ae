package team.uplink.app.mqtt.bcreceiver.suggestion;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.suggestion.SuggestionCreatedHandler;

/**
 * {@link BroadcastReceiver} that handles suggestion creation.
 * 
 */
public class SuggestionsCreatedReceiver extends LocalBroadcastReceiver {

	private List<SuggestionCreatedHandler> mSuggestionCreatedHandlers;

	/**
	 * Creates the receiver with an empty list of handlers.
	 */
	public SuggestionsCreatedReceiver() {
		mSuggestionCreatedHandlers = new ArrayList<SuggestionCreatedHandler>();
	}

	/**
	 * Registers a handler to be called when suggestion created event occurs.
	 * 
	 * @param handler
	 *            The handler to call.
	 */
	public void registerHandler(SuggestionCreatedHandler handler) {
		if (!mSuggestionCreatedHandlers.contains(handler)) {
			mSuggestionCreatedHandlers.add(handler);
		}
	}

	/**
	 * Unregister a handler.
	 * 
	 * @param handler
	 *            The handler to unregister.
	 */
	public void unregisterHandler(SuggestionCreatedHandler handler) {
		mSuggestionCreatedHandlers.remove(handler);
	}

	/**
	 * Removes all registered handlers.
	 */
	public void clearHandlers() {
		mSuggestionCreatedHandlers.clear();
	}

	/**
	 * @return True if this receiver has at least one handler.
	 */
	public boolean hasHandlers() {
		return mSuggestionCreatedHandlers.size() > 0;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		consumeBroadcast();

		String id = intent.getExtras().getString("CREATE_SUGGESTIONS_ID");

		if (id != null) {
			for (SuggestionCreatedHandler handler : mSuggestionCreatedHandlers) {
				handler.handleSuggestionCreated(id);
			}
		}
	}
}
