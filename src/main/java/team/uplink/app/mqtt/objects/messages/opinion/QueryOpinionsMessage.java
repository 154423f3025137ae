/*
 * Request payload with a timestamp under "t", a query string under "q" and an int offset under
 * "o". Each class maps its own keys, so "o" is an int here, while the opinion replies use "o" for
 * a list.
 */
package team.uplink.app.mqtt.objects.messages.opinion;

import com.google.gson.annotations.SerializedName;

public class QueryOpinionsMessage {
    @SerializedName("t")
    private long mTimestamp;

    @SerializedName("q")
    private String mQuery;

    @SerializedName("o")
    private int mOffset;

    public QueryOpinionsMessage(long timestamp, String query, int offset) {
        mTimestamp = timestamp;
        mQuery = query;
        // The offset is stored as given; the constructor does not check its range or sign.
        mOffset = offset;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        this.mTimestamp = timestamp;
    }

    public String getQuery() {
        return mQuery;
    }

    public void setQuery(String query) {
        this.mQuery = query;
    }

    public int getOffset() {
        return mOffset;
    }

    public void setOffset(int offset) {
        this.mOffset = offset;
    }
}
