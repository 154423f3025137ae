/*
 * Keeps a list of EnterPinHandler callbacks. When its broadcast arrives, it calls consumeBroadcast
 * and then notifies every registered handler in registration order. No data is read from the
 * intent.
 */
package team.uplink.app.model.bcreceiver;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.handler.EnterPinHandler;
import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;

public class EnterPinReceiver extends LocalBroadcastReceiver {
    private List<EnterPinHandler> mHandlers = new ArrayList<>();

    public void registerHandler(EnterPinHandler handler){
        // A handler already in the list (compared with equals) is not added again, so each handler
        // is called at most once per broadcast.
        if(!mHandlers.contains(handler)){
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(EnterPinHandler handler){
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
        for (EnterPinHandler handler: mHandlers) handler.handleEnterPin();
    }
}
