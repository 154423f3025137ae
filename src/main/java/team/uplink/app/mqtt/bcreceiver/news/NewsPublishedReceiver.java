package team.uplink.app.mqtt.bcreceiver.news;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.manager.db.DbNewsManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.mqtt.handler.news.NewsPublishedHandler;

/**
 * Receiver for all news published MQTT broadcasts. Receives broadcasts with extra data containing the topic of the published news.
 * If there is a news in the database for this topic, it gives the news object back to individual news published handlers,
 * if they are registered in this receiver.
 * This is done by implementing an observer pattern. News published handlers that are subscribed to the event will get informed.
 */

public class NewsPublishedReceiver extends BroadcastReceiver
{
    private List<NewsPublishedHandler> mHandlers = new ArrayList<>();

    // region register

    public void registerHandler(NewsPublishedHandler handler)
    {
        if (!mHandlers.contains(handler))
        {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(NewsPublishedHandler handler)
    {
        mHandlers.remove(handler);
    }

    public void clearHandlers()
    {
        mHandlers.clear();
    }

    public boolean hasHandlers()
    {
        return mHandlers.size() > 0;
    }

    // endregion

    // region handle broadcast

    @Override
    public void onReceive(Context context, Intent intent)
    {
        abortBroadcast();
        Bundle extras = intent.getExtras();

        // extra elements without modifications
        News news = DbNewsManager.getNewsWithTopic(extras.getString("NEWS_PUBLISHED_TOPIC"));

        if (news != null)
        {
            for (NewsPublishedHandler handler : mHandlers)
            {
                handler.handleNewsPublished(news);
            }
        }
    }

    // endregion
}
