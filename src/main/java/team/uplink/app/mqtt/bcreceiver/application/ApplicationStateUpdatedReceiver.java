/*
 * Delivers a change of an application's state, as a topic and a state string read from the intent,
 * to every registered handler. Handlers are held in an in-memory list, deduplicated by equals, and
 * are called in the order they were added.
 */
package team.uplink.app.mqtt.bcreceiver.application;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.application.ApplicationStateUpdatedHandler;

public class ApplicationStateUpdatedReceiver extends LocalBroadcastReceiver {

    private List<ApplicationStateUpdatedHandler> mHandlers = new ArrayList<>();

    public void registerHandler(ApplicationStateUpdatedHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    /**
     * Removing an unknown handler is a no-op.
     */
    public void unregisterHandler(ApplicationStateUpdatedHandler handler) {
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
        String topic = extras.getString("UPDATE_APPLICATION_STATE_TOPIC");
        String state = extras.getString("UPDATE_APPLICATION_STATE_STATE");
        // Both extras must be present; if either key is missing, getString yields null and the
        // update is dropped before any handler runs.
        if (topic != null && state != null) {
            // Handlers must not register or unregister here during the callback, because the loop
            // would throw ConcurrentModificationException.
            for (ApplicationStateUpdatedHandler handler : mHandlers) {
                handler.handleApplicationStateUpdated(topic, state);
            }
        }
    }
}
