/*
 * Package-private reply to a media rename that holds the media name under n and its numeric id
 * under i. It passes the caller's MessageType and StatusCode up to the status-code base class.
 */
package team.uplink.app.mqtt.objects.messages.media;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;

class RenameMediaResponse extends ResponseWithStatusCodeMessage {

    @SerializedName("n")
    private String mMediaName;

    /**
     * A primitive long, so an id missing from the JSON reads back as 0 rather than null.
     */
    @SerializedName("i")
    private long mMediaId;

    public RenameMediaResponse(MessageType messageType,
                               String mediaName, long mediaId,
                               StatusCode statusCode) {
        super(messageType, statusCode);
        mMediaName = mediaName;
        mMediaId = mediaId;
    }

    public String getMediaName() {
        return mMediaName;
    }

    public void setMediaName(String mediaName) {
        mMediaName = mediaName;
    }

    public long getMediaId() {
        return mMediaId;
    }

    public void setMediaId(long mediaId) {
        mMediaId = mediaId;
    }

}
