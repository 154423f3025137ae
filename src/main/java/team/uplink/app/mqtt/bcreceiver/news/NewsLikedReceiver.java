package team.uplink.app.mqtt.bcreceiver.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.news.NewsLikedHandler;

/**
 * Receiver for all news liked MQTT broadcasts. Receives broadcasts with extra data containing the topic of the news, the liked count
 * and whether the like came from the own user.
 * It gives the extra elements back to individual news liked handlers, if they are registered in this receiver.
 * This is done by implementing an observer pattern. News liked handlers that are subscribed to the event will get informed.
 */

public class NewsLikedReceiver extends LocalBroadcastReceiver
{
    private List<NewsLikedHandler> mNewsLikedHandlers = new ArrayList<>();

    // region register

    public void registerHandler(NewsLikedHandler handler)
    {
        if (!mNewsLikedHandlers.contains(handler))
        {
            mNewsLikedHandlers.add(handler);
        }
    }

    public void unregisterHandler(NewsLikedHandler handler)
    {
        mNewsLikedHandlers.remove(handler);
    }

    public void clearHandlers()
    {
        mNewsLikedHandlers.clear();
    }

    public boolean hasHandlers()
    {
        return mNewsLikedHandlers.size() > 0;
    }

    // endregion

    // region handle broadcast

    @Override
    public void onReceive(Context context, Intent intent)
    {
        consumeBroadcast();
        Bundle extras = intent.getExtras();

        // extra elements without modifications
        String topic = extras.getString("NEWS_LIKE_TOPIC");
        int likes = extras.getInt("NEWS_LIKE_COUNT");
        boolean like = extras.getBoolean("NEWS_LIKE_SELF", false);

        if (topic != null)
        {
            for (NewsLikedHandler handler : mNewsLikedHandlers)
            {
                handler.handleNewsLiked(topic, likes, like);
            }
        }
    }

    // endregion
}
