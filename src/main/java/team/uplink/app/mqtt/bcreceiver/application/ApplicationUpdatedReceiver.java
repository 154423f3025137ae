/*
 * Relays an application update to the registered handlers. The topic from the intent is resolved
 * to the stored Application through DbApplicationsManager, and that object is given to each
 * handler in the order the handlers were added. Because the lookup happens after the broadcast
 * arrives, handlers see whatever the database holds at that moment.
 */
package team.uplink.app.mqtt.bcreceiver.application;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.manager.db.DbApplicationsManager;
import team.uplink.app.model.objects.Application;
import team.uplink.app.mqtt.handler.application.ApplicationUpdatedHandler;

public class ApplicationUpdatedReceiver extends LocalBroadcastReceiver {

    private List<ApplicationUpdatedHandler> mHandlers = new ArrayList<>();

    /**
     * contains uses equals, so an equal handler is never added twice and is never called twice for
     * one update.
     */
    public void registerHandler(ApplicationUpdatedHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    /**
     * Only the first equal entry is removed; an absent handler leaves the list unchanged.
     */
    public void unregisterHandler(ApplicationUpdatedHandler handler) {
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
        String topic = extras.getString("UPDATE_APPLICATION_TOPIC");
        // A null result means no application is stored for this topic.
        Application application = DbApplicationsManager.getApplicationWithTopic(topic);
        // When no application is found, the update is discarded and no handler hears of it.
        if (application != null) {
            // Modifying the handler list from inside a callback would throw
            // ConcurrentModificationException from this loop.
            for (ApplicationUpdatedHandler handler : mHandlers) {
                handler.handleApplicationUpdated(application);
            }
        }
    }
}
