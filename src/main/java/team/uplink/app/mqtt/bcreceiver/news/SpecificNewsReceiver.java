/*
 * Decodes a JSON list of News from a broadcast and delivers it to registered SpecificNewsHandler
 * listeners. onReceive reads the SPECIFIC_NEWS_JSON extra, parses it with a Gson built without
 * custom adapters, and passes the list to each handler in registration order.
 */
package team.uplink.app.mqtt.bcreceiver.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.objects.News;
import team.uplink.app.mqtt.handler.news.SpecificNewsHandler;

public class SpecificNewsReceiver extends LocalBroadcastReceiver {

    private List<SpecificNewsHandler> mHandlers = new ArrayList<>();

    public SpecificNewsReceiver(){

    }


    public void registerHandler(SpecificNewsHandler handler){
        if(!mHandlers.contains(handler)){
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(SpecificNewsHandler handler){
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
        String specificNewsJson = extras.getString("SPECIFIC_NEWS_JSON");
        Gson gson = new GsonBuilder().create();
        // The anonymous TypeToken subclass keeps the generic List<News> type, which Gson needs to
        // build News elements rather than generic maps.
        Type type = new TypeToken<List<News>>(){}.getType();
        // Gson returns null for a null JSON string, and that null is passed to every handler as
        // is.
        List<News> specificNewsList = gson.fromJson(specificNewsJson, type);

        for(SpecificNewsHandler handler : mHandlers){
            handler.handleSpecificNews(specificNewsList);
        }

    }


}
