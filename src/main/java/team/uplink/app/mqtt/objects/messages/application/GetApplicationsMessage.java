package team.uplink.app.mqtt.objects.messages.application;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetApplicationsMessage {
    @SerializedName("y")
    private long mTimestamp;
    @SerializedName("t")
    private List<String> mTags;
    @SerializedName("q")
    private String mQuery;

    public GetApplicationsMessage(long timestamp, List<String> tags, String query) {
        mTimestamp = timestamp;
        mTags = tags;
        mQuery = query;
    }
}
