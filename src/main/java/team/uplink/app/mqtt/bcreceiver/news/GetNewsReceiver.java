package team.uplink.app.mqtt.bcreceiver.news;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.news.GetNewsHandler;

/**
 * Receiver for all get news MQTT broadcasts.
 * It informs individual get news handlers, if they are registered in this receiver.
 * This is done by implementing an observer pattern. News handlers that are subscribed to the event will get informed.
 */

public class GetNewsReceiver extends LocalBroadcastReceiver
{
    private List<GetNewsHandler> mHandlers = new ArrayList<>();

    // region register

    public void registerHandler(GetNewsHandler handler)
    {
        if (!mHandlers.contains(handler))
        {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(GetNewsHandler handler)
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

        for (GetNewsHandler handler : mHandlers)
        {
            handler.handleGetNews();
        }
    }

    // endregion
}
