package team.uplink.app.mqtt.bcreceiver.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.mqtt.handler.group.GroupUpdatedHandler;

/**
 * Receiver for all group updated MQTT broadcasts. Receives broadcasts with extra data containing the topic of the group updated and forwards an object back,
 * because the group objects are stored in the db. It gives the group back to individual group updated handlers, if they are registered in this receiver.
 * This is done by implementing an observer pattern. Group updated handlers that are subscribed to the event will get informed.
 */

public class GroupUpdatedReceiver extends LocalBroadcastReceiver
{
    private List<GroupUpdatedHandler> mGroupUpdatedHandlers = new ArrayList<>();

    // region register

    public void registerHandler(GroupUpdatedHandler handler)
    {
        if (!mGroupUpdatedHandlers.contains(handler))
        {
            mGroupUpdatedHandlers.add(handler);
        }
    }

    public void unregisterHandler(GroupUpdatedHandler handler)
    {
        mGroupUpdatedHandlers.remove(handler);
    }

    public void clearHandlers()
    {
        mGroupUpdatedHandlers.clear();
    }

    public boolean hasHandlers()
    {
        return mGroupUpdatedHandlers.size() > 0;
    }

    // endregion

    // region handle broadcast

    @Override
    public void onReceive(Context context, Intent intent)
    {
        consumeBroadcast();
        Bundle extras = intent.getExtras();

        // load the updated group from the db
        String topic = extras.getString("GROUP_UPDATE_TOPIC");
        Group group = DbManager.getInstance().getGroup(topic);

        for (GroupUpdatedHandler handler : mGroupUpdatedHandlers)
        {
            handler.handleGroupUpdated(group);
        }
    }

    // endregion
}
