/*
 * Holds the action code and keys for replying inline from a notification: the reply text, its
 * topic and the group type.
 */
package team.uplink.app.mqtt.util;

public class NotificationReplyUtils
{
    public static final int NOTIFICATION_INLINE_ACTION = 1;
    public static final String KEY_INLINE_REPLY = "not_reply_msg";
    public static final String KEY_INLINE_TOPIC = "not_reply_topic";
    public static final String KEY_INLINE_GROUP_TYPE = "not_reply_grouptype";
}
