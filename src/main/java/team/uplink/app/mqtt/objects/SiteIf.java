/*
 * Holds a site entry (title, text, tag id, link id) serialized with one-letter Gson keys. Sorting
 * uses the title, while equals and hashCode use the tag id. As a result, two sites with the same
 * title but different tag ids compare as 0 yet stay separate in a HashSet.
 */
package team.uplink.app.mqtt.objects;

import com.google.gson.annotations.SerializedName;

public class SiteIf implements Comparable<SiteIf> {
    @SerializedName("t") private String mTitle;
    @SerializedName("x") private String mText;
    @SerializedName("g") private String mTagId;
    @SerializedName("i") private String mLinkId;

    public SiteIf( final String title, final String text, final String tagId, final String linkId )
    {
        mTitle = title;
        mText = text;
        mTagId = tagId;
        mLinkId = linkId;
    }

    /**
     * Builds a blank site with empty strings for title, text and tag id, so compareTo and equals
     * have values to work on. The link id alone starts as null.
     */
    public SiteIf() {
        mTitle  = "";
        mText   = "";
        mTagId  = "";
        mLinkId = null;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public String getTagId() {
        return mTagId;
    }

    public void setTagId(String tagId) {
        mTagId = tagId;
    }

    public String getLinkId() {
        return mLinkId;
    }

    public void setLinkId(String linkId) {
        mLinkId = linkId;
    }

	/**
	 * Orders by title using case-sensitive String.compareTo.
	 */
	@Override
	public int compareTo( final SiteIf si ) {
		return mTitle.compareTo( si.getTitle() );
	}

	/**
	 * Equality rests only on the tag id, which matches hashCode.
	 */
	@Override
	public boolean equals( Object o )
	{
		return mTagId.equals(((SiteIf)o).getTagId());
	}

	@Override
	public int hashCode() {
		return mTagId.hashCode();
	}
}
