/*
 * File-attachment message. Both constructors fix the type to FILE and hand everything to
 * MediaMessage, which wraps source, bytes, hash and name in a FILE media object. The first
 * constructor takes no source and passes null in that slot. The second accepts a source plus the
 * update time and done marks, and uses the matching longer parent constructor.
 */
package team.uplink.app.mqtt.objects.messages.communication;

import java.util.List;

import team.uplink.app.model.objects.ChatReactions;
import team.uplink.app.model.objects.DoneMark;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;

public class DataMessage extends MediaMessage {

    /**
     * fileData fills the parent's byte-array slot, the same slot image and video messages use for
     * their preview.
     */
    public DataMessage(String id,
                       String clientId,
                       String userId,
                       String displayName,
                       String topic,
                       long timestamp,
                       String text,
                       byte[] fileData,
                       MediaDownloadStatus fileDownloadStatus,
                       String fileHash,
                       String fileName,
                       MessageStatus status,
                       long userImgTimestamp,
                       String forwardedFrom,
                       String quotedMessageId,
                       ChatReactions reactions,
                       boolean emphasize, List<String> favorites) {
        // The null is the src argument, so media built here has no source until setMediaSrc is
        // called.
        super(
                MessageType.FILE,
                id,
                clientId,
                userId,
                displayName,
                topic,
                timestamp,
                text,
                null,
                fileData,
                fileDownloadStatus,
                fileHash,
                fileName,
                status,
                userImgTimestamp,
                forwardedFrom,
                quotedMessageId,
                reactions,
                emphasize, favorites);
    }

    /**
     * Passes src through and uses the parent overload that also stores the update timestamp and
     * done marks; the mapping is otherwise identical to the shorter constructor.
     */
    public DataMessage(String id, String clientId, String userId, String displayName, String topic, long timestamp, String text, String src, byte[] data, MediaDownloadStatus downloadStatus, String fileHash, String name, MessageStatus status, long userImgTimestamp, long updateTimestamp, List<DoneMark> doneMarks, String forwardedFrom, String quotedMessageId, ChatReactions reactions, boolean emphasize, List<String> favorites) {
        super(
                MessageType.FILE,
                id,
                clientId,
                userId,
                displayName,
                topic,
                timestamp,
                text,
                src,
                data,
                downloadStatus,
                fileHash,
                name,
                status,
                userImgTimestamp,
                updateTimestamp,
                doneMarks,
                forwardedFrom,
                quotedMessageId,
                reactions,
                emphasize, favorites);
    }

}
