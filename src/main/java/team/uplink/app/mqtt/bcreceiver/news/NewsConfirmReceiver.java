package team.uplink.app.mqtt.bcreceiver.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.news.NewsConfirmHandler;

/**
 *  Receiver for all news confirm MQTT broadcasts. Receives broadcasts with extra data containing the topic of the news and whether it was confirmed.
 */

public class NewsConfirmReceiver extends LocalBroadcastReceiver
{
    private List<NewsConfirmHandler> mNewsConfirmHandlers = new ArrayList<>();

    // region register
    public void registerHandler(NewsConfirmHandler handler)
    {
        if (!mNewsConfirmHandlers.contains(handler))
        {
            mNewsConfirmHandlers.add(handler);
        }
    }

    public void unregisterHandler(NewsConfirmHandler handler)
    {
        mNewsConfirmHandlers.remove(handler);
    }

    public void clearHandlers()
    {
        mNewsConfirmHandlers.clear();
    }

    public boolean hasHandlers()
    {
        return mNewsConfirmHandlers.size() > 0;
    }

    // endregion

    // region handle broadcast

    @Override
    public void onReceive(Context context, Intent intent)
    {
        consumeBroadcast();
        Bundle extras = intent.getExtras();

        // extra elements without modifications
        String topic = extras.getString("NEWS_CONFIRM_TOPIC");
        boolean confirmed = extras.getBoolean("NEWS_CONFIRM_CONFIRMED");

        if (topic != null)
        {
            for (NewsConfirmHandler handler : mNewsConfirmHandlers)
            {
                handler.handleNewsConfirm(topic, confirmed);
            }
        }
    }

    // endregion
}
