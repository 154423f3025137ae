/*
 * Sends pinboard and note requests through an MQTT client and handles the server's replies to
 * them. Each outgoing method builds a message object, serializes it with MessagePayloadCreator and
 * passes it to MyMessageManager.send on a topic string; note edits first check connectivity and
 * broadcast a NO_CONNECTION error instead of sending when offline. The package-private handle
 * methods take a raw JSON string and read its "m" object. They return early when MyUserManager
 * reports pinboards disabled, then update DbManager and/or notify listeners through
 * MessageBroadcaster. Several of them act only on replies whose id is negative, and the
 * try-wrapped ones route exceptions to MyMessageManager.handleError with their MessageType.
 */
package team.uplink.app.model.manager.messages;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.Collections;
import java.util.List;

import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.Note;
import team.uplink.app.model.objects.Pinboard;
import team.uplink.app.model.objects.User;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.helper.MessagePayloadCreator;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.objects.PinboardIf;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.communication.TextMessage;
import team.uplink.app.mqtt.objects.messages.pinboard.AllocateNotes;
import team.uplink.app.mqtt.objects.messages.pinboard.AllocateNotesResponse;
import team.uplink.app.mqtt.objects.messages.pinboard.CreateNote;
import team.uplink.app.mqtt.objects.messages.pinboard.CreateNoteResponse;
import team.uplink.app.mqtt.objects.messages.pinboard.CreatePinboard;
import team.uplink.app.mqtt.objects.messages.pinboard.DeleteNote;
import team.uplink.app.mqtt.objects.messages.pinboard.DeletePinboard;
import team.uplink.app.mqtt.objects.messages.pinboard.MyPinboardsResponse;
import team.uplink.app.mqtt.objects.messages.pinboard.UpdateNote;
import team.uplink.app.mqtt.objects.messages.pinboard.UpdateNoteMark;
import team.uplink.app.mqtt.objects.messages.pinboard.UpdatePinboard;

/**
 * relevant communication for pinboards
 */
public class PinboardsManager {

    /**
     * Passes the seconds value unchanged into AllocateNotes. Unlike the note edits, it does not
     * check connectivity before sending.
     */
    private static void allocateNotes(IMqttClient mqttClient, String pinboardId, long seconds) {
        AllocateNotes allocateNotesObj = new AllocateNotes(pinboardId, seconds);
        byte[] payload = MessagePayloadCreator.getBytes(allocateNotesObj);
        MyMessageManager.send(mqttClient, "b/m/v1/pinboard_allocate", payload, false, 2);
    }

    /**
     * Always supplies the same fixed constant as the seconds argument, so callers cannot choose
     * it.
     */
    public static void allocateNotes(IMqttClient mqttClient, String pinboardId) {
        allocateNotes(mqttClient, pinboardId, 4102358400000000L);
    }

    /**
     * Sends a fixed literal string as the payload rather than a serialized message object, and
     * draws no MQTT message id.
     */
    public static void getMyPinboards(IMqttClient mqttClient) {
        MyMessageManager.send(mqttClient, "b/m/v1/pinboard_get", "p_a".getBytes(), false, 1);
    }

    /**
     * The connectivity check runs first, so no MQTT message id is drawn from DbManager for a
     * request that is never sent. The note is wrapped in a TextMessage whose id is the string
     * "-1", whose sender fields come from MyUserManager and whose target is the pinboard id.
     */
    public static void createNote(IMqttClient mqttClient, String pinboardId, String text, long quoteMessageId) {

        if (!ConnectionDetector.isConnected()) {
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.CREATE_NOTE);
            return;
        }

        long mqttMessageId = DbManager.getInstance().getNewMqttMessageId();
        // The first timestamp is milliseconds times 1000 (for example 1,700 ms becomes 1,700,000),
        // while the later one is plain milliseconds. The remaining optional fields are left null
        // or false.
        TextMessage textMessage = new TextMessage(
                String.valueOf(-1),
                MyUserManager.getInstance().getClientId(),
                MyUserManager.getInstance().getUserId(),
                MyUserManager.getInstance().getUsername(),
                pinboardId,
                System.currentTimeMillis() * 1000,
                text,
                MessageStatus.SIGNED,
                System.currentTimeMillis(),
                null,
                null,
                null,
                false,
                null
        );
        CreateNote note = new CreateNote(textMessage, pinboardId, quoteMessageId, mqttMessageId);
        // Create, update and mark requests are serialized with getBytesWithExcludes, while
        // allocate and delete requests use getBytes.
        byte[] payload = MessagePayloadCreator.getBytesWithExcludes(note);
        MyMessageManager.send(mqttClient, "t/m/v1/pinboard_note", payload, false, 2);
    }

    /**
     * Built like createNote, except that the note id takes the TextMessage target slot and the
     * marked flag travels with the text. The request shares the pinboard_update topic with
     * updateNoteMark.
     */
    public static void updateNote(IMqttClient mqttClient, String noteId, String text, long quoteMessageId, boolean marked) {

        if (!ConnectionDetector.isConnected()) {
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.UPDATE_NOTE);
            return;
        }

        long mqttMessageId = DbManager.getInstance().getNewMqttMessageId();
        TextMessage textMessage = new TextMessage(
                String.valueOf(-1),
                MyUserManager.getInstance().getClientId(),
                MyUserManager.getInstance().getUserId(),
                MyUserManager.getInstance().getUsername(),
                noteId,
                System.currentTimeMillis() * 1000,
                text,
                MessageStatus.SIGNED,
                System.currentTimeMillis(),
                null,
                null,
                null,
                false,
                null
        );
        UpdateNote note = new UpdateNote(textMessage, noteId, quoteMessageId, marked, mqttMessageId);
        byte[] payload = MessagePayloadCreator.getBytesWithExcludes(note);
        MyMessageManager.send(mqttClient, "b/m/v1/pinboard_update", payload, false, 2);
    }

    /**
     * Carries only the note id, draws no MQTT message id, and passes 1 instead of 2 as the last
     * send argument.
     */
    public static void deleteNote(IMqttClient mqttClient, String noteId) {
        if (!ConnectionDetector.isConnected()) {
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.DELETE_NOTE);
            return;
        }
        DeleteNote deleteNote = new DeleteNote(noteId);
        byte[] payload = MessagePayloadCreator.getBytes(deleteNote);
        MyMessageManager.send(mqttClient, "b/m/v1/pinboard_delete", payload, false, 1);
    }

    /**
     * Changes only the marked flag, with no text or quote. It still draws a fresh MQTT message id
     * and reports offline errors under UPDATE_NOTE, like updateNote.
     */
    public static void updateNoteMark(IMqttClient mqttClient, String noteId, boolean marked) {

        if (!ConnectionDetector.isConnected()) {
            MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.UPDATE_NOTE);
            return;
        }

        long mqttMessageId = DbManager.getInstance().getNewMqttMessageId();
        UpdateNoteMark updateNoteMark = new UpdateNoteMark(noteId, marked, mqttMessageId);
        byte[] payload = MessagePayloadCreator.getBytesWithExcludes(updateNoteMark);
        MyMessageManager.send(mqttClient, "b/m/v1/pinboard_update", payload, false, 2);
    }

    /**
     * Parse failures here are not caught, because there is no try block. A null result or a status
     * that isStatusCodeOk rejects ends handling before any database write.
     */
    static void handleCreatePinboard(String payload) {

        if (!MyUserManager.getInstance().arePinboardsEnabled()) {
            return;
        }

        JsonElement mElement = JsonParser.parseString(payload).getAsJsonObject().get("m");
        CreatePinboard createPinboard = MyMessageManager.getInstance().getGson().fromJson(mElement, CreatePinboard.class);
        if (createPinboard == null || !MyMessageManager.isStatusCodeOk(createPinboard.getStatusCode(), createPinboard.getType())) {
            return;
        }

        // only messages with a negative id are handled
        if (createPinboard.getId() >= 0L) {
            return;
        }

        // The broadcast uses the id of this newly built PinboardIf, which is created from the
        // topic id, title and tags.
        PinboardIf pinboard = new PinboardIf(createPinboard.getTopicId(), createPinboard.getTitle(), createPinboard.getTags());

        // save new pinboard in db
        DbManager.getInstance().insertPinboard(pinboard);

        // notify activity
        MessageBroadcaster.broadcastPinboardCreated(pinboard.getId());
    }

    /**
     * Checks the same enablement, status and negative-id conditions as handleCreatePinboard before
     * writing anything.
     */
    static void handleUpdatePinboard(String payload) {

        if (!MyUserManager.getInstance().arePinboardsEnabled()) {
            return;
        }

        JsonElement mElement = JsonParser.parseString(payload).getAsJsonObject().get("m");
        UpdatePinboard updatePinboard = MyMessageManager.getInstance().getGson().fromJson(mElement, UpdatePinboard.class);
        if (updatePinboard == null || !MyMessageManager.isStatusCodeOk(updatePinboard.getStatusCode(), updatePinboard.getType())) {
            return;
        }

        // only messages with a negative id are handled
        if (updatePinboard.getId() >= 0L) {
            return;
        }

        // The stored pinboard is read before insertPinboard overwrites it. An update for a
        // pinboard that was not stored before is still inserted, but p is then null, so no update
        // broadcast is sent.
        Pinboard p = DbManager.getInstance().getPinboard(updatePinboard.getTopicId());
        PinboardIf pinboard = new PinboardIf(updatePinboard.getTopicId(), updatePinboard.getTitle(), updatePinboard.getTags());
        DbManager.getInstance().insertPinboard(pinboard);

        // notify activity
        if (p != null) {
            MessageBroadcaster.broadcastPinboardUpdated(p.getId());
        }
    }

    /**
     * Returns without action when the topic id is missing, when no such pinboard is stored, or
     * when the id is not negative.
     */
    static void handleDeletePinboard(String payload) {

        if (!MyUserManager.getInstance().arePinboardsEnabled()) {
            return;
        }

        JsonElement mElement = JsonParser.parseString(payload).getAsJsonObject().get("m");
        DeletePinboard deletePinboard = MyMessageManager.getInstance().getGson().fromJson(mElement, DeletePinboard.class);
        if (deletePinboard == null || !MyMessageManager.isStatusCodeOk(deletePinboard.getStatusCode(), deletePinboard.getType())) {
            return;
        }

        String id = deletePinboard.getTopicId();
        if (id == null) {
            return;
        }

        // The pinboard is loaded before deletion so that its title is still available for the
        // broadcast after the row is gone.
        Pinboard pinboard = DbManager.getInstance().getPinboard(id);
        if (pinboard == null) {
            return;
        }

        // only messages with a negative id are handled
        if (deletePinboard.getId() >= 0L) {
            return;
        }

        // delete pinboard in db entirely
        DbManager.getInstance().deletePinboard(id);

        // notify activity
        MessageBroadcaster.broadcastPinboardDeleted(id, pinboard.getTitle());
    }

    /**
     * No status code is checked here: any non-null reply is processed. Every exception, including
     * one from parsing, goes to handleError under ALLOCATE_NOTES.
     */
    static void handleNotesAllocator(String payload) {

        if (!MyUserManager.getInstance().arePinboardsEnabled()) {
            return;
        }

        try {
            Gson gson = MyMessageManager.getInstance().getGson();
            JsonElement mElement = JsonParser.parseString(payload).getAsJsonObject().get("m");
            AllocateNotesResponse allocateNotesResponse = gson.fromJson(mElement, AllocateNotesResponse.class);
            if (allocateNotesResponse == null) {
                return;
            }

            List<Note> notesList = allocateNotesResponse.getNotes();

            // add user image timestamps to all notes
            for (Note note : notesList) {
                // Notes whose author is not in the local user table keep whatever image timestamp
                // they arrived with.
                User u = DbManager.getInstance().getUser(note.getUserId());
                if (u != null) {
                    note.setUserImgTimestamp(u.getImageTimestamp());
                }
            }

            // Sorting uses Note's natural ordering and happens after enrichment, so the broadcast
            // JSON contains the sorted, enriched list rather than the server's raw text.
            Collections.sort(notesList);
            String notes = gson.toJson(notesList);
            MessageBroadcaster.broadcastNotesAllocation(allocateNotesResponse.getPinboardId(), notes);
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.ALLOCATE_NOTES, e);
        }
    }

    /**
     * Replaces the whole local pinboards table with the server's list, so stored pinboards that
     * are absent from the reply disappear.
     */
    static void handleMyPinboards(String payload) {

        if (!MyUserManager.getInstance().arePinboardsEnabled()) {
            return;
        }

        try {
            Gson gson = MyMessageManager.getInstance().getGson();
            JsonElement mElement = JsonParser.parseString(payload).getAsJsonObject().get("m");
            MyPinboardsResponse response = gson.fromJson(mElement, MyPinboardsResponse.class);
            if(response == null) {
                return;
            }

            // The table is cleared before the insert. If the insert then throws, the exception
            // reaches handleError with the table already empty.
            DbManager.getInstance().deletePinboardsTable();

            List<PinboardIf> pinboardsList = response.getPinboards();
            DbManager.getInstance().insertPinboardsIf(pinboardsList);

            // The list is inserted in the server's order and sorted only afterwards, for the
            // broadcast.
            Collections.sort(pinboardsList);
            String pinboards = gson.toJson(pinboardsList);
            MessageBroadcaster.broadcastMyPinboards(pinboards);
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.MY_PINBOARDS, e);
        }
    }

    /**
     * Switches on the typed status code. OK replies with a negative id are re-serialized and
     * broadcast whole, while any other status is read again from the raw "s" field.
     */
    static void handleNoteCreated(String payload) {

        if (!MyUserManager.getInstance().arePinboardsEnabled()) {
            return;
        }

        try {
            Gson gson = MyMessageManager.getInstance().getGson();
            JsonElement mElement = JsonParser.parseString(payload).getAsJsonObject().get("m");
            CreateNoteResponse response = gson.fromJson(mElement, CreateNoteResponse.class);
            switch (response.getStatusCode()) {
                case OK:

                    // only messages with a negative id are handled
                    if (response.getId() >= 0L) {
                        break;
                    }

                    // add an in-app notification for notes of other users
                    if (!MyUserManager.getInstance().isMyUserId(response.getUserId())) {
                        NotificationsManager.getInstance().addNotification(5);
                    }

                    // The full response object is re-serialized for listeners, including the user
                    // id checked above.
                    String newNotePayload = gson.toJson(response);

                    // notify activity
                    MessageBroadcaster.broadcastNoteCreated(newNotePayload);
                    break;
                default:
                    // if server returns error
                    // extract status code manually
                    int statusCode = mElement.getAsJsonObject().get("s").getAsInt();
                    MessageBroadcaster.broadcastError(StatusCode.fromInteger(statusCode), MessageType.CREATE_NOTE);
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.CREATE_NOTE, e);
        }
    }

    /**
     * Reads the raw "s", "i" and "x" fields directly instead of mapping to a typed class. The
     * payload is parsed before the try block, so only failures while reading fields reach
     * handleError.
     */
    static void handleNoteUpdated(String payload) {

        if (!MyUserManager.getInstance().arePinboardsEnabled()) {
            return;
        }

        JsonElement jsonElement = JsonParser.parseString(payload);
        JsonElement mElement = jsonElement.getAsJsonObject().get("m");
        try {
            // An OK status broadcasts the note's text and id. Any other status is reported as an
            // UPDATE_NOTE error, with the status parsed again from "s".
            StatusCode statusCode = StatusCode.fromInteger(mElement.getAsJsonObject().get("s").getAsInt());
            switch (statusCode) {
                case OK:
                    String noteId = mElement.getAsJsonObject().get("i").getAsString();
                    String text = mElement.getAsJsonObject().get("x").getAsString();
                    MessageBroadcaster.broadcastNoteUpdated(text, noteId);
                    break;
                default:
                    MessageBroadcaster.broadcastError(StatusCode.fromInteger(mElement.getAsJsonObject().get("s").getAsInt()), MessageType.UPDATE_NOTE);
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.UPDATE_NOTE, e);
        }
    }

    /**
     * Follows the same pattern as handleNoteUpdated, but an OK reply needs only the "i" field.
     */
    static void handleNoteDeleted(String payload) {

        if (!MyUserManager.getInstance().arePinboardsEnabled()) {
            return;
        }

        JsonElement jsonElement = JsonParser.parseString(payload);
        JsonElement mElement = jsonElement.getAsJsonObject().get("m");
        try {
            StatusCode statusCode = StatusCode.fromInteger(mElement.getAsJsonObject().get("s").getAsInt());
            switch (statusCode) {
                case OK:
                    String noteId = mElement.getAsJsonObject().get("i").getAsString();
                    MessageBroadcaster.broadcastNoteDeleted(noteId);
                    break;
                default:
                    MessageBroadcaster.broadcastError(StatusCode.fromInteger(mElement.getAsJsonObject().get("s").getAsInt()), MessageType.DELETE_NOTE);
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.DELETE_NOTE, e);
        }
    }
}
