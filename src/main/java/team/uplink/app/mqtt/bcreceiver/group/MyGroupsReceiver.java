package team.uplink.app.mqtt.bcreceiver.group;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.mqtt.handler.group.MyGroupsHandler;

/**
 * Receiver for all my groups MQTT broadcasts. Receives broadcasts and loads the groups,
 * because the group objects are stored in the db. It gives the group list back to individual handlers, if they are registered in this receiver.
 * This is done by implementing an observer pattern. Handlers that are subscribed to the event will get informed.
 */

public class MyGroupsReceiver extends LocalBroadcastReceiver
{
    private List<MyGroupsHandler> mMyGroupsHandlers = new ArrayList<>();

    // region register

    public void registerHandler(MyGroupsHandler handler)
    {
        if (!mMyGroupsHandlers.contains(handler))
        {
            mMyGroupsHandlers.add(handler);
        }
    }

    public void unregisterHandler(MyGroupsHandler handler)
    {
        mMyGroupsHandlers.remove(handler);
    }

    public void clearHandlers()
    {
        mMyGroupsHandlers.clear();
    }

    public boolean hasHandlers()
    {
        return mMyGroupsHandlers.size() > 0;
    }

    // endregion

    // region handle broadcast

    @Override
    public void onReceive(Context context, Intent intent)
    {
        consumeBroadcast();
        List<Group> groups = DbManager.getInstance().getGroups();

        if (groups != null)
        {
            for (MyGroupsHandler handler : mMyGroupsHandlers)
            {
                handler.handleMyGroups(groups);
            }
        }
    }

    // endregion
}
