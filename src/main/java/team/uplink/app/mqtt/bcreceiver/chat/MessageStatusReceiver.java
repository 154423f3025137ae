/*
 * Delivers a message status change to every registered handler. The change is made of the chat
 * topic, the sender id, the message id and a flag for showing media, all read from the intent. The
 * three string values are passed on without null checks, and the flag defaults to false. Handlers
 * are called in the order they were added.
 */
package team.uplink.app.mqtt.bcreceiver.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.chat.MessageStatusHandler;

/**
 * Receives status changes of messages.
 */
public class MessageStatusReceiver extends LocalBroadcastReceiver {

    /**
     * Deduplicated by equals; the ArrayList order sets the dispatch order.
     */
    private List<MessageStatusHandler> messageHandlers = new ArrayList<>();

    public void registerHandler(MessageStatusHandler handler) {
        if(!messageHandlers.contains(handler)) {
            messageHandlers.add(handler);
        }
    }

    /**
     * An unknown handler is ignored.
     */
    public void unregisterHandler(MessageStatusHandler handler) {
        messageHandlers.remove(handler);
    }

    public void clearHandlers() {
        messageHandlers.clear();
    }

    public boolean hasHandlers() {
        return (messageHandlers.size() > 0);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        Bundle extras         = intent.getExtras();
        // Each getString yields null for a missing key, and that null goes to the handlers
        // unchecked.
        String topic          = extras.getString("MSG_STATUS_TOPIC");
        String senderId       = extras.getString("MSG_STATUS_SENDER_ID");
        String id             = extras.getString("MSG_STATUS_ID");
        // Defaults to false, so an intent without the flag is treated as one that does not show
        // media.
        boolean displayMedia  = extras.getBoolean("MSG_STATUS_SHOW_MEDIA", false);

        // Argument order is topic, sender id, message id, flag; changing the list inside the
        // callback throws ConcurrentModificationException.
        for (MessageStatusHandler handler : messageHandlers) {
            handler.handleMessageStatusChange(topic, senderId, id, displayMedia);
        }
    }
}
