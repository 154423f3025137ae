/*
 * Response describing the state of one message after an update: its id, done marks, timestamp,
 * text, reactions, emphasize flag and favorites list. The constructor fixes the type to
 * MessageType.MESSAGE_UPDATED and passes the status code and long id to
 * ResponseWithStatusCodeAndIdMessage. Its keys line up with the request classes, with "i" for the
 * message id, "t" for text, "r" for reactions and "e" for emphasize. "q" and "y" hold lists here
 * but booleans in UpdateCommMessageMark and UpdateCommMessageFavorize.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.model.objects.ChatReactions;
import team.uplink.app.model.objects.DoneMark;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class UpdateCommMessageResponse extends ResponseWithStatusCodeAndIdMessage {
    @SerializedName("i")
    private String mMessageId;
    @SerializedName("q")
    private List<DoneMark> mDoneMarks;
    /**
     * The timestamp uses key "a" because "t" is taken by the text field. Moving it to "t" would
     * give Gson two fields with the same JSON name, which Gson rejects.
     */
    @SerializedName("a")
    private long mTimestamp;
    @SerializedName("t")
    private String mText;
    @SerializedName("r")
    private ChatReactions mReactions;
    @SerializedName("e")
    private boolean mEmphasize;
    @SerializedName("y")
    private List<String> mFavorites;

    /**
     * Every argument is stored as given, with no null checks or copies, so the list and
     * ChatReactions arguments stay shared with the caller.
     */
    public UpdateCommMessageResponse(String messageId, List<DoneMark> doneMarks, long timestamp,
                                     String text, ChatReactions reactions,
                                     boolean emphasize, List<String> favorites,
                                     StatusCode code, long id) {
        super(MessageType.MESSAGE_UPDATED, code, id);

        mMessageId = messageId;
        mDoneMarks = doneMarks;
        mTimestamp = timestamp;
        mText = text;
        mReactions = reactions;
        mEmphasize = emphasize;
        mFavorites = favorites;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public void setMessageId(String messageId) {
        mMessageId = messageId;
    }

    public List<DoneMark> getDoneMarks() {
        return mDoneMarks;
    }

    public void setDoneMarks(List<DoneMark> doneMarks) {
        mDoneMarks = doneMarks;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public ChatReactions getReactions() {
        return mReactions;
    }

    public void setReactions(ChatReactions reactions) {
        mReactions = reactions;
    }

    public boolean isEmphasize() {
        return mEmphasize;
    }

    public void setEmphasize(boolean emphasize) {
        mEmphasize = emphasize;
    }

    public List<String> getFavorites() {
        return mFavorites;
    }

    public void setFavorites(List<String> favorites) {
        mFavorites = favorites;
    }
}
