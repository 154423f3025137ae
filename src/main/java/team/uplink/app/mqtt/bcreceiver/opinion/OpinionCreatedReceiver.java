/*
 * Forwards a created-topic broadcast to registered OpinionCreatedHandler listeners. onReceive
 * reads the topic under the GROUP_CREATE_TOPIC key and calls handleCreateOpinion on each handler
 * in registration order.
 */
package team.uplink.app.mqtt.bcreceiver.opinion;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.opinion.OpinionCreatedHandler;

public class OpinionCreatedReceiver extends LocalBroadcastReceiver {

    private List<OpinionCreatedHandler> mOpinionCreatedHandlers = new ArrayList<>();

    public OpinionCreatedReceiver(){

    }

    /**
     * contains compares by equals, so a second registration of the same handler is ignored and it
     * is still called once.
     */
    public void registerHandler(OpinionCreatedHandler handler){
        if(!mOpinionCreatedHandlers.contains(handler)){
            mOpinionCreatedHandlers.add(handler);
        }
    }

    public void unregisterHandler(OpinionCreatedHandler handler){
        mOpinionCreatedHandlers.remove(handler);
    }

    public void clearHandlers(){
        mOpinionCreatedHandlers.clear();
    }

    public boolean hasHandlers(){
        return mOpinionCreatedHandlers.size() > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        consumeBroadcast();

        Bundle extras = intent.getExtras();
        String topic = extras.getString("GROUP_CREATE_TOPIC");
        // A null or zero-length topic is dropped; for topic "a/b" every handler gets
        // handleCreateOpinion("a/b").
        if(topic != null && topic.length() > 0) {
            for (OpinionCreatedHandler handler : mOpinionCreatedHandlers) {
                handler.handleCreateOpinion(topic);
            }
        }
    }

}
