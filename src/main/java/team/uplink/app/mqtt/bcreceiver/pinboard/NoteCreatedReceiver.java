/*
 * Parses a note-creation response from a JSON broadcast extra and passes the resulting
 * CreateNoteResponse to every registered NoteCreatedHandler. Unlike the other receivers in this
 * package, it extends the platform BroadcastReceiver directly and calls abortBroadcast, which
 * keeps an ordered broadcast from reaching lower-priority receivers. A new Gson instance with
 * adapters for the nested message types is built on each broadcast.
 */
package team.uplink.app.mqtt.bcreceiver.pinboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.mqtt.handler.pinboard.NoteCreatedHandler;
import team.uplink.app.mqtt.helper.gson.GsonInterfaceAdapter;
import team.uplink.app.mqtt.helper.gson.StatusCodeDeserializer;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.BaseIdMessage;
import team.uplink.app.mqtt.objects.messages.BaseResponseMessage;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.pinboard.CreateNoteResponse;

public class NoteCreatedReceiver extends BroadcastReceiver {
    /**
     * Handlers in registration order, with no duplicates.
     */
    private List<NoteCreatedHandler> mNoteCreatedHandlers;

    public NoteCreatedReceiver() {
        mNoteCreatedHandlers = new ArrayList<>();
    }

    public void registerHandler(NoteCreatedHandler handler) {
        // Duplicates are skipped, so one unregisterHandler call is enough to stop a handler from
        // being called.
        if (!mNoteCreatedHandlers.contains(handler)) {
            mNoteCreatedHandlers.add(handler);
        }
    }

    public void unregisterHandler(NoteCreatedHandler handler) {
        mNoteCreatedHandlers.remove(handler);
    }

    public void clearHandlers() {
        mNoteCreatedHandlers.clear();
    }

    public boolean hasHandlers() {
        return mNoteCreatedHandlers.size() > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        abortBroadcast();

        Bundle extras = intent.getExtras();
        String json = extras.getString("CREATE_NOTE_RESPONSE");

        GsonBuilder builder = new GsonBuilder();
        // Fields declared as BaseResponseMessage, BaseIdMessage or CommMessage inside the response
        // are read through GsonInterfaceAdapter; all registrations must come before create(),
        // since a built Gson instance cannot change its adapters.
        builder.registerTypeAdapter(BaseResponseMessage.class, new GsonInterfaceAdapter<BaseResponseMessage>());
        builder.registerTypeAdapter(BaseIdMessage.class, new GsonInterfaceAdapter<BaseIdMessage>());
        builder.registerTypeAdapter(CommMessage.class, new GsonInterfaceAdapter<CommMessage>());
        // StatusCode values are read by StatusCodeDeserializer instead of Gson's default handling.
        builder.registerTypeAdapter(StatusCode.class, new StatusCodeDeserializer());

        // create the gson object
        Gson gson = builder.create();

        // One response object is built per broadcast and the same instance goes to every handler.
        CreateNoteResponse response = gson.fromJson(json, CreateNoteResponse.class);

        for (NoteCreatedHandler nch : mNoteCreatedHandlers) {
            nch.handleNoteCreated(response);
        }
    }

}
