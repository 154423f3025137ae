/*
 * Passes a chat topic and a chat count from an allocator broadcast to every registered handler.
 * Unlike most receivers here, it checks both the extras bundle and the topic for null before
 * dispatching. Handlers are called in the order they were added.
 */
package team.uplink.app.mqtt.bcreceiver.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.chat.ChatAllocatorHandler;

/**
 * Receives chat allocator broadcasts.
 */
public class ChatAllocatorReceiver extends LocalBroadcastReceiver {
    /**
     * Held only in memory; an equal handler is never stored twice.
     */
    private List<ChatAllocatorHandler> mChatAllocatorHandlers = new ArrayList<>();

    public void registerHandler(ChatAllocatorHandler handler) {
        if(!mChatAllocatorHandlers.contains(handler)) {
            mChatAllocatorHandlers.add(handler);
        }
    }

    /**
     * A handler that was never registered is ignored.
     */
    public void unregisterHandler(ChatAllocatorHandler handler) {
        mChatAllocatorHandlers.remove(handler);
    }

    public void clearHandlers() {
        mChatAllocatorHandlers.clear();
    }

    public boolean hasHandlers() {
        return (mChatAllocatorHandlers.size() > 0);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        Bundle extras = intent.getExtras();
        // getExtras returns null for an intent without extras, and in that case nothing is
        // dispatched.
        if (extras != null) {
            String topic = extras.getString("CHAT_ALLOCATOR_TOPIC");
            // getInt returns 0 when the key is absent, so a missing count reaches handlers as 0
            // instead of stopping dispatch.
            int numChat = extras.getInt("CHAT_ALLOCATOR_SIZE");
            // A missing topic drops the message, while a missing count does not.
            if (topic != null) {
                // Handlers must not change this list during the callback, or the loop throws
                // ConcurrentModificationException.
                for (ChatAllocatorHandler handler : mChatAllocatorHandlers) {
                    handler.handleChatAllocatorMessage(topic, numChat);
                }
            }
        }
    }
}
