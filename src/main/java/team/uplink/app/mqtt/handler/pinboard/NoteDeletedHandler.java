package team.uplink.app.mqtt.handler.pinboard;

/**
 * @desc handles message with information after removing the note
 */
public interface NoteDeletedHandler {

    void handleNoteDeleted(String noteId);
}
