/*
 * Passes a snackbar text from a broadcast's extras to every registered SnackBarMessageHandler
 * after calling consumeBroadcast. Handlers are unique by equals and are called in registration
 * order.
 */
package team.uplink.app.model.bcreceiver;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.handler.SnackBarMessageHandler;
import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;

public class SnackBarMessageReceiver extends LocalBroadcastReceiver {
    private List<SnackBarMessageHandler> mHandlers = new ArrayList<>();

    public void registerHandler(SnackBarMessageHandler handler){
        if(!mHandlers.contains(handler)){
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(SnackBarMessageHandler handler){
        mHandlers.remove(handler);
    }

    public void clearHandlers(){
        mHandlers.clear();
    }

    public boolean hasHandlers(){
        return mHandlers.size() > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        // If the fntn_snackbar_msg extra is missing, getString returns null and every handler
        // receives null.
        String message = intent.getExtras().getString("fntn_snackbar_msg");
        for (SnackBarMessageHandler handler: mHandlers) handler.handleSnackbarMessage(message);
    }
}
