package team.uplink.app.mqtt.bcreceiver.suggestion;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.suggestion.SuggestionsTokenHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;

/**
 * {@link BroadcastReceiver} that handles suggestions token events.
 * 
 */
public class SuggestionsTokenReceiver extends LocalBroadcastReceiver {

	private List<SuggestionsTokenHandler> mSuggestionsTokenHandlers;

	/**
	 * Creates the receiver with an empty list of handlers.
	 */
	public SuggestionsTokenReceiver() {
		mSuggestionsTokenHandlers = new ArrayList<SuggestionsTokenHandler>();
	}

	/**
	 * Registers a handler to be called when suggestions token event occurs.
	 * 
	 * @param handler
	 *            The handler to call.
	 */
	public void registerHandler(SuggestionsTokenHandler handler) {
		if (!mSuggestionsTokenHandlers.contains(handler)) {
			mSuggestionsTokenHandlers.add(handler);
		}
	}

	/**
	 * Unregister a handler.
	 * 
	 * @param handler
	 *            The handler to unregister.
	 */
	public void unregisterHandler(SuggestionsTokenHandler handler) {
		mSuggestionsTokenHandlers.remove(handler);
	}

	/**
	 * Removes all registered handlers.
	 */
	public void clearHandlers() {
		mSuggestionsTokenHandlers.clear();
	}

	/**
	 * @return True if this receiver has at least one handler.
	 */
	public boolean hasHandlers() {
		return mSuggestionsTokenHandlers.size() > 0;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		consumeBroadcast();

		int callerType = intent.getExtras().getInt("SUGGESTIONS_TOKEN_CALLER_TYPE");

		if (callerType != 0) {
			for (SuggestionsTokenHandler handler : mSuggestionsTokenHandlers) {
				handler.handleSuggestionsToken(MessageType.fromInteger(callerType));
			}
		}
	}
}
