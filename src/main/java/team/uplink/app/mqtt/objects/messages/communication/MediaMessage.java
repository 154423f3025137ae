/*
 * Base for chat messages that carry a file, image or video. Each constructor first stores the
 * shared fields through CommMessage. It then maps the message type to a media type and, for VIDEO,
 * IMAGE or FILE only, builds a BaseMedia holding source, bytes, hash and name. The media accessors
 * below simply delegate to that object. The local download status sits beside it and is never
 * serialized.
 */
package team.uplink.app.mqtt.objects.messages.communication;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.model.objects.ChatReactions;
import team.uplink.app.model.objects.DoneMark;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.objects.media.BaseMedia;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;

public class MediaMessage extends CommMessage {

    /**
     * Media payload written under the JSON key "m"; it stays null when the message type is not
     * VIDEO, IMAGE or FILE.
     */
    @SerializedName("m")
    @Expose
    private BaseMedia mMedia;

    /**
     * Transient, so Gson skips it and a deserialized message has a null status until
     * setDownloadStatus is called.
     */
    private transient MediaDownloadStatus mDownloadStatus;

    public MediaMessage(MessageType messageType,
                        String id,
                        String clientId,
                        String userId,
                        String displayName,
                        String topic,
                        long timestamp,
                        String text,
                        String src,
                        byte[] file,
                        MediaDownloadStatus downloadStatus,
                        String fileHash,
                        String fileName,
                        MessageStatus status,
                        long userImgTimestamp,
                        String forwardedFrom,
                        String quotedMessageId,
                        ChatReactions reactions,
                        boolean emphasize, List<String> favorites) {
        super(messageType,
                id,
                clientId,
                userId,
                displayName,
                topic,
                timestamp,
                text,
                status,
                userImgTimestamp,
                forwardedFrom,
                quotedMessageId,
                reactions,
                emphasize, favorites);

        // Any type outside the three cases below, for example TEXT, leaves mediaType null.
        MediaType mediaType = null;
        switch (messageType) {
            case VIDEO:
                mediaType = MediaType.VIDEO;
                break;
            case IMAGE:
                mediaType = MediaType.IMAGE;
                break;
            case FILE:
                mediaType = MediaType.FILE;
                break;
        }

        // When mediaType is null, mMedia stays null. Every media accessor below dereferences
        // mMedia, so they all need one of the three media types.
        if (mediaType != null) {
            mMedia = new BaseMedia(mediaType, src, file, fileHash, fileName);
        }
        // Stored for every type, even when no media object was built.
        mDownloadStatus = downloadStatus;
    }

    /**
     * Repeats the type-to-media mapping of the shorter constructor, so a change to that mapping
     * must be made in both. It uses the parent overload that also keeps the update timestamp and
     * done marks.
     */
    public MediaMessage(MessageType type, String id, String clientId, String userId, String displayName, String topic, long timestamp, String text, String src, byte[] data, MediaDownloadStatus downloadStatus, String fileHash, String fileName, MessageStatus status, long userImgTimestamp, long updateTimestamp, List<DoneMark> doneMarks, String forwardedFrom, String quotedMessageId, ChatReactions reactions, boolean emphasize, List<String> favorites) {
        super(type, id, clientId, userId, displayName, topic, timestamp, text, status, userImgTimestamp, updateTimestamp, doneMarks, forwardedFrom, quotedMessageId, reactions, emphasize, favorites);
        MediaType mediaType = null;
        switch (type) {
            case VIDEO:
                mediaType = MediaType.VIDEO;
                break;
            case IMAGE:
                mediaType = MediaType.IMAGE;
                break;
            case FILE:
                mediaType = MediaType.FILE;
                break;
        }

        if (mediaType != null) {
            mMedia = new BaseMedia(mediaType, src, data, fileHash, fileName);
        }
        mDownloadStatus = downloadStatus;
    }

    /**
     * Requires mMedia to be non-null, which holds only for VIDEO, IMAGE or FILE messages.
     */
    public MediaType getMediaType() {
        return mMedia.getType();
    }

    public String getMediaSrc() {
        return mMedia.getSrc();
    }

    public void setMediaSrc(String src) {
        mMedia.setSrc(src);
    }

    public byte[] getMediaPreview() {
        return mMedia.getPreview();
    }

    public void setMediaPreview(byte[] preview) {
        mMedia.setPreview(preview);
    }

    public String getMediaHash() {
        return mMedia.getFileHash();
    }

    /**
     * Writes the value that getMediaHash reads back.
     */
    public void setFileHash(String fileHash) {
        mMedia.setFileHash(fileHash);
    }

    /**
     * Delegates to BaseMedia.geName, paired with setMediaName below.
     */
    public String getMediaName() {
        return mMedia.geName();
    }

    public void setMediaName(String fileName) {
        mMedia.setName(fileName);
    }

    public MediaDownloadStatus getDownloadStatus() {
        return mDownloadStatus;
    }

    public void setDownloadStatus(MediaDownloadStatus downloadStatus) {
        mDownloadStatus = downloadStatus;
    }

}
