package team.uplink.app.mqtt.bcreceiver.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.group.GroupDeletedHandler;

/**
 * Receiver for all group deleted MQTT broadcasts. Receives broadcasts with extra data containing the topic and title of the deleted group.
 * It gives the group deletion information back to individual group deleted handlers, if they are registered in this receiver.
 * This is done by implementing an observer pattern. Group deleted handlers that are subscribed to the event will get informed.
 */

public class GroupDeletedReceiver extends LocalBroadcastReceiver
{
    private List<GroupDeletedHandler> mGroupDeletedHandlers = new ArrayList<>();

    // region register

    public void registerHandler(GroupDeletedHandler handler)
    {
        if (!mGroupDeletedHandlers.contains(handler))
        {
            mGroupDeletedHandlers.add(handler);
        }
    }

    public void unregisterHandler(GroupDeletedHandler handler)
    {
        mGroupDeletedHandlers.remove(handler);
    }

    public void clearHandlers()
    {
        mGroupDeletedHandlers.clear();
    }

    public boolean hasHandlers()
    {
        return mGroupDeletedHandlers.size() > 0;
    }

    // endregion

    // region handle broadcast

    @Override
    public void onReceive(Context context, Intent intent)
    {
        consumeBroadcast();
        Bundle extras = intent.getExtras();

        // extra elements to publish
        String topic = extras.getString("GROUP_DELETE_TOPIC");
        String title = extras.getString("GROUP_DELETE_TITLE");

        for (GroupDeletedHandler handler : mGroupDeletedHandlers)
        {
            handler.handleGroupDeleted(topic, title);
        }
    }

    // endregion
}
