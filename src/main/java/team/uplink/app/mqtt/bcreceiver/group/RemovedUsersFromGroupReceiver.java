package team.uplink.app.mqtt.bcreceiver.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.User;
import team.uplink.app.mqtt.handler.group.RemovedUsersFromGroupHandler;
import team.uplink.app.mqtt.objects.messages.communication.AdminCommMessage;

/**
 * Receiver for all group removed users MQTT broadcasts. Receives broadcasts with extra data containing the topic of the group,
 * whether the own user was removed, the list of removed users and the id of the related admin message. It forwards the objects back,
 * because the objects are stored in the db. It gives them back to individual handlers, if they are registered in this receiver.
 * This is done by implementing an observer pattern. Handlers that are subscribed to the event will get informed.
 */

public class RemovedUsersFromGroupReceiver extends LocalBroadcastReceiver
{
    private List<RemovedUsersFromGroupHandler> mHandlers = new ArrayList<>();

    // region register

    public void registerHandler(RemovedUsersFromGroupHandler handler)
    {
        if (!mHandlers.contains(handler))
        {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(RemovedUsersFromGroupHandler handler)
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

        // extra elements without modifications
        String topic = extras.getString("GROUP_REMOVED_USER_TOPIC");
        boolean isSelf = extras.getBoolean("GROUP_REMOVED_USER_SELF");
        List<User> users = DbManager.getInstance().getUsers(extras.getStringArrayList("GROUP_REMOVED_USER_USERS"));

        // extra elements with modifications
        AdminCommMessage msg = (AdminCommMessage) DbChatsManager.getMessage(extras.getString("GROUP_REMOVED_USER_MSG_ID"));

        if (msg != null)
        {
            for (RemovedUsersFromGroupHandler handler : mHandlers)
            {
                handler.handleRemovedUsersFromGroup(topic, isSelf, users, msg);
            }
        }
    }

    // endregion
}
