package team.uplink.app.mqtt.bcreceiver.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.news.NewsMediaDownloadedHandler;

/**
 * Receiver for all news media downloaded MQTT broadcasts. Receives broadcasts with extra data containing the topic of the news whose media was downloaded.
 * It gives the topic back to individual news media downloaded handlers, if they are registered in this receiver.
 * This is done by implementing an observer pattern. News media downloaded handlers that are subscribed to the event will get informed.
 */

public class NewsMediaDownloadedReceiver extends LocalBroadcastReceiver
{
    private List<NewsMediaDownloadedHandler> mHandlers = new ArrayList<>();

    // region register

    public void registerHandler(NewsMediaDownloadedHandler handler)
    {
        if (!mHandlers.contains(handler))
        {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(NewsMediaDownloadedHandler handler)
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
        consumeBroadcast();
        Bundle extras = intent.getExtras();

        // extra elements without modifications
        String topic = extras.getString("NEWS_MEDIA_DOWNLOADED_TOPIC");

        for (NewsMediaDownloadedHandler handler : mHandlers)
        {
            handler.handleNewsMediaDownloaded(topic);
        }
    }

    // endregion
}
