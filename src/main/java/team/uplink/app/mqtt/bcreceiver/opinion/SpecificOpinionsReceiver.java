/*
 * Decodes a JSON list of opinions from a broadcast and passes it to registered
 * SpecificOpinionsHandler listeners. Unlike the other opinion receivers it does not build its own
 * Gson but takes the instance from MyMessageManager, so the adapters in use are whatever that
 * instance carries.
 */
package team.uplink.app.mqtt.bcreceiver.opinion;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.manager.messages.MyMessageManager;
import team.uplink.app.model.objects.BaseOpinion;
import team.uplink.app.mqtt.handler.opinion.SpecificOpinionsHandler;

public class SpecificOpinionsReceiver extends LocalBroadcastReceiver {

    private List<SpecificOpinionsHandler> mHandlers = new ArrayList<>();

    public SpecificOpinionsReceiver(){

    }

    public void registerHandler(SpecificOpinionsHandler handler){
        if(!mHandlers.contains(handler)){
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(SpecificOpinionsHandler handler){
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
        Bundle extras = intent.getExtras();
        String specificOpinionsJson = extras.getString("SPECIFIC_OPINIONS_JSON");
        // The Gson is fetched on each broadcast rather than held in a field.
        Gson gson = MyMessageManager.getInstance().getGson();
        Type type = new TypeToken<List<BaseOpinion>>(){}.getType();
        // The parsed list goes to handlers as is; a null JSON string gives null, which each
        // handler then receives.
        List<BaseOpinion> opinions = gson.fromJson(specificOpinionsJson, type);
        for(SpecificOpinionsHandler handler : mHandlers){
            handler.handleSpecificOpinions(opinions);
        }

    }

}
