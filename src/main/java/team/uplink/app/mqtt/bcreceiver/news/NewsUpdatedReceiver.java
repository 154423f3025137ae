/*
 * Turns a news-updated broadcast into a News object and hands it to each registered
 * NewsUpdatedHandler. onReceive reads the topic from the extras, loads the matching News through
 * DbNewsManager, and passes the lookup result to every handler in registration order, as returned.
 */
package team.uplink.app.mqtt.bcreceiver.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.manager.db.DbNewsManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.mqtt.handler.news.NewsUpdatedHandler;

public class NewsUpdatedReceiver extends LocalBroadcastReceiver {

    private List<NewsUpdatedHandler> mNewsUpdatedHandlers = new ArrayList<>();

    public NewsUpdatedReceiver(){

    }


    /**
     * Skips a handler already in the list by equals, so registering twice still yields one call
     * per broadcast.
     */
    public void registerHandler(NewsUpdatedHandler handler){
        if(!mNewsUpdatedHandlers.contains(handler)){
            mNewsUpdatedHandlers.add(handler);
        }
    }


    public void unregisterHandler(NewsUpdatedHandler handler){
        mNewsUpdatedHandlers.remove(handler);
    }


    public void clearHandlers(){
        mNewsUpdatedHandlers.clear();
    }


    public boolean hasHandlers(){
        return mNewsUpdatedHandlers.size() > 0;
    }


    @Override
    public void onReceive(Context context, Intent intent) {

        consumeBroadcast();

        Bundle extras = intent.getExtras();
        String topic = extras.getString("NEWS_UPDATED_TOPIC");
        // Handlers get the stored News rather than data from the broadcast; only the topic travels
        // in the intent.
        News news = DbNewsManager.getNewsWithTopic(topic);

        for(NewsUpdatedHandler handler : mNewsUpdatedHandlers){
            handler.handleNewsUpdated(news);
        }

    }


}
