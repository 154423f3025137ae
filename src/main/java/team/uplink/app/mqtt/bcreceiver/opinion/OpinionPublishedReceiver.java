/*
 * Delivers a published opinion, loaded from the local database, to registered
 * OpinionPublishedHandler listeners. It extends the platform BroadcastReceiver directly, and
 * onReceive calls abortBroadcast before reading the OPINION_PUBLISHED_ID extra and looking the
 * opinion up by that value.
 */
package team.uplink.app.mqtt.bcreceiver.opinion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.BaseOpinion;
import team.uplink.app.mqtt.handler.opinion.OpinionPublishedHandler;

public class OpinionPublishedReceiver extends BroadcastReceiver {

    private List<OpinionPublishedHandler> mOpinionPublishedHandlers = new ArrayList<>();

    public OpinionPublishedReceiver(){

    }

    public void registerHandler(OpinionPublishedHandler handler){
        if(!mOpinionPublishedHandlers.contains(handler)){
            mOpinionPublishedHandlers.add(handler);
        }
    }

    public void unregisterHandler(OpinionPublishedHandler handler){
        mOpinionPublishedHandlers.remove(handler);
    }

    public void clearHandlers(){
        mOpinionPublishedHandlers.clear();
    }

    public boolean hasHandlers(){
        return mOpinionPublishedHandlers.size() > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // abortBroadcast sets the abort flag of an ordered broadcast, so receivers of lower
        // priority do not get it.
        abortBroadcast();
        Bundle extras = intent.getExtras();
        String id = extras.getString("OPINION_PUBLISHED_ID");
        // The ID extra is used as the topic key for the lookup; no handler runs when nothing is
        // stored under it.
        BaseOpinion baseOpinion = DbManager.getInstance().getOpinionWithTopic(id);
        if(baseOpinion != null) {
            for (OpinionPublishedHandler handler : mOpinionPublishedHandlers) {
                handler.handleOpinionPublished(baseOpinion);
            }
        }

    }

}
