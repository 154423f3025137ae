package team.uplink.app.mqtt.bcreceiver.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.objects.News;
import team.uplink.app.mqtt.handler.news.NewsQueryHandler;
import team.uplink.app.mqtt.helper.gson.MediaDownloadStatusDeserializer;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;

/**
 * Receiver for all news query MQTT broadcasts. Receives broadcasts with extra data containing the queried news as JSON,
 * parses them and gives the news list back to individual news query handlers, if they are registered in this receiver.
 * This is done by implementing an observer pattern. Each news query handler that is subscribed to the event will get informed.
 */

public class NewsQueryReceiver extends LocalBroadcastReceiver
{
    private List<NewsQueryHandler> mHandlers = new ArrayList<>();

    // region register

    public void registerHandler(NewsQueryHandler handler)
    {
        if (!mHandlers.contains(handler))
        {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(NewsQueryHandler handler)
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

        String json = extras.getString("QUERY_NEWS_JSON");

        // gson with a custom deserializer for the media download status
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(MediaDownloadStatus.class, new MediaDownloadStatusDeserializer());
        Gson gson = gsonBuilder.create();

        List<News> news = gson.fromJson(json, new TypeToken<List<News>>() {}.getType());

        if (news != null)
        {
            for (NewsQueryHandler handler : mHandlers)
            {
                handler.handleNewsQuery(news);
            }
        }
    }

    // endregion
}
