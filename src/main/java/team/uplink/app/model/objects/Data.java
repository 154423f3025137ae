/*
 * Identifies a stored data entry by its ID and tag ID, together with a last-edited timestamp and a
 * DataType. Equality and hashing use the ID joined to the tag ID. Sorting puts folders before
 * everything else, then orders by ID.
 */
package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.model.objects.enums.DataType;

public class Data implements Comparable<Data> {
    @SerializedName("i")
    private String mId;
    
    
    @SerializedName("g")
    private String mTagId;
    
    
    @SerializedName("t")
    private long mLastEdited;

    
    private DataType mType;
    
    
    public Data(String id, String tagId, long lastEdited, DataType type) {
        mId = id;
        mTagId = tagId;
        mLastEdited = lastEdited;
        mType = type;
    }
    
    
    public String getId() {
        return mId;
    }
    
    
    public void setId(String id) {
        mId = id;
    }
    
    
    public String getTagId() {
        return mTagId;
    }
    
    
    public void setTagId(String tagId) {
        mTagId = tagId;
    }
    
    
    public long getLastEdited() {
        return mLastEdited;
    }
    
    
    public void setLastEdited(long timestamp) {
        mLastEdited = timestamp;
    }

    
    public DataType getType() {
        return mType;
    }

    
    public void setType(DataType type) {
        mType = type;
    }
    
    
    @Override
    public boolean equals(Object other) {
        return (mId + mTagId).equals(new StringBuilder(((Data) other).getId() + ((Data) other).getTagId()).toString());
    }
    
    
    @Override
    public int hashCode() {
        return (mId + mTagId).hashCode();
    }
    
    
    /**
     * Folders come first, otherwise ordered by ID
     */
    @Override
    public int compareTo(Data other) {
        // Example: a folder "b" against a file "a" returns -1 from the second branch, so the
        // folder comes first despite its larger ID. Two files fall through to the last branch and
        // compare by ID alone.
        if (mType == DataType.FOLDER && other.getType() == DataType.FOLDER) {
            return mId.compareTo(other.getId());
        } else if (mType == DataType.FOLDER) {
            return -1;
        } else if (other.getType() == DataType.FOLDER) {
            return 1;
        } else {
            return mId.compareTo(other.getId());
        }
    }
}
