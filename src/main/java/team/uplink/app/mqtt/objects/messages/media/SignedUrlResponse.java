/*
 * Package-private reply that pairs a media item with a signed URL, the request method to use with
 * it, a topic and a content type, alongside the media's name, id and source. Gson reads and writes
 * each field under its declared key, so renaming a Java field leaves the wire format unchanged,
 * while changing a key does not. The constructor takes the MessageType from the caller and fills
 * all seven fields.
 */
package team.uplink.app.mqtt.objects.messages.media;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.RequestMethod;
import team.uplink.app.mqtt.objects.messages.BaseResponseMessage;

/**
 * Signed url response message.
 *
 * n - media name
 * i - media id
 * r - request method
 * u - signed url
 * t - topic
 * c - content type
 * s - media source
 */
class SignedUrlResponse extends BaseResponseMessage {
    @SerializedName("n")
    private String mMediaName;

    @SerializedName("i")
    private long mMediaId;

    @SerializedName("r")
    private RequestMethod mRequestMethod;

    /**
     * The URL is kept as a plain String that nothing here parses or checks, and a null argument is
     * stored as null.
     */
    @SerializedName("u")
    private String mSignedUrl;

    @SerializedName("t")
    private String mTopic;

    @SerializedName("c")
    private String mContentType;

    @SerializedName("s")
    private String mMediaSrc;

    /**
     * The argument order differs from the field order: the source comes before the id and the
     * signed URL before the topic, so callers must follow this signature.
     */
    public SignedUrlResponse(MessageType messageType,
                             String mediaName, String mediaSrc, long mediaId,
                             RequestMethod requestMethod,
                             String signedUrl, String topic,
                             String contentType) {
        super(messageType);
        mMediaName = mediaName;
        mMediaSrc = mediaSrc;
        mMediaId = mediaId;
        mRequestMethod = requestMethod;
        mSignedUrl = signedUrl;
        mTopic = topic;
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

    public RequestMethod getRequestMethod() {
        return mRequestMethod;
    }

    public void setRequestMethod(RequestMethod requestMethod) {
        mRequestMethod = requestMethod;
    }

    public String getSignedUrl() {
        return mSignedUrl;
    }

    public void setSignedUrl(String signedUrl) {
        mSignedUrl = signedUrl;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        mTopic = topic;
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
