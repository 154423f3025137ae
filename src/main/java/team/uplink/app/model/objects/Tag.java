/*
 * Tag is a Gson-mapped value whose JSON keys are the short names in the annotations, so the id
 * arrives under "i" and the type under "ty". Sorting orders tags by name, while equality and
 * hashing look only at the id, so two tags with equal ids but different names are equal yet need
 * not compare as zero.
 */
package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.model.objects.enums.TagType;

public class Tag implements Comparable<Tag> {

    @SerializedName("i")
    private String mId;
    @SerializedName("t")
    private String mName;
    @SerializedName("p")
    private String mParent;
    @SerializedName("ty")
    private TagType mType;

    public Tag(String id, String name, String parent, TagType type) {
        mId = id;
        mName = name;
        mParent = parent;
        mType = type;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getParent() {
        return mParent;
    }

    public void setParent(String parent) {
        mParent = parent;
    }

    public TagType getType() {
        return mType;
    }

    public void setType(TagType type) {
        mType = type;
    }

    @Override
    public int compareTo(Tag other) {
        // String.compareTo is case-sensitive, so "b" sorts after "Z"; both names must be non-null.
        return mName.compareTo(other.getName());
    }

    @Override
    public boolean equals(Object obj) {
        return mId.equals(((Tag) obj).getId());
    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }
}
