/*
 * Passes an integer connection status code from a broadcast extra to every registered
 * ConnectionStatusHandler in registration order. Unlike the other LocalBroadcastReceiver
 * subclasses here, it does not call consumeBroadcast before dispatch.
 */
package team.uplink.app.mqtt.bcreceiver.register;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.register.ConnectionStatusHandler;

public class ConnectionStatusReceiver extends LocalBroadcastReceiver {
    private List<ConnectionStatusHandler> mConnectionStatusHandlers;

    public ConnectionStatusReceiver() {
        mConnectionStatusHandlers = new ArrayList<>();
    }

    public void registerHandler(ConnectionStatusHandler handler) {
        // Duplicates are skipped, so each handler sees each status change once.
        if (!mConnectionStatusHandlers.contains(handler)) {
            mConnectionStatusHandlers.add(handler);
        }
    }

    public void unregisterHandler(ConnectionStatusHandler handler) {
        mConnectionStatusHandlers.remove(handler);
    }

    public void clearHandlers() {
        mConnectionStatusHandlers.clear();
    }

    public boolean hasHandlers() {
        return mConnectionStatusHandlers.size() > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // Bundle.getInt returns 0 when the key is absent, so handlers cannot tell a missing code
        // from a code of 0.
        int statusCode = extras.getInt("STATUS_CODE");

        for (ConnectionStatusHandler csh : mConnectionStatusHandlers) {
            csh.handleConnectionStatusChanged(statusCode);
        }
    }
}
