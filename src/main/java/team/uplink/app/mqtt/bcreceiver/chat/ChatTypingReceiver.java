/*
 * Forwards a typing notification, made of a chat topic and the id of the typing user, to every
 * registered handler. Neither value is checked, so a missing extra reaches the handlers as null.
 * Handlers are called in the order they were added.
 */
package team.uplink.app.mqtt.bcreceiver.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.chat.ChatTypingHandler;

/**
 * Receives typing notifications for a chat.
 */
public class ChatTypingReceiver extends LocalBroadcastReceiver {

    private List<ChatTypingHandler> mTypingHandlers = new ArrayList<>();

    /**
     * An equal handler already in the list is ignored, so each handler hears a typing event at
     * most once.
     */
    public void registerHandler(ChatTypingHandler handler) {
        if (!mTypingHandlers.contains(handler)) {
            mTypingHandlers.add(handler);
        }
    }

    /**
     * Removes the first equal entry; an unknown handler changes nothing.
     */
    public void unregisterHandler(ChatTypingHandler handler) {
        mTypingHandlers.remove(handler);
    }

    public void clearHandlers() {
        mTypingHandlers.clear();
    }

    public boolean hasHandlers() {
        return (mTypingHandlers.size() > 0);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        Bundle extras         = intent.getExtras();
        // Both values come from getString, which gives null for a missing key.
        String topic          = extras.getString("CHAT_TYPING_TOPIC");
        String userId         = extras.getString("CHAT_TYPING_USER_ID");

        // Registering or unregistering from within handleTyping would make this loop throw
        // ConcurrentModificationException.
        for (ChatTypingHandler handler : mTypingHandlers) {
            handler.handleTyping(topic, userId);
        }
    }
}
