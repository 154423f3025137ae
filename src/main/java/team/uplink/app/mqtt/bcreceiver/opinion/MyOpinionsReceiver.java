/*
 * Parses a JSON list of opinions from a broadcast and passes it to registered MyOpinionsHandler
 * listeners. onReceive reads MY_OPINIONS_JSON, builds a Gson with two opinion adapters, decodes a
 * List<BaseOpinion> and calls each handler with it; a null result is dropped without any handler
 * call.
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
import team.uplink.app.model.objects.BaseOpinion;
import team.uplink.app.mqtt.handler.opinion.MyOpinionsHandler;
import team.uplink.app.mqtt.helper.gson.BaseOpinionAdapter;
import team.uplink.app.mqtt.helper.gson.BaseOpinionIfAdapter;
import team.uplink.app.mqtt.objects.BaseOpinionIf;

public class MyOpinionsReceiver extends LocalBroadcastReceiver {

    /**
     * Handlers in registration order; registerHandler keeps equal duplicates out, and
     * unregisterHandler removes at most one entry.
     */
    private List<MyOpinionsHandler> mOpinionsHandlers = new ArrayList<>();

    public MyOpinionsReceiver(){

    }

    public void registerHandler(MyOpinionsHandler handler){
        if(!mOpinionsHandlers.contains(handler)){
            mOpinionsHandlers.add(handler);
        }
    }

    public void unregisterHandler(MyOpinionsHandler handler){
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
        String json = extras.getString("MY_OPINIONS_JSON");
        // Both adapters are registered because BaseOpinion and BaseOpinionIf are adapted
        // separately; which concrete opinion type each element becomes is decided inside those
        // adapters, not here.
        List<BaseOpinion> opinions = new GsonBuilder()
            .registerTypeAdapter(BaseOpinionIf.class, new BaseOpinionIfAdapter<BaseOpinion>())
            .registerTypeAdapter(BaseOpinion.class, new BaseOpinionAdapter<BaseOpinion>())
            .create().fromJson(json, new TypeToken<List<BaseOpinion>>() { }.getType());
        if(opinions != null) {

            for (MyOpinionsHandler handler : mOpinionsHandlers) {
                handler.handleMyOpinions(opinions);
            }
        }

    }

}
