/*
 * Holds a form definition that Gson maps to and from JSON using one-letter keys, with its fields
 * kept as a nested list of FormValue objects. Instances are plain mutable holders: sorting goes by
 * title, while equality and hashing go by id alone.
 */
package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Form implements Comparable<Form> {
    @SerializedName("i")
    private String mId;
    @SerializedName("t")
    private String mTitle;
    @SerializedName("v")
    private List<FormValue> mValues;
    @SerializedName("g")
    private String mTag;
    @SerializedName("f")
    private String mFormat;
    @SerializedName("p")
    private String mPeerGroupId;
    @SerializedName("x")
    private String mInfo;

    /**
     * Stores the values list reference as given, so later changes made through the caller's list
     * are seen here and the reverse.
     */
    public Form(String id, String title, List<FormValue> values, String tag, String format, String peerGroupId, String info) {
        mId = id;
        mTitle = title;
        mValues = values;
        mTag = tag;
        mFormat = format;
        mPeerGroupId = peerGroupId;
        mInfo = info;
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

    public List<FormValue> getValues() {
        return mValues;
    }

    public void setValues(List<FormValue> values) {
        mValues = values;
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    public String getFormat() {
        return mFormat;
    }

    public void setFormat(String format) {
        mFormat = format;
    }

    public String getPeerGroupId() {
        return mPeerGroupId;
    }

    public void setPeerGroupId(String peerGroupId) {
        mPeerGroupId = peerGroupId;
    }

    public String getInfo() {
        return mInfo;
    }

    public void setInfo(String info) {
        mInfo = info;
    }

    /**
     * Orders forms by title with String.compareTo, which is case-sensitive, so "Zeta" sorts before
     * "alpha" because uppercase letters come first.
     */
    @Override
    public int compareTo(Form another) {
        return mTitle.compareTo(another.getTitle());
    }

    /**
     * Two forms with the same id are equal even if their titles or values differ; hashCode uses
     * the same id, so the two stay consistent in hash sets and maps.
     */
    @Override
    public boolean equals(Object anotherObject) {
        return this.mId.equals(((Form) anotherObject).getId());
    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }
}
