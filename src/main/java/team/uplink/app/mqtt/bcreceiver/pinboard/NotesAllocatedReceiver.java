/*
 * Decodes a JSON list of notes for one pinboard and passes the pinboard id together with that list
 * to every registered NotesAllocatedHandler; both values come from broadcast extras. The Gson
 * instance has custom adapters for CommMessage and CommMessageWrapper, so values of those types
 * nested in Note are read through them. Handlers are called only when parsing yields a list.
 */
package team.uplink.app.mqtt.bcreceiver.pinboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.objects.Note;
import team.uplink.app.mqtt.handler.pinboard.NotesAllocatedHandler;
import team.uplink.app.mqtt.helper.gson.CommMessageWrapperAdapter;
import team.uplink.app.mqtt.helper.gson.GsonInterfaceAdapter;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.wrapper.CommMessageWrapper;

public class NotesAllocatedReceiver extends LocalBroadcastReceiver {
    /**
     * Handlers in registration order, with no duplicates.
     */
    private List<NotesAllocatedHandler> mNotesAllocatedHandlers;

    public NotesAllocatedReceiver() {
        mNotesAllocatedHandlers = new ArrayList<>();
    }

    public void registerHandler(NotesAllocatedHandler handler) {
        if (!mNotesAllocatedHandlers.contains(handler)) {
            mNotesAllocatedHandlers.add(handler);
        }
    }

    public void unregisterHandler(NotesAllocatedHandler handler) {
        mNotesAllocatedHandlers.remove(handler);
    }

    public void clearHandlers() {
        mNotesAllocatedHandlers.clear();
    }

    public boolean hasHandlers() {
        return mNotesAllocatedHandlers.size() > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();

        Bundle extras = intent.getExtras();
        // The pinboard id is not parsed and goes to handlers exactly as given, next to the notes.
        String pinboardId = extras.getString("ALLOCATE_NOTES_PINBOARD_ID");
        String json = extras.getString("ALLOCATE_NOTES_JSON");

        // create the gson builder
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(CommMessage.class, new GsonInterfaceAdapter<CommMessage>());
        // Both adapters must be registered before create(), since a built Gson instance cannot
        // change its adapters.
        builder.registerTypeAdapter(CommMessageWrapper.class, new CommMessageWrapperAdapter<>());

        // create the gson object
        Gson gson = builder.create();

        // The TypeToken keeps the generic type, so Gson builds Note objects rather than generic
        // maps.
        Type listType = new TypeToken<List<Note>>() {
        }.getType();
        List<Note> notes = gson.fromJson(json, listType);
        // Gson.fromJson returns null for null or empty input, so an absent extra calls no handler,
        // while "[]" still reaches every handler as an empty list.
        if (notes != null) {
            for (NotesAllocatedHandler nah : mNotesAllocatedHandlers) {
                nah.handleNotesAllocated(pinboardId, notes);
            }
        }
    }
}
