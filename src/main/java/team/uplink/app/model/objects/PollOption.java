/*
 * Holds one poll answer as an id, a label and a vote count, stored under Gson keys "i", "t" and
 * "v".
 */
package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

/**
 * Model object class for a {@link PollOption} object.
 */
@SuppressWarnings("unused")
public class PollOption {

    @SerializedName("i")
    private int mId;

    @SerializedName("t")
    private String mText;

    @SerializedName("v")
    private int mVotes;

    /**
     * The blank form uses id -1, empty text and zero votes, so a default option never has null
     * text.
     */
    public PollOption() {
        mId = -1;
        mText = "";
        mVotes = 0;
    }

    public PollOption(int id, String text, int votes) {
        mId = id;
        mText = text;
        mVotes = votes;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public int getVotes() {
        return mVotes;
    }

    public void setVotes(int votes) {
        mVotes = votes;
    }
}
