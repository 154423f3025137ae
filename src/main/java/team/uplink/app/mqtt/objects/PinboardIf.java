/*
 * Holds a pinboard's id, title and tag list as Gson fields. Pinboards are ordered by title, so a
 * sorted collection lists them alphabetically by their title strings.
 */
package team.uplink.app.mqtt.objects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PinboardIf implements Comparable<PinboardIf> {
    @SerializedName("i") private String       mId;
    @SerializedName("t") private String       mTitle;
    @SerializedName("g") private List<String> mTags;

    public PinboardIf( final String id, final String title, final List<String> tags )
    {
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

    public List<String> getTags() {
        return mTags;
    }

    /**
     * Accepts only an ArrayList, although the field and the getter use List.
     */
    public void setTags( final ArrayList<String> tags )
    {
        mTags = tags;
    }

	/**
	 * Uses String.compareTo, so the order is case-sensitive and uppercase letters sort before
	 * lowercase. For example, "Zoo" comes before "apple".
	 */
	@Override
	public int compareTo( final PinboardIf pi ) {
		return mTitle.compareTo( pi.getTitle() );
	}
}
