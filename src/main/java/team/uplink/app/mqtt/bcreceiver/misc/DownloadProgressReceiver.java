/*
 * Relays file download progress broadcasts to the registered handlers. onReceive reads the message
 * type, topic, id and progress from the intent extras and hands them unchanged to every handler,
 * all in one list that the register methods also change.
 */
package team.uplink.app.mqtt.bcreceiver.misc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.misc.DownloadProgressHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;

/**
 * Receives download progress updates.
 */
public class DownloadProgressReceiver extends LocalBroadcastReceiver
{
    private List<DownloadProgressHandler> mHandler = new ArrayList<>();

    // region register

    public void registerHandler(DownloadProgressHandler handler)
    {
        // The contains check, which uses equals, keeps each handler in the list at most once, so
        // registering again does not deliver each update twice.
        if (!mHandler.contains(handler))
        {
            mHandler.add(handler);
        }
    }

    public void unregisterHandler(DownloadProgressHandler handler)
    {
        mHandler.remove(handler);
    }

    public void clearHandlers()
    {
        mHandler.clear();
    }

    public boolean hasHandlers()
    {
        return mHandler.size() > 0;
    }

    // endregion

    // region handle broadcast

    @Override
    public void onReceive(Context context, Intent intent)
    {
        consumeBroadcast();
        Bundle extras = intent.getExtras();

        // extra elements without modifications
        MessageType type = MessageType.fromInteger(extras.getInt("FILE_DOWNLOAD_PROGRESS_TYPE"));
        String topic = extras.getString("FILE_DOWNLOAD_PROGRESS_TOPIC");
        String id = extras.getString("FILE_DOWNLOAD_PROGRESS_ID");
        // Bundle.getInt returns 0 when the key is absent, so a missing progress value reaches
        // handlers as 0.
        int progress = extras.getInt("FILE_DOWNLOAD_PROGRESS_PROGRESS");

        // Handlers are called one after another in registration order; with none registered the
        // update is simply dropped.
        for (DownloadProgressHandler handler : mHandler)
        {
            handler.handleDownloadProgress(type, topic, id, progress);
        }
    }

    // endregion
}
