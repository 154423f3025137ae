/*
 * Relays a broadcast about a newly created application to the registered handlers. It reads the
 * topic from the intent and looks the application up through DbApplicationsManager. The stored
 * object is then passed to each handler in the order the handlers were added. The handler list
 * lives only in this receiver instance and is changed only through the register, unregister and
 * clear methods.
 */
package team.uplink.app.mqtt.bcreceiver.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.manager.db.DbApplicationsManager;
import team.uplink.app.model.objects.Application;
import team.uplink.app.mqtt.handler.application.ApplicationCreatedHandler;

/**
 * BroadcastReceiver to notify creation of applications
 */
public class ApplicationCreatedReceiver extends BroadcastReceiver {

    /**
     * Kept free of duplicates by equals through registerHandler; the ArrayList order sets the
     * dispatch order.
     */
    private List<ApplicationCreatedHandler> mHandlers = new ArrayList<>();

    public void registerHandler(ApplicationCreatedHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    /**
     * Removes the first equal entry, and does nothing if the handler was never added.
     */
    public void unregisterHandler(ApplicationCreatedHandler handler) {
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
        // In an ordered broadcast this keeps lower-priority receivers from getting the same
        // intent.
        abortBroadcast();
        Bundle extras = intent.getExtras();
        String topic = extras.getString("CREATE_APPLICATION_TOPIC");
        Application application = DbApplicationsManager.getApplicationWithTopic(topic);
        // A topic with no stored application gives null, and no handler is called.
        if (application != null) {
            // Handlers must not register or unregister on this receiver from inside their
            // callback, because changing the ArrayList during the for-each loop throws
            // ConcurrentModificationException.
            for (ApplicationCreatedHandler handler : mHandlers) {
                handler.handleApplicationCreated(application);
            }
        }
    }
}
