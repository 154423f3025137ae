/*
 * Carries the reply to a private signed-URL request as a Gson-mapped object holding the media's
 * name, id, request method, topic and content type, each under the one-letter JSON key on its
 * field. The constructor fills all five fields and hands MessageType.UNKNOWN to the base class, so
 * callers cannot choose the message type. The setters each replace one field after construction,
 * with no checks.
 */
package team.uplink.app.mqtt.objects.messages.media;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.RequestMethod;
import team.uplink.app.mqtt.objects.messages.BaseResponseMessage;

public class PrivateSignedUrlResponse extends BaseResponseMessage {

    @SerializedName("n")
    private String mMediaName;

    /**
     * The id is a String here, while the other media messages shown hold key i as a long.
     */
    @SerializedName("i")
    private String mMediaId;

    @SerializedName("r")
    private RequestMethod mRequestMethod;

    @SerializedName("t")
    private String mTopic;

    @SerializedName("c")
    private String mContentType;

    public PrivateSignedUrlResponse(String mediaName, String mediaId,
                                    RequestMethod requestMethod,
                                    String topic, String contentType) {
        // The type passed up is UNKNOWN whatever arguments are given.
        super(MessageType.UNKNOWN);
        mMediaName = mediaName;
        mMediaId = mediaId;
        mRequestMethod = requestMethod;
        mTopic = topic;
        mContentType = contentType;
    }

    public String getMediaName() {
        return mMediaName;
    }

    public void setMediaName(String mediaName) {
        mMediaName = mediaName;
    }

    public String getMediaId() {
        return mMediaId;
    }

    public void setMediaId(String mediaId) {
        mMediaId = mediaId;
    }

    public RequestMethod getRequestMethod() {
        return mRequestMethod;
    }

    public void setRequestMethod(RequestMethod requestMethod) {
        mRequestMethod = requestMethod;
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
}
