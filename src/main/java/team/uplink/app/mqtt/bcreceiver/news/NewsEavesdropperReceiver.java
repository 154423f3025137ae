package team.uplink.app.mqtt.bcreceiver.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.news.NewsEavesdropperHandler;

/**
 * Receiver for all news eavesdropper MQTT broadcasts. Receives broadcasts with extra data containing the id of the news and the eavesdropped count.
 * It gives the extra elements back to individual news handlers, if they are registered in this receiver.
 * This is done by implementing an observer pattern. News handlers that are subscribed to the event will get informed.
 */

public class NewsEavesdropperReceiver extends LocalBroadcastReceiver
{
    private List<NewsEavesdropperHandler> mNewsReadHandlers = new ArrayList<>();

    // region register

    public void registerHandler(NewsEavesdropperHandler handler)
    {
        if (!mNewsReadHandlers.contains(handler))
        {
            mNewsReadHandlers.add(handler);
        }
    }

    public void unregisterHandler(NewsEavesdropperHandler handler)
    {
        mNewsReadHandlers.remove(handler);
    }

    public void clearHandlers()
    {
        mNewsReadHandlers.clear();
    }

    public boolean hasHandlers()
    {
        return mNewsReadHandlers.size() > 0;
    }

    // endregion

    // region handle broadcast

    @Override
    public void onReceive(Context context, Intent intent)
    {
        consumeBroadcast();
        Bundle extras = intent.getExtras();

        // extra elements without modifications
        String id = extras.getString("NEWS_EAVESDROPPER_ID");
        int eavesdropped = extras.getInt("NEWS_EAVESDROPPER_COUNT");

        if (id != null)
        {
            for (NewsEavesdropperHandler handler : mNewsReadHandlers)
            {
                handler.handleNewsEavesdropper(id, eavesdropped);
            }
        }
    }

    // endregion
}
