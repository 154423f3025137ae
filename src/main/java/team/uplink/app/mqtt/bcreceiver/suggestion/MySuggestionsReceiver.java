package team.uplink.app.mqtt.bcreceiver.suggestion;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.objects.Suggestion;
import team.uplink.app.model.objects.enums.SuggestionType;
import team.uplink.app.mqtt.handler.suggestion.MySuggestionsHandler;
import team.uplink.app.mqtt.helper.gson.SuggestionTypeDeserializer;

/**
 * {@link BroadcastReceiver} that handles my suggestion events.
 * 
 */
public class MySuggestionsReceiver extends LocalBroadcastReceiver {

	private List<MySuggestionsHandler> mMySuggestionsHandlers;

	/**
	 * Creates the receiver with an empty list of handlers.
	 */
	public MySuggestionsReceiver() {
		mMySuggestionsHandlers = new ArrayList<MySuggestionsHandler>();
	}

	/**
	 * Registers a handler to be called when my suggestions are received.
	 * 
	 * @param handler
	 *            The handler to call.
	 */
	public void registerHandler(MySuggestionsHandler handler) {
		if (!mMySuggestionsHandlers.contains(handler)) {
			mMySuggestionsHandlers.add(handler);
		}
	}

	/**
	 * Unregister a handler.
	 * 
	 * @param handler
	 *            The handler to unregister.
	 */
	public void unregisterHandler(MySuggestionsHandler handler) {
		mMySuggestionsHandlers.remove(handler);
	}

	/**
	 * Removes all registered handlers.
	 */
	public void clearHandlers() {
		mMySuggestionsHandlers.clear();
	}

	/**
	 * @return True if this receiver has at least one handler.
	 */
	public boolean hasHandlers() {
		return mMySuggestionsHandlers.size() > 0;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		consumeBroadcast();

		String json = intent.getExtras().getString("GET_SUGGESTIONS_JSON");

		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(SuggestionType.class, new SuggestionTypeDeserializer());
		Gson gson = gsonBuilder.create();

		Type suggestionListType = new TypeToken<List<Suggestion>>() {}.getType();
		List<Suggestion> suggestions = gson.fromJson(json, suggestionListType);

		if (suggestions != null) {
			for (MySuggestionsHandler handler : mMySuggestionsHandlers) {
				handler.handleMySuggestions(suggestions);
			}
		}
	}
}
