package team.uplink.app.mqtt.objects.messages.pinboard;

import com.google.gson.annotations.SerializedName;

public class DeleteNote {
    @SerializedName("i")
    private String mNoteId;

    public DeleteNote(String noteId) {
        mNoteId = noteId;
    }
}
