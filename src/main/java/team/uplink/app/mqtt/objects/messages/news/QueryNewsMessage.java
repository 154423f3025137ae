/*
 * Search request for news with a long timestamp under t, a query string under q, an int offset
 * under o and a tag list under g, sent without a message base class. GetNewsMessage puts its
 * timestamp under y and its tags under t, whereas this class uses t for the timestamp.
 */
package team.uplink.app.mqtt.objects.messages.news;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class QueryNewsMessage {

    @SerializedName("t")
    private long mTimestamp;

    @SerializedName("q")
    private String mQuery;

    /**
     * An int offset, so a value missing from the JSON reads as 0.
     */
    @SerializedName("o")
    private int mOffset;

    @SerializedName("g")
    private List<String> mTags;

    public QueryNewsMessage(long timestamp, String query,
                            int offset, List<String> tags) {
        mTimestamp = timestamp;
        mQuery = query;
        mOffset = offset;
        mTags = tags;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public String getQuery() {
        return mQuery;
    }

    public void setQuery(String query) {
        mQuery = query;
    }

    public int getOffset() {
        return mOffset;
    }

    public void setOffset(int offset) {
        mOffset = offset;
    }

    public List<String> getTags() {
        return mTags;
    }

    public void setTags(List<String> tags) {
        mTags = tags;
    }

}
