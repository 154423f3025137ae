/*
 * Response typed MESSAGE_FORWARDED by default, with a second constructor that takes the type from
 * the caller; the class declares no fields of its own.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import java.util.List;

import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class ForwardMessageResponse extends ResponseWithStatusCodeAndIdMessage {

    /**
     * Only the status code and id reach the superclass, with the type fixed. The other arguments
     * are not assigned anywhere, so they do not appear in the serialized JSON.
     */
    public ForwardMessageResponse(String mTopicFrom, String mMessageId, String mTopicTo, List<String> nickname, String mText, GroupType mGroupType, String mName, List<String> mParticipants, StatusCode mStatusCode, long mId) {
        super(MessageType.MESSAGE_FORWARDED, mStatusCode, mId);
    }

    /**
     * Takes the same parameters after a leading MessageType, which replaces MESSAGE_FORWARDED as
     * the "ty" value.
     */
    public ForwardMessageResponse(MessageType type, String mTopicFrom, String mMessageId, String mTopicTo, List<String> nickname, String mText, GroupType mGroupType, String mName, List<String> mParticipants, StatusCode mStatusCode, long mId) {
        super(type, mStatusCode, mId);
    }
}
