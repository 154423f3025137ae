package team.uplink.app.mqtt.handler.pinboard;

import java.util.List;

import team.uplink.app.model.objects.Note;

/**
 * @desc handles message with information about note position
 */
public interface NotesAllocatedHandler {

    void handleNotesAllocated(String pinboardId, List<Note> notes);
}
