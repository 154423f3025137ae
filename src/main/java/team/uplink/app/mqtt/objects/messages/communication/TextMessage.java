/*
 * Plain text chat message. Both constructors fix the type to TEXT and pass all fields straight to
 * CommMessage with no extra state. The shorter form leaves the update time at 0 and done marks
 * null. The longer one supplies them through the parent's longer constructor.
 */
package team.uplink.app.mqtt.objects.messages.communication;

import java.util.List;

import team.uplink.app.model.objects.ChatReactions;
import team.uplink.app.model.objects.DoneMark;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;

public class TextMessage extends CommMessage {

    /**
     * Sender, quote, reactions, emphasis and favorites come from the caller, unlike admin
     * messages, which null them out.
     */
    public TextMessage(String id,
                       String clientId,
                       String userId,
                       String displayName,
                       String topic,
                       long timestamp,
                       String text,
                       MessageStatus status,
                       long userImgTimestamp,
                       String forwardedFrom,
                       String quotedMessageId,
                       ChatReactions reactions,
                       boolean emphasize, List<String> favorites) {
        super(
                MessageType.TEXT,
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
                emphasize,
                favorites);
    }

    /**
     * Use this form when the update timestamp and done marks are known; the other fields map
     * exactly as in the shorter form.
     */
    public TextMessage(String id, String clientId, String userId, String displayName, String topic, long timestamp, String text, MessageStatus status, long userImgTimestamp, long updateTimestamp, List<DoneMark> doneMarks, String forwardedFrom, String quotedMessageId, ChatReactions reactions, boolean emphasize, List<String> favorites) {
        super(
                MessageType.TEXT,
                id,
                clientId,
                userId,
                displayName,
                topic,
                timestamp,
                text,
                status,
                userImgTimestamp,
                updateTimestamp,
                doneMarks,
                forwardedFrom,
                quotedMessageId,
                reactions,
                emphasize,
                favorites);
    }

}
