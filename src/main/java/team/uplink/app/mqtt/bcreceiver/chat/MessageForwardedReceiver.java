/*
 * Hands the numeric id of a forwarded message to every registered handler. The id is read as a
 * long, with -1 when the intent carries none. Handlers are called in the order they were added.
 */
package team.uplink.app.mqtt.bcreceiver.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.chat.MessageForwardedHandler;

/**
 * Receives the id of a forwarded message.
 */
public class MessageForwardedReceiver extends LocalBroadcastReceiver {

    /**
     * Deduplicated by equals in registerHandler, so each handler runs once per broadcast.
     */
    private List<MessageForwardedHandler> mHandlers = new ArrayList<>();

    public void registerHandler(MessageForwardedHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    /**
     * Unregistering a handler that is not present leaves the list unchanged.
     */
    public void unregisterHandler(MessageForwardedHandler handler) {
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
        Bundle extras = intent.getExtras();
        // The -1 default marks an absent id, and is dispatched like any real id, so handlers must
        // test for it.
        long msgId    = extras.getLong("MESSAGE_FORWARDED_ID", -1);

        // Handlers must not register or unregister during the callback, or the loop throws
        // ConcurrentModificationException.
        for (MessageForwardedHandler handler : mHandlers) {
            handler.handleMessageForwarded(msgId);
        }
    }

}
