/*
 * Image message. Both constructors fix the type to IMAGE and forward all data to MediaMessage,
 * which stores source, preview bytes, hash and name in an IMAGE media object. The shorter form
 * leaves update time and done marks at their defaults. The longer form also supplies them and
 * calls the parent's longer constructor. No other behavior is added beyond the fixed type.
 */
package team.uplink.app.mqtt.objects.messages.communication;

import java.util.List;

import team.uplink.app.model.objects.ChatReactions;
import team.uplink.app.model.objects.DoneMark;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;

public class ImageMessage extends MediaMessage {

    /**
     * The preview bytes fill the media byte slot; downloadStatus is kept locally by MediaMessage
     * and not serialized.
     */
    public ImageMessage(String id,
                        String clientId,
                        String userId,
                        String displayName,
                        String topic,
                        long timestamp,
                        String text,
                        String src,
                        byte[] preview,
                        MediaDownloadStatus downloadStatus,
                        String fileHash,
                        String fileName,
                        MessageStatus status,
                        long userImgTimestamp,
                        String forwardedFrom,
                        String quotedMessageId,
                        ChatReactions reactions,
                        boolean emphasize, List<String> favorites) {
        super(
                MessageType.IMAGE,
                id,
                clientId,
                userId,
                displayName,
                topic,
                timestamp,
                text,
                src,
                preview,
                downloadStatus,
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
     * The argument named senderId is passed in the parent's forwardedFrom position, so it ends up
     * in mForwardedFrom, not mSenderId.
     */
    public ImageMessage(String id, String clientId, String userId, String displayName, String topic, long timestamp, String text, String src, byte[] preview, MediaDownloadStatus downloadStatus, String fileHash, String fileName, MessageStatus status, long userImgTimestamp, long updateTimestamp, List<DoneMark> doneMarks, String senderId, String quotedMessageId, ChatReactions reactions, boolean emphasize, List<String> favorites) {
        super(
                MessageType.IMAGE,
                id,
                clientId,
                userId,
                displayName,
                topic,
                timestamp,
                text,
                src,
                preview,
                downloadStatus,
                fileHash,
                fileName,
                status,
                userImgTimestamp,
                updateTimestamp,
                doneMarks,
                senderId,
                quotedMessageId,
                reactions,
                emphasize, favorites);
    }

}
