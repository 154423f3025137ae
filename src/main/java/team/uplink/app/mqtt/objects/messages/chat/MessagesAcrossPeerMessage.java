/*
 * Plain Gson data holder naming a peer group and a timestamp. It extends no base class, so it
 * carries no type, status or id, and its JSON has only the keys "j" and "x".
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

public class MessagesAcrossPeerMessage {
    @SerializedName("j")
    private String mPeerGroupId;
    /**
     * The timestamp uses key "x" here, not the "t" used by RebelchMessage and ReburpMessage.
     */
    @SerializedName("x")
    private long mTimestamp;

    public MessagesAcrossPeerMessage(String peerGroupId, long timestamp) {
        mPeerGroupId = peerGroupId;
        mTimestamp = timestamp;
    }

    public String getPeerGroupId() {
        return mPeerGroupId;
    }

    public void setPeerGroupId(String peerGroupId) {
        mPeerGroupId = peerGroupId;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }
}
