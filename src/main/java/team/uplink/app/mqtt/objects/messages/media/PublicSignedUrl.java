/*
 * Describes media reachable through a public URL: its name, numeric id, content type and source,
 * each mapped by Gson to a one-letter key. The caller's MessageType goes straight to the base
 * class. The other constructor arguments fill the fields, and the getters and setters expose them
 * one by one.
 */
package team.uplink.app.mqtt.objects.messages.media;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.BaseResponseMessage;

public class PublicSignedUrl extends BaseResponseMessage {

    @SerializedName("n")
    private String mMediaName;

    @SerializedName("i")
    private long mMediaId;

    @SerializedName("c")
    private String mContentType;

    /**
     * Key s holds the source, which the constructor takes second, before the id, although it is
     * declared last.
     */
    @SerializedName("s")
    private String mMediaSrc;

    public PublicSignedUrl(MessageType messageType, String mediaName,
                           String mediaSrc, long mediaId,
                           String contentType) {
        super(messageType);
        mMediaName = mediaName;
        mMediaSrc = mediaSrc;
        mMediaId = mediaId;
        mContentType = contentType;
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

    public String getContentType() {
        return mContentType;
    }

    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    public String getMediaSrc() {
        return mMediaSrc;
    }

    public void setMediaSrc(String mediaSrc) {
        mMediaSrc = mediaSrc;
    }

}
