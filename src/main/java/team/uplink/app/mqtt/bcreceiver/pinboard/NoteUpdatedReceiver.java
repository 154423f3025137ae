/*
 * Forwards a note-update notice, made of a topic and a note id from broadcast extras, to every
 * registered NoteUpdatedHandler in registration order. Before dispatch it asks DbManager for the
 * group matching the topic.
 */
package team.uplink.app.mqtt.bcreceiver.pinboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.mqtt.handler.pinboard.NoteUpdatedHandler;

public class NoteUpdatedReceiver extends LocalBroadcastReceiver {
    private List<NoteUpdatedHandler> mNoteUpdatedHandlers;

    public NoteUpdatedReceiver() {
        mNoteUpdatedHandlers = new ArrayList<>();
    }

    public void registerHandler(NoteUpdatedHandler handler) {
        // Duplicates are skipped, so each handler is notified at most once per update.
        if (!mNoteUpdatedHandlers.contains(handler)) {
            mNoteUpdatedHandlers.add(handler);
        }
    }

    public void unregisterHandler(NoteUpdatedHandler handler) {
        mNoteUpdatedHandlers.remove(handler);
    }

    public void clearHandlers() {
        mNoteUpdatedHandlers.clear();
    }

    public boolean hasHandlers() {
        return mNoteUpdatedHandlers.size() > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();

        Bundle extras = intent.getExtras();
        // Both values go to handlers unchanged; Bundle.getString gives null for an absent key.
        String topic = extras.getString("UPDATE_NOTE_TOPIC");
        String noteId = extras.getString("UPDATE_NOTE_ID");

        // the looked-up group is not used further
        DbManager.getInstance().getGroup(topic);

        // Handlers get the topic first, then the note id.
        for (NoteUpdatedHandler nuh : mNoteUpdatedHandlers) {
            nuh.handleNoteUpdated(topic, noteId);
        }
    }
}
