package team.uplink.app.mqtt.bcreceiver.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.mqtt.handler.group.GroupCreatedHandler;

/**
 * Receiver for all group created MQTT broadcasts. Receives broadcasts with extra data containing the topic of the group created and forwards an object back,
 * because the group objects are stored in the db. It gives the group back to individual group created handlers, if they are registered in this receiver.
 * This is done by implementing an observer pattern. Group created handlers that are subscribed to the event will get informed.
 */

public class GroupCreatedReceiver extends LocalBroadcastReceiver
{
    private List<GroupCreatedHandler> mGroupCreatedHandlers = new ArrayList<>();

    // region register

    public void registerHandler(GroupCreatedHandler handler)
    {
        if (!mGroupCreatedHandlers.contains(handler))
        {
            mGroupCreatedHandlers.add(handler);
        }
    }

    public void unregisterHandler(GroupCreatedHandler handler)
    {
        mGroupCreatedHandlers.remove(handler);
    }

    public void clearHandlers()
    {
        mGroupCreatedHandlers.clear();
    }

    public boolean hasHandlers()
    {
        return mGroupCreatedHandlers.size() > 0;
    }

    // endregion

    // region handle broadcast

    @Override
    public void onReceive(Context context, Intent intent)
    {
        consumeBroadcast();
        Bundle extras = intent.getExtras();

        // extra elements without modifications
        String topic = extras.getString("GROUP_CREATE_TOPIC");
        Group group = DbManager.getInstance().getGroup(topic);

        for (GroupCreatedHandler handler : mGroupCreatedHandlers)
        {
            handler.handleGroupCreated(group);
        }
    }

    // endregion
}
