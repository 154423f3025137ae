package team.uplink.app.mqtt.handler.pinboard;

import team.uplink.app.mqtt.objects.messages.pinboard.CreateNoteResponse;

/**
 * @desc handles message with information after creating note
 */
public interface NoteCreatedHandler {

    void handleNoteCreated(CreateNoteResponse response);
}
