/*
 * Holds a configurable link with an ID, a CustomLinkType, a title, a parameter and its tags as one
 * string, mapped to short JSON keys. Equality and hashing use the type's value joined to the
 * title, while sorting uses the title alone. As a result, two links with the same title but
 * different types compare as 0 yet are not equal.
 */
package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.model.objects.enums.CustomLinkType;

public class CustomLink implements Comparable<CustomLink> {
    @SerializedName("i")
    private String mId;
    
    
    @SerializedName("ty")
    private CustomLinkType mType;
    
    
    @SerializedName("t")
    private String mTitle;
    
    
    @SerializedName("p")
    private String mParam;
    
    
    @SerializedName("g")
    private String mTags;
    
    
    public CustomLink(String id, CustomLinkType type, String title, String param, String tags) {
        mId = id;
        mType = type;
        mTitle = title;
        mParam = param;
        mTags = tags;
    }
    
    
    public CustomLinkType getType() {
        return mType;
    }
    
    
    public void setType(CustomLinkType type) {
        mType = type;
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
    
    
    public String getParam() {
        return mParam;
    }
    
    
    public void setParam(String param) {
        mParam = param;
    }
    
    
    public String getTags() {
        return mTags;
    }
    
    
    public void setTags(String tags) {
        mTags = tags;
    }
    
    
    @Override
    public boolean equals(Object other) {
        // The ID, parameter and tags take no part. The other side's key is built the same way,
        // type value first and title second, so both keys have the same form.
        return (mType.getValue() + mTitle).equals(new StringBuilder(((CustomLink) other).getType().getValue() + ((CustomLink) other).getTitle()).toString());
    }
    
    
    @Override
    public int hashCode() {
        return (mType.getValue() + mTitle).hashCode();
    }
    
    
    @Override
    public int compareTo(CustomLink other) {
        // Plain String ordering, so it is case-sensitive: "Zeta" sorts before "alpha" because
        // uppercase letters have lower char values.
        return mTitle.compareTo(other.getTitle());
    }
}
