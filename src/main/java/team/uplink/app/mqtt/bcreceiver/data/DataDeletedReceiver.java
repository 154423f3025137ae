/*
 * Passes a data-deleted broadcast to registered DataDeletedHandler instances, with the tag and id
 * read from the intent extras. It calls consumeBroadcast, inherited from LocalBroadcastReceiver,
 * before dispatch. Each handler is added at most once and called in registration order.
 */
package team.uplink.app.mqtt.bcreceiver.data;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.data.DataDeletedHandler;

public class DataDeletedReceiver extends LocalBroadcastReceiver {

    private List<DataDeletedHandler> mDataDeletedHandlers;

    public DataDeletedReceiver() {
        mDataDeletedHandlers = new ArrayList<>();
    }

    public void registerHandler(DataDeletedHandler handler) {
        // contains compares with equals, so a handler equal to one already held is not added a
        // second time.
        if (!mDataDeletedHandlers.contains(handler)) {
            mDataDeletedHandlers.add(handler);
        }
    }

    public void unregisterHandler(DataDeletedHandler handler) {
        // Removing a handler that was never registered leaves the list unchanged.
        mDataDeletedHandlers.remove(handler);
    }

    public void clearHandlers() {
        mDataDeletedHandlers.clear();
    }

    public boolean hasHandlers() {
        return mDataDeletedHandlers.size() > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();

        Bundle bundle = intent.getExtras();
        String dataTag = bundle.getString("DELETE_DATA_TAG");
        String dataId = bundle.getString("DELETE_DATA_ID");

        // Tag and id are passed on unchecked, so either may be null if its extra is absent.
        for (DataDeletedHandler d : mDataDeletedHandlers) {
            d.handleDataDeleted(dataTag, dataId);
        }
    }
}
