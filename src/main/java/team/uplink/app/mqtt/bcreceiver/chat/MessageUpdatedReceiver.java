/*
 * Notifies every registered handler that a message was updated, passing the message id and its
 * chat topic from the intent. Handlers get only these identifiers and must load the changed
 * message themselves. Missing extras arrive as null, and handlers are called in the order they
 * were added.
 */
package team.uplink.app.mqtt.bcreceiver.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.chat.MessageUpdatedHandler;

/**
 * Receives notifications of updated messages.
 */
public class MessageUpdatedReceiver extends LocalBroadcastReceiver{

    /**
     * Held only in memory; an equal handler is never added twice.
     */
    private List<MessageUpdatedHandler> mMessageUpdatedHandlers = new ArrayList<>();

    public void registerHandler(MessageUpdatedHandler handler) {
        if(!mMessageUpdatedHandlers.contains(handler)) {
            mMessageUpdatedHandlers.add(handler);
        }
    }

    /**
     * Removes the first equal entry; no effect if the handler is absent.
     */
    public void unregisterHandler(MessageUpdatedHandler handler) {
        mMessageUpdatedHandlers.remove(handler);
    }

    public void clearHandlers() {
        mMessageUpdatedHandlers.clear();
    }

    public boolean hasHandlers() {
        return (mMessageUpdatedHandlers.size() > 0);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        Bundle extras           = intent.getExtras();
        // getString gives null for a missing key, and nothing here checks for it.
        String id               = extras.getString("MESSAGE_UPDATED_ID");
        String topic            = extras.getString("MESSAGE_UPDATED_TOPIC");
        // Handlers get the id before the topic; registering or unregistering from the callback
        // throws ConcurrentModificationException.
        for(MessageUpdatedHandler handler : mMessageUpdatedHandlers) {
            handler.handleMessageUpdated(id,topic);
        }
    }
}
