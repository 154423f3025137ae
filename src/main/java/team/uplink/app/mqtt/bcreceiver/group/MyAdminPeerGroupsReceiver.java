package team.uplink.app.mqtt.bcreceiver.group;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.mqtt.handler.group.MyAdminPeerGroupsHandler;

/**
 * Receiver for all my admin peer groups MQTT broadcasts. Receives broadcasts and loads the groups,
 * because the group objects are stored in the db. It gives the group list back to individual handlers, if they are registered in this receiver.
 * This is done by implementing an observer pattern. Handlers that are subscribed to the event will get informed.
 */

public class MyAdminPeerGroupsReceiver extends LocalBroadcastReceiver
{
    private List<MyAdminPeerGroupsHandler> mMyAdminPeerGroupsHandlers = new ArrayList<>();

    // region register

    public void registerHandler(MyAdminPeerGroupsHandler handler)
    {
        if (!mMyAdminPeerGroupsHandlers.contains(handler))
        {
            mMyAdminPeerGroupsHandlers.add(handler);
        }
    }

    public void unregisterHandler(MyAdminPeerGroupsHandler handler)
    {
        mMyAdminPeerGroupsHandlers.remove(handler);
    }

    public void clearHandlers()
    {
        mMyAdminPeerGroupsHandlers.clear();
    }

    public boolean hasHandlers()
    {
        return mMyAdminPeerGroupsHandlers.size() > 0;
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
            for (MyAdminPeerGroupsHandler handler : mMyAdminPeerGroupsHandlers)
            {
                handler.handleMyAdminPeerGroups(groups);
            }
        }
    }

    // endregion
}
