/*
 * Turns a data-created broadcast into a call on every registered DataCreatedHandler. Handlers sit
 * in a list with no duplicates. onReceive reads the data id, tag and user id from the intent
 * extras and builds a Data object for each handler.
 */
package team.uplink.app.mqtt.bcreceiver.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.objects.Data;
import team.uplink.app.model.objects.enums.DataType;
import team.uplink.app.mqtt.handler.data.DataCreatedHandler;

public class DataCreatedReceiver extends BroadcastReceiver {

    /**
     * Kept in registration order, so handlers are called in the order they were added.
     */
    private List<DataCreatedHandler> mDataCreatedHandlers;

    public DataCreatedReceiver() {
        mDataCreatedHandlers = new ArrayList<>();
    }

    public void registerHandler(DataCreatedHandler handler) {
        if (!mDataCreatedHandlers.contains(handler)) {
            mDataCreatedHandlers.add(handler);
        }
    }

    public void unregisterHandler(DataCreatedHandler handler) {
        mDataCreatedHandlers.remove(handler);
    }

    public void clearHandlers() {
        mDataCreatedHandlers.clear();
    }

    public boolean hasHandlers() {
        return mDataCreatedHandlers.size() > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // On an ordered broadcast this stops delivery to lower-priority receivers. It runs before
        // the extras are read.
        abortBroadcast();

        Bundle bundle = intent.getExtras();
        String dataId = bundle.getString("CREATE_DATA_ID");
        String dataTag = bundle.getString("CREATE_DATA_TAG");
        String userId = bundle.getString("CREATE_DATA_USER_ID");

        for (DataCreatedHandler d : mDataCreatedHandlers) {
            // A new Data is built for each handler, so handlers never share one instance. Every
            // event is built with -1L and DataType.FILE, whatever the broadcast held.
            d.handleDataCreated(new Data(dataId, dataTag, -1L, DataType.FILE), userId);
        }
    }
}
