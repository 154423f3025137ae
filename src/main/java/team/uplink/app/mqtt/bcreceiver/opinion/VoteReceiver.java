/*
 * Routes a vote broadcast for an opinion topic to registered VotesHandler listeners, choosing per
 * broadcast between setVoted and handleVote. onReceive reads the topic, a poll-option JSON list
 * and an optional message id, checks DbManager for the opinion when an id is present, and decodes
 * the options with the opinion adapters. Nothing is dispatched if the options decode to null.
 */
package team.uplink.app.mqtt.bcreceiver.opinion;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.BaseOpinion;
import team.uplink.app.model.objects.PollOption;
import team.uplink.app.mqtt.handler.opinion.VotesHandler;
import team.uplink.app.mqtt.helper.gson.BaseOpinionAdapter;
import team.uplink.app.mqtt.helper.gson.BaseOpinionIfAdapter;
import team.uplink.app.mqtt.objects.BaseOpinionIf;

public class VoteReceiver extends LocalBroadcastReceiver {

    private List<VotesHandler> mOpinionsHandlers = new ArrayList<>();

    public VoteReceiver(){

    }

    public void registerHandler(VotesHandler handler){
        if(!mOpinionsHandlers.contains(handler)){
            mOpinionsHandlers.add(handler);
        }
    }

    public void unregisterHandler(VotesHandler handler){
        mOpinionsHandlers.remove(handler);
    }

    public void clearHandlers(){
        mOpinionsHandlers.clear();
    }

    public boolean hasHandlers(){
        return mOpinionsHandlers.size() > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        consumeBroadcast();

        Bundle extras = intent.getExtras();
        String topic = extras.getString("OPINION_VOTE_TOPIC");
        String json = extras.getString("OPINION_VOTE_JSON");
        // -1 is the default when the message id is absent, which makes every handler get
        // handleVote.
        long messageId = extras.getLong("OPINION_VOTE_MESSAGE_ID", -1);
        // Becomes true only when a message id and topic are present but no opinion is stored for
        // the topic.
        boolean setVote = false;
        if(messageId >= 0 && topic != null){
            //Check if the opinion exists.
            BaseOpinion opinion = DbManager.getInstance().getOpinionWithTopic(topic);
            if(opinion == null){
                setVote = true;
            }
        }
        List<PollOption> pollOptions = new GsonBuilder()
            .registerTypeAdapter(BaseOpinionIf.class, new BaseOpinionIfAdapter<BaseOpinion>())
            .registerTypeAdapter(BaseOpinion.class, new BaseOpinionAdapter<BaseOpinion>())
            .create().fromJson(json, new TypeToken<List<PollOption>>() { }.getType());
        if(pollOptions != null) {
            for (VotesHandler handler : mOpinionsHandlers) {
                // For example, id 7 with a stored opinion calls setVoted(topic); id 7 with none
                // stored, or no id at all, calls handleVote(topic, pollOptions). Even setVoted
                // waits for the options to parse.
                if(messageId >= 0 && !setVote) {
                    handler.setVoted(topic);
                }
                else {
                    handler.handleVote(topic, pollOptions);
                }
            }
        }

    }

}
