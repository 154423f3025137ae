/*
 * Decodes a single requested CommMessage from JSON in an intent and hands it to every registered
 * handler. Gson is set up with a type adapter for CommMessage, so decoding goes through that
 * adapter rather than plain field mapping. The receiver extends the platform BroadcastReceiver and
 * aborts the broadcast before decoding.
 */
package team.uplink.app.mqtt.bcreceiver.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.mqtt.handler.chat.GetMessageHandler;
import team.uplink.app.mqtt.helper.gson.GsonInterfaceAdapter;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;

/**
 * Receives a requested {@link CommMessage}.
 */
public class GetMessageReceiver extends BroadcastReceiver {
    /**
     * Deduplicated by equals; handlers run in the order they were added.
     */
    private List<GetMessageHandler> mHandlers = new ArrayList<>();

    public void registerHandler(GetMessageHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(GetMessageHandler handler) {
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
        // In an ordered broadcast this stops lower-priority receivers from also handling the same
        // response.
        abortBroadcast();
        Bundle extras  = intent.getExtras();
        String json      = extras.getString("MESSAGE_GET_JSON");

        // A new Gson is built on each broadcast, so the adapter registration applies only to this
        // decode.
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Every CommMessage value is read through GsonInterfaceAdapter instead of Gson's default
        // reflection.
        gsonBuilder.registerTypeAdapter(CommMessage.class, new GsonInterfaceAdapter<CommMessage>());
        Gson gson = gsonBuilder.create();

        // get message object from json string
        CommMessage msg  = gson.fromJson(json, CommMessage.class);

        // Gson returns null for a null or empty string, so a missing payload reaches the handlers
        // as a null message.
        for (GetMessageHandler handler : mHandlers) {
            handler.handleGetMessageResponse(msg);
        }
    }
}
