/*
 * Tells registered AlreadyVotedHandler listeners which option or options a user already chose on
 * an opinion topic. onReceive looks up the opinion stored under the broadcast topic through
 * DbManager, and its isMultipleChoice flag decides whether the OPINION_ALREADY_VOTED_OPTION extra
 * is read as an integer list or as a single int. Nothing is dispatched when the extras, the stored
 * opinion or the topic is missing.
 */
package team.uplink.app.mqtt.bcreceiver.opinion;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.BaseOpinion;
import team.uplink.app.mqtt.handler.opinion.AlreadyVotedHandler;

public class AlreadyVotedReceiver extends LocalBroadcastReceiver {

    private List<AlreadyVotedHandler> mAlreadyVotedHandlers = new ArrayList<>();

    public AlreadyVotedReceiver(){

    }

    public void registerHandler(AlreadyVotedHandler handler){
        if(!mAlreadyVotedHandlers.contains(handler)){
            mAlreadyVotedHandlers.add(handler);
        }
    }

    public void unregisterHandler(AlreadyVotedHandler handler){
        mAlreadyVotedHandlers.remove(handler);
    }

    public void clearHandlers(){
        mAlreadyVotedHandlers.clear();
    }

    public boolean hasHandlers(){
        return mAlreadyVotedHandlers.size() > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        consumeBroadcast();

        Bundle extras = intent.getExtras();
        if(extras != null) {
            String topic = extras.getString("OPINION_ALREADY_VOTED_TOPIC");
            BaseOpinion baseOpinion = DbManager.getInstance().getOpinionWithTopic(topic);
            if(baseOpinion != null) {
                // Only one of ids and id gets a real value; the other keeps this placeholder, and
                // the overload chosen below matches the one that was set.
                ArrayList<Integer> ids = null;
                int id = -1;
                if (baseOpinion.isMultipleChoice()) {
                    ids = extras.getIntegerArrayList("OPINION_ALREADY_VOTED_OPTION");
                } else {
                    // -1 is returned when the key is absent.
                    id = extras.getInt("OPINION_ALREADY_VOTED_OPTION", -1);
                }

                if (topic != null) {

                    for (AlreadyVotedHandler handler : mAlreadyVotedHandlers) {
                        // The same flag picks the handleAlreadyVoted overload, so a
                        // multiple-choice opinion with topic t and ids [2, 4] gives
                        // handleAlreadyVoted(t, [2, 4]).
                        if(baseOpinion.isMultipleChoice()) {
                            handler.handleAlreadyVoted(topic, ids);
                        }
                        else {
                            handler.handleAlreadyVoted(topic, id);
                        }
                    }
                }
            }
        }
    }

}
