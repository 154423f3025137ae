/*
 * Holds a pinboard's id, title and tags under short Gson keys. Two pinboards are equal when their
 * ids match.
 */
package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Model object class for a {@link Pinboard} object.
 */
@SuppressWarnings("unused")
public class Pinboard {
    @SerializedName("i")
    private String mId;

    @SerializedName("t")
    private String mTitle;

    @SerializedName("g")
    private List<Tag> mTags;

    public Pinboard(String id, String title, List<Tag> tags) {
        mId = id;
        mTitle = title;
        mTags = tags;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public List<Tag> getTags() {
        return mTags;
    }

    public void setTags(ArrayList<Tag> tags) {
        mTags = tags;
    }

    /**
     * Compares ids only. mId must be non-null, and the argument is cast without a type check;
     * hashCode below uses the same id, which keeps the two consistent.
     */
    @Override
    public boolean equals(Object obj) {
        return mId.equals(((Pinboard) obj).getId());
    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }
}
