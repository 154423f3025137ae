/*
 * Resolves the recipients of a message broadcast and passes them, with the chat topic, to every
 * registered handler. The user ids read from the intent are turned into User objects through
 * DbManager before any handler is called, so each handler sees the same resolved list. The
 * receiver extends the platform BroadcastReceiver and aborts the broadcast first.
 */
package team.uplink.app.mqtt.bcreceiver.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.User;
import team.uplink.app.mqtt.handler.chat.MessageBroadcastHandler;

/**
 * Receives message broadcasts with their recipients.
 */
public class MessageBroadcastReceiver extends BroadcastReceiver {

    /**
     * An equal handler is never added twice; dispatch follows the insertion order.
     */
    private List<MessageBroadcastHandler> mHandlers = new ArrayList<>();

    public void registerHandler(MessageBroadcastHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(MessageBroadcastHandler handler) {
        mHandlers.remove(handler);
    }

    public void clearHandlers() {
        mHandlers.clear();
    }

    public boolean hasHandlers() {
        return (mHandlers.size() > 0);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // In an ordered broadcast this keeps lower-priority receivers from getting this intent.
        abortBroadcast();
        Bundle extras         = intent.getExtras();
        String topic          = extras.getString("MESSAGES_BROADCAST_TOPIC");
        // getStringArrayList returns null when the key is absent.
        ArrayList<String> userIds = extras.getStringArrayList("MESSAGES_BROADCAST_USERS");
        // The lookup runs once per broadcast, not once per handler, and every handler is given the
        // same list instance.
        List<User> users          = DbManager.getInstance().getUsers(userIds);

        // Handlers must not change this receiver's list during the callback, or the loop throws
        // ConcurrentModificationException.
        for (MessageBroadcastHandler handler : mHandlers) {
            handler.handleMessageBroadcast(topic, users);
        }
    }
}
