/*
 * Relays a read count for a news topic from a broadcast to registered NewsReadHandler listeners.
 * Callers add handlers through registerHandler; onReceive takes the topic string and an int count
 * from the intent extras and passes both to every handler in registration order.
 */
package team.uplink.app.mqtt.bcreceiver.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.news.NewsReadHandler;

public class NewsReadReceiver extends LocalBroadcastReceiver {

    /**
     * Listeners in insertion order; registerHandler keeps equal duplicates out.
     */
    private List<NewsReadHandler> mNewsReadHandlers = new ArrayList<>();

    public NewsReadReceiver(){

    }

    public void registerHandler(NewsReadHandler handler){
        if(!mNewsReadHandlers.contains(handler)){
            mNewsReadHandlers.add(handler);
        }
    }

    public void unregisterHandler(NewsReadHandler handler){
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
        String topic = extras.getString("NEWS_READ_TOPIC");
        // Bundle.getInt gives 0 when the count key is absent.
        int count = extras.getInt("NEWS_READ_COUNT");
        // A broadcast without a topic reaches no handler.
        if(topic != null){
            for(NewsReadHandler handler : mNewsReadHandlers){
                handler.handleNewsRead(topic, count);
            }
        }
    }

}
