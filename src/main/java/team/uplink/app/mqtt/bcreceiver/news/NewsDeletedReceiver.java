package team.uplink.app.mqtt.bcreceiver.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.news.NewsDeletedHandler;

/**
 * Receiver for all news deleted MQTT broadcasts. Receives broadcasts with extra data containing the topic/id of the deleted news.
 * It gives the received topic back to individual news deleted handlers, if they are registered in this receiver.
 * This is done by implementing an observer pattern. News deleted handlers that are subscribed to the event will get informed.
 */

public class NewsDeletedReceiver extends LocalBroadcastReceiver
{
    private List<NewsDeletedHandler> mNewsDeletedHandlers = new ArrayList<>();

    // region register
    public void registerHandler(NewsDeletedHandler handler)
    {
        if (!mNewsDeletedHandlers.contains(handler))
        {
            mNewsDeletedHandlers.add(handler);
        }
    }

    public void unregisterHandler(NewsDeletedHandler handler)
    {
        mNewsDeletedHandlers.remove(handler);
    }

    public void clearHandlers()
    {
        mNewsDeletedHandlers.clear();
    }

    public boolean hasHandlers()
    {
        return mNewsDeletedHandlers.size() > 0;
    }

    // endregion

    // region handle broadcast

    @Override
    public void onReceive(Context context, Intent intent)
    {
        consumeBroadcast();
        Bundle extras = intent.getExtras();

        // extra elements without modifications
        String topic = extras.getString("NEWS_DELETED_TOPIC");

        for (NewsDeletedHandler handler : mNewsDeletedHandlers)
        {
            handler.handleNewsDeleted(topic);
        }
    }

    // endregion
}
