/*
 * Smaller request that only sets a note's done state. It names the note by id under "i" and the
 * flag under "q", with the request id handled by BaseIdMessage. The flag uses the same "q" key as
 * in UpdateNote.
 */
package team.uplink.app.mqtt.objects.messages.pinboard;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class UpdateNoteMark extends BaseIdMessage {

    @SerializedName("i")
    private String mNoteId;

    @SerializedName("q")
    private boolean mMarkDone;

    public UpdateNoteMark(String noteId,
                          boolean markDone,
                          long id) {
        super(id);
        mNoteId = noteId;
        mMarkDone = markDone;
    }

    public String getNoteId() {
        return mNoteId;
    }

    public void setNoteId(String noteId) {
        mNoteId = noteId;
    }

    public boolean isMarkDone() {
        return mMarkDone;
    }

    public void setMarkDone(boolean markDone) {
        mMarkDone = markDone;
    }
}
