/*
 * Relays a count for an opinion topic from a broadcast to registered OpinionEavesdropperHandler
 * listeners. onReceive reads the topic and an int count from the extras and, when the topic is
 * present, calls handleOpinionEavesdropper on each handler in registration order.
 */
package team.uplink.app.mqtt.bcreceiver.opinion;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.opinion.OpinionEavesdropperHandler;

public class OpinionEavesdropperReceiver extends LocalBroadcastReceiver {

    /**
     * Handler list shared by registerHandler, unregisterHandler, clearHandlers and the dispatch
     * loop; equal duplicates are kept out.
     */
    private List<OpinionEavesdropperHandler> mNewsReadHandlers = new ArrayList<>();

    public OpinionEavesdropperReceiver(){

    }

    public void registerHandler(OpinionEavesdropperHandler handler){
        if(!mNewsReadHandlers.contains(handler)){
            mNewsReadHandlers.add(handler);
        }
    }

    public void unregisterHandler(OpinionEavesdropperHandler handler){
        mNewsReadHandlers.remove(handler);
    }

    public void clearHandlers(){
        mNewsReadHandlers.clear();
    }

    public boolean hasHandlers(){
        return mNewsReadHandlers.size() > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        Bundle extras = intent.getExtras();
        String topic = extras.getString("OPINION_EAVESDROPPER_TOPIC");
        // The count is 0 when OPINION_EAVESDROPPER_COUNT is absent, as Bundle.getInt defaults to
        // 0.
        int count = extras.getInt("OPINION_EAVESDROPPER_COUNT");
        if(topic != null){
            for(OpinionEavesdropperHandler handler : mNewsReadHandlers){
                handler.handleOpinionEavesdropper(topic, count);
            }
        }
    }

}
