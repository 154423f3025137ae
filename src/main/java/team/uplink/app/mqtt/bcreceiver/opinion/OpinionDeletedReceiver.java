/*
 * Passes the topic of a deleted opinion from a broadcast to each registered OpinionDeletedHandler.
 * onReceive reads OPINION_DELETED_TOPIC and calls handleOpinionDeleted on every handler in
 * registration order.
 */
package team.uplink.app.mqtt.bcreceiver.opinion;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.opinion.OpinionDeletedHandler;

public class OpinionDeletedReceiver extends LocalBroadcastReceiver {

    private List<OpinionDeletedHandler> mOpinionDeletedHandlers = new ArrayList<>();

    public OpinionDeletedReceiver(){

    }

    /**
     * Registration ignores a handler already present by equals.
     */
    public void registerHandler(OpinionDeletedHandler handler){
        if(!mOpinionDeletedHandlers.contains(handler)){
            mOpinionDeletedHandlers.add(handler);
        }
    }

    public void unregisterHandler(OpinionDeletedHandler handler){
        // Removing a handler that was never registered leaves the list unchanged.
        mOpinionDeletedHandlers.remove(handler);
    }

    public void clearHandlers(){
        mOpinionDeletedHandlers.clear();
    }

    public boolean hasHandlers(){
        return mOpinionDeletedHandlers.size() > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        consumeBroadcast();

        Bundle extras = intent.getExtras();
        // The topic is not checked before dispatch, so handlers receive null when the extra is
        // absent.
        String topic = extras.getString("OPINION_DELETED_TOPIC");
        for(OpinionDeletedHandler handler : mOpinionDeletedHandlers){
            handler.handleOpinionDeleted(topic);
        }
    }

}
