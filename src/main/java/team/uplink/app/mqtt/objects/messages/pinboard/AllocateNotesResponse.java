/*
 * Carries a list of notes and a pinboard id back as a reply with a status code. Gson names the two
 * fields "n" and "i", next to whatever the ResponseWithStatusCodeMessage base serializes.
 */
package team.uplink.app.mqtt.objects.messages.pinboard;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.model.objects.Note;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;

public class AllocateNotesResponse extends ResponseWithStatusCodeMessage {

    @SerializedName("n")
    private List<Note> mNotes;

    @SerializedName("i")
    private String mPinboardId;

    public AllocateNotesResponse(List<Note> notes,
                                 String pinboardId,
                                 StatusCode statusCode) {
        // The message type given to the base is fixed here, so every instance reports the same
        // type whatever status code is passed.
        super(MessageType.MY_SUGGESTIONS, statusCode);
        mNotes = notes;
        mPinboardId = pinboardId;
    }

    public List<Note> getNotes() {
        return mNotes;
    }

    public void setNotes(List<Note> notes) {
        mNotes = notes;
    }

    public String getPinboardId() {
        return mPinboardId;
    }

    public void setPinboardId(String pinboardId) {
        mPinboardId = pinboardId;
    }
}
