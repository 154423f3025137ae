/*
 * Pairs a timestamp with a user ID under the JSON keys t and u, with plain getters and setters and
 * no checks on either value.
 */
package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

public class DoneMark {
    @SerializedName("t")
    private long mTimestamp;
    
    
    @SerializedName("u")
    private String mUserId;
    
    
    public DoneMark(long timestamp, String userId) {
        mTimestamp = timestamp;
        mUserId = userId;
    }
    
    
    public long getTimestamp() {
        return mTimestamp;
    }
    
    
    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }
    
    
    public String getUserId() {
        return mUserId;
    }
    
    
    public void setUserId(String userId) {
        mUserId = userId;
    }
}
