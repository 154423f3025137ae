/*
 * Notifies every registered handler that a message was deleted, passing the message id and its
 * chat topic exactly as read from the intent. No lookup or null check is done, so a missing extra
 * arrives as null. Handlers are called in the order they were added.
 */
package team.uplink.app.mqtt.bcreceiver.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.chat.MessageDeletedHandler;

/**
 * Receives notifications of deleted messages.
 */
public class MessageDeletedReceiver extends LocalBroadcastReceiver {
    /**
     * Held in memory only; registerHandler keeps equal handlers out.
     */
    private List<MessageDeletedHandler> mMessageDeletedHandlers = new ArrayList<>();

    public void registerHandler(MessageDeletedHandler handler) {
        if(!mMessageDeletedHandlers.contains(handler)) {
            mMessageDeletedHandlers.add(handler);
        }
    }

    /**
     * Removes the first equal entry, or does nothing if none matches.
     */
    public void unregisterHandler(MessageDeletedHandler handler) {
        mMessageDeletedHandlers.remove(handler);
    }

    public void clearHandlers() {
        mMessageDeletedHandlers.clear();
    }

    public boolean hasHandlers() {
        return (mMessageDeletedHandlers.size() > 0);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        Bundle extras         = intent.getExtras();
        // The id is read as a String, while MessageForwardedReceiver reads its id with getLong.
        String id          = extras.getString("MESSAGE_DELETED_ID");
        String topic          = extras.getString("MESSAGE_DELETED_TOPIC");
        // Handlers get the id first and then the topic; changing the handler list inside the
        // callback throws ConcurrentModificationException.
        for (MessageDeletedHandler handler : mMessageDeletedHandlers) {
            handler.handleMessageDeleted(id, topic);
        }
    }
}
