/*
 * Decodes a JSON array of CommMessage objects carried in the intent and passes the whole list to
 * every registered handler. Gson is configured with two adapters, one for CommMessage and one for
 * CommMessageWrapper. Together they cover messages and any wrapped messages found while decoding.
 * Dispatch is skipped when decoding yields no list, and handlers are called in the order they were
 * added.
 */
package team.uplink.app.mqtt.bcreceiver.chat;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.chat.MessagesAcrossPeerHandler;
import team.uplink.app.mqtt.helper.gson.CommMessageWrapperAdapter;
import team.uplink.app.mqtt.helper.gson.GsonInterfaceAdapter;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.wrapper.CommMessageWrapper;

/**
 * Broadcast Receiver to process received Comm Messages Across Peer
 */
public class MessagesAcrossPeerReceiver extends LocalBroadcastReceiver {

    /**
     * Deduplicated by equals; the insertion order is the dispatch order.
     */
    private List<MessagesAcrossPeerHandler> mHandlers = new ArrayList<>();

    public void registerHandler(MessagesAcrossPeerHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    /**
     * Removing a handler that is not registered has no effect.
     */
    public void unregisterHandler(MessagesAcrossPeerHandler handler) {
        mHandlers.remove(handler);
    }

    public void clearHandlers() {
        mHandlers.clear();
    }

    public boolean hasHandlers() {
        return (mHandlers.size() > 0);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        // Unlike ChatAllocatorReceiver, the bundle is used without a null check, so the intent
        // must carry extras.
        String json = intent.getExtras().getString("MESSAGES_ACROSS_PEER_JSON");

        // A new Gson is built on each broadcast, so the adapters apply only to this decode.
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Each element of the list is read through GsonInterfaceAdapter rather than Gson's default
        // reflection.
        gsonBuilder.registerTypeAdapter(CommMessage.class, new GsonInterfaceAdapter<CommMessage>());
        // Any CommMessageWrapper met while decoding goes through CommMessageWrapperAdapter.
        gsonBuilder.registerTypeAdapter(CommMessageWrapper.class, new CommMessageWrapperAdapter<>());
        Gson gson = gsonBuilder.create();

        // get message objects from json string
        List<CommMessage> commMessages  = gson.fromJson(json, new TypeToken<List<CommMessage>>(){}.getType());
        // Gson returns null for a null or empty string, so a missing payload skips dispatch. An
        // empty JSON array still yields an empty list, and that list is dispatched.
        if (commMessages != null) {
            // Every handler receives the same list instance; changing the handler list inside the
            // callback throws ConcurrentModificationException.
            for (MessagesAcrossPeerHandler handler : mHandlers) {
                handler.handleMessagesAcross(commMessages);
            }
        }
    }
}
