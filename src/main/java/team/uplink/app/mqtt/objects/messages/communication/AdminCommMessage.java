/*
 * Models an administrative chat event of type ADMIN. Besides the shared message fields it carries
 * an admin-event kind and the id of the object the event concerns. The shorter constructor leaves
 * update time and done marks at the parent defaults (0 and null), while the longer one sets them.
 * Both pass null for forwarding, quoting, reactions and favorites, and false for emphasis. The
 * static factories all build the id from the current milliseconds, the topic and a caller id; they
 * differ only in the timestamp they store: scaled current time, -1, or a value from the caller.
 */
package team.uplink.app.mqtt.objects.messages.communication;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.model.objects.DoneMark;
import team.uplink.app.mqtt.objects.enums.AdminMessageType;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;

public class AdminCommMessage extends CommMessage {

    /**
     * Kind of admin event, written to JSON under the key "y".
     */
    @SerializedName("y")
    @Expose
    private AdminMessageType mAdminMessageType;
    /**
     * Id of the object the admin event refers to, written to JSON under the key "o".
     */
    @SerializedName("o")
    @Expose
    private String mObjectId;

    public AdminCommMessage(String id,
                            String clientId,
                            String userId,
                            String displayName,
                            String topic,
                            long timestamp,
                            String text,
                            MessageStatus status,
                            long userImgTimestamp,
                            AdminMessageType adminMessageType,
                            String objectId) {
        // Admin messages are built without a forward source, quoted message, reactions or
        // favorites, and are never emphasized, so those parent slots get null and false.
        super(
                MessageType.ADMIN,
                id,
                clientId,
                userId,
                displayName,
                topic,
                timestamp,
                text,
                status,
                userImgTimestamp,
                null,
                null,
                null,
                false, null);
        mAdminMessageType = adminMessageType;
        mObjectId = objectId;
    }

    public AdminCommMessage(String id, String clientId, String userId, String displayName, String topic, long timestamp, String text, MessageStatus status, long userImgTimestamp, AdminMessageType adminMessageType, String objectId, long updateTimestamp, List<DoneMark> doneMarks) {
        // Same mapping as the shorter constructor, but goes through the parent overload that also
        // stores the update timestamp and the done marks.
        super(
                MessageType.ADMIN,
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
                null,
                null,
                null,
                false, null);
        mAdminMessageType = adminMessageType;
        mObjectId = objectId;
    }

    /**
     * The id is millis + topic + userId; for example millis 5, topic "room" and userId "42" give
     * "5room42". The timestamp is millis times 1000, so 5 becomes 5000. The userId argument fills
     * the client-id slot and senderId fills the user-id slot. currentTimeMillis is called twice,
     * so the id and the timestamp can come from different milliseconds.
     */
    public static AdminCommMessage createNewMessage(String topic,
                                                    String userId,
                                                    String senderId,
                                                    String displayName,
                                                    String text,
                                                    MessageStatus status,
                                                    long userImgTimestamp,
                                                    AdminMessageType adminMessageType,
                                                    String objectId) {
        return new AdminCommMessage(
                String.valueOf(System.currentTimeMillis()) + topic + userId,
                userId,
                senderId,
                displayName,
                topic,
                System.currentTimeMillis() * 1000,
                text,
                status,
                userImgTimestamp,
                adminMessageType,
                objectId);
    }

    /**
     * Builds the id the same way as createNewMessage but stores a timestamp of -1. Because
     * CommMessage.compareTo puts larger timestamps first, this message sorts after every message
     * with a non-negative timestamp.
     */
    public static AdminCommMessage createNewGroupCreatedMessage(String topic,
                                                                String userId,
                                                                String senderId,
                                                                String displayName,
                                                                String text,
                                                                MessageStatus status,
                                                                long userImgTimestamp,
                                                                AdminMessageType adminMessageType,
                                                                String objectId) {
        return new AdminCommMessage(
                String.valueOf(System.currentTimeMillis()) + topic + userId,
                userId,
                senderId,
                displayName,
                topic,
                -1,
                text,
                status,
                userImgTimestamp,
                adminMessageType,
                objectId);
    }

    public AdminMessageType getAdminMessageType() {
        return mAdminMessageType;
    }

    public void setAdminMessageType(AdminMessageType adminMessageType) {
        mAdminMessageType = adminMessageType;
    }

    public String getObjectId() {
        return mObjectId;
    }

    public void setObjectId(String objectId) {
        mObjectId = objectId;
    }

    /**
     * Unlike the nine-argument overload, this one stores the caller's timestamp unscaled and
     * builds the id from clientId, e.g. millis 5, topic "room", clientId "c" give "5roomc". Here
     * clientId and userId go straight into their matching slots.
     */
    public static AdminCommMessage createNewMessage(String topic, String clientId, String userId, String displayName, long timestamp, String text, MessageStatus status, long senderImgTimestamp, AdminMessageType adminMessageType, String objectId) {
        return new AdminCommMessage(
                String.valueOf(System.currentTimeMillis()) + topic + clientId,
                clientId,
                userId,
                displayName,
                topic,
                timestamp,
                text,
                status,
                senderImgTimestamp,
                adminMessageType,
                objectId);
    }
}
