/*
 * Carries what is needed to send one media item: the local file path, the message type, a file
 * name, a MIME type and accompanying text, all kept mutable through setters.
 */
package team.uplink.app.model.objects;

import team.uplink.app.mqtt.objects.enums.MessageType;

public class MediaRequestData {
    private String mFilePath;
    private MessageType mType;
    private String mFilename;
    private String mText;
    private String mMimeType;

    /**
     * The text is not a constructor argument; it starts empty rather than null and is set
     * afterwards with setText.
     */
    public MediaRequestData(String path, MessageType type, String filename, String mimeType) {
        mFilePath = path;
        mType = type;
        mFilename = filename;
        mText = "";
        mMimeType = mimeType;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String path) {
        mFilePath = path;
    }

    public MessageType getType() {
        return mType;
    }

    public void setType(MessageType type) {
        mType = type;
    }

    public String getFilename() {
        return mFilename;
    }

    public void setFilename(String filename) {
        mFilename = filename;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }
}
