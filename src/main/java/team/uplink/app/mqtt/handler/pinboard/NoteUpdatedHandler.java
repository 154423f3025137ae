package team.uplink.app.mqtt.handler.pinboard;

/**
 * @desc handles message with information after updating the note
 */
public interface NoteUpdatedHandler {

    void handleNoteUpdated(String topic, String noteId);
}
