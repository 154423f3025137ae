/*
 * Relays the id of a deleted note, read from a broadcast extra, to every registered
 * NoteDeletedHandler in registration order. The id is passed on unparsed, so an absent extra
 * reaches handlers as null.
 */
package team.uplink.app.mqtt.bcreceiver.pinboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.pinboard.NoteDeletedHandler;

public class NoteDeletedReceiver extends LocalBroadcastReceiver {
    private List<NoteDeletedHandler> mNoteDeletedHandlers;

    public NoteDeletedReceiver() {
        mNoteDeletedHandlers = new ArrayList<>();
    }

    public void registerHandler(NoteDeletedHandler handler) {
        // Duplicates are skipped, so each handler is notified at most once per broadcast.
        if (!mNoteDeletedHandlers.contains(handler)) {
            mNoteDeletedHandlers.add(handler);
        }
    }

    public void unregisterHandler(NoteDeletedHandler handler) {
        mNoteDeletedHandlers.remove(handler);
    }

    public void clearHandlers() {
        mNoteDeletedHandlers.clear();
    }

    public boolean hasHandlers() {
        return mNoteDeletedHandlers.size() > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // consumeBroadcast from the base class runs before the extras are read, as in most
        // receivers here.
        consumeBroadcast();

        Bundle extras = intent.getExtras();
        String noteId = extras.getString("DELETE_NOTE_ID");

        for (NoteDeletedHandler ndh : mNoteDeletedHandlers) {
            ndh.handleNoteDeleted(noteId);
        }
    }
}
