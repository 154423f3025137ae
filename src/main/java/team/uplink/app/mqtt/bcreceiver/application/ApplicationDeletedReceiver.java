/*
 * Passes the topic of a deleted application to every registered handler. No lookup is done, so
 * handlers get only the topic string and must resolve anything else themselves. Handlers are held
 * in an in-memory list and are called in the order they were added.
 */
package team.uplink.app.mqtt.bcreceiver.application;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.application.ApplicationDeletedHandler;

/**
 * BroadcastReceiver to notify deletion of applications.
 */
public class ApplicationDeletedReceiver extends LocalBroadcastReceiver {

    private List<ApplicationDeletedHandler> mHandlers = new ArrayList<>();

    /**
     * A handler equal to one already in the list is ignored, so each handler is called at most
     * once per broadcast.
     */
    public void registerHandler(ApplicationDeletedHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    /**
     * Removes the first equal entry, and has no effect if the handler is absent.
     */
    public void unregisterHandler(ApplicationDeletedHandler handler) {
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
        // getString returns null when the key is absent, and that null is handed to the handlers
        // as is.
        String topic = extras.getString("DELETE_APPLICATION_TOPIC");
        // Handlers must not change this list from inside their callback, or the for-each loop
        // throws ConcurrentModificationException.
        for (ApplicationDeletedHandler handler : mHandlers) {
            handler.handleApplicationDeleted(topic);
        }
    }
}
