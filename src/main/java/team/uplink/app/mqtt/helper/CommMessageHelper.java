/*
 * Builds outgoing chat messages, turns stored messages into one-line previews, and pulls web links
 * out of message text. createNewTextMessage fills a PENDING TextMessage from the signed-in user's
 * data in MyUserManager and stores it through DbChatsManager before returning it. The
 * getLastMessageText variants pick a sender prefix or a fixed blocked-user string and hand the
 * prefix to getTextRepresentation, which builds the preview by message type using
 * getEmojiByUnicode. The two link methods use different matchers: Android's web URL pattern for
 * all links, and the autolink library for the first link.
 */
package team.uplink.app.mqtt.helper;

import android.net.Uri;
import android.util.Patterns;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;

import org.nibor.autolink.LinkExtractor;
import org.nibor.autolink.LinkSpan;
import org.nibor.autolink.LinkType;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.RealPathUtil;
import team.uplink.app.model.helper.UsersHelper;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.mqtt.objects.messages.communication.TextMessage;
import team.uplink.app.mqtt.objects.wrapper.CommMessageWrapper;

public class CommMessageHelper {

    /**
     * Unicode code points passed to getEmojiByUnicode to mark media previews and done marks.
     */
    public static final int AUDIO_EMOJI_UNICODE = 0x1F399;
    public static final int IMAGE_EMOJI_UNICODE = 0x1F4F7;
    public static final int VIDEO_EMOJI_UNICODE = 0x1F3AC;
    public static final int FILE_EMOJI_UNICODE = 0x1F4C4;
    public static final int CHECK_MARK_EMOJI_UNICODE = 0x2714;

    /**
     * method initialize new instance of TextMessage and stores message in db
     *
     * @param textMessage     text
     * @param senderId        conversation receiver
     * @param replyToCommMessage What message user is replying to
     * @return commMessage
     */
    public static CommMessage createNewTextMessage(String textMessage, String senderId, CommMessage replyToCommMessage) {
        // A null reply target leaves replyTo null, so the new message is not a reply.
        String replyTo = replyToCommMessage != null ? replyToCommMessage.getId() : null;
        // The message starts with id "-1" and PENDING status; one time argument is
        // currentTimeMillis times 1000, so a reading of 5 ms becomes 5000, while a later argument
        // keeps plain milliseconds.
        TextMessage newMessage = new TextMessage(String.valueOf(-1), MyUserManager.getInstance().getClientId(),
                MyUserManager.getInstance().getUserId(), MyUserManager.getInstance().getUsername(), senderId, System.currentTimeMillis() * 1000, textMessage,
                MessageStatus.PENDING, System.currentTimeMillis(), null, replyTo, null, false, null);
        // The message is written to the database before it is returned, and the string the insert
        // returns is then stored on it through setSenderId.
        String dbId = DbChatsManager.insertMessage(newMessage);
        newMessage.setSenderId(dbId);

        return newMessage;
    }

    /**
     * The prefix depends on the message's user id: none for the signed-in user, the display name
     * plus ": " for others, and a fixed resource string for blocked senders, without reading the
     * message body.
     */
    public static String getLastMessageText(CommMessage message) {
        if (MyUserManager.getInstance().isMyUserId(message.getUserId()))
            return getTextRepresentation(null, message);
        else if (!UsersHelper.isUserBlocked(message.getUserId()))
            return getTextRepresentation(message.getDisplayName() + ": ", message);
        else
            return MyApplication.Companion.getContext().getResources().getString(R.string.msg_from_blocked_user);
    }

    /**
     * Makes the same choice as the CommMessage variant, but the sender id and name come from the
     * wrapper while the preview is built from the wrapped message.
     */
    public static String getLastMessageText(CommMessageWrapper wrapper) {
        if (MyUserManager.getInstance().isMyUserId(wrapper.getUserId()))
            return getTextRepresentation(null, wrapper.getMessage());
        else if (!UsersHelper.isUserBlocked(wrapper.getUserId()))
            return getTextRepresentation(wrapper.getUsername() + ": ", wrapper.getMessage());
        else
            return MyApplication.Companion.getContext().getResources().getString(R.string.msg_from_blocked_user);
    }

    /**
     * The result is the check mark, then the prefix, then the type summary; with done marks
     * present, prefix "X: " and text "hi", it is the check-mark emoji, a space, then "X: hi".
     */
    public static String getTextRepresentation(String preMessageText, CommMessage message) {
        StringBuilder messageBuilder = new StringBuilder("");

        if (message.getDoneMarks() != null && message.getDoneMarks().size() > 0) {
            messageBuilder.append(getEmojiByUnicode(CHECK_MARK_EMOJI_UNICODE));
            messageBuilder.append(" ");
        }

        // A null or empty prefix adds nothing, which is how the signed-in user's own messages get
        // no name.
        if (preMessageText != null && preMessageText.length() > 0) {
            messageBuilder.append(preMessageText);
        }

        // Own and others' messages get the same per-type summary; only others are checked against
        // the block list first.
        if (MyUserManager.getInstance().isMyUserId(message.getUserId())) {

            // The switch has no default, so a type without a case adds nothing, leaving just the
            // check mark and prefix.
            switch (message.getType()) {

                case TEXT:
                    messageBuilder.append(message.getText());
                    break;
                case IMAGE:
                    // IMAGE treats the message as a MediaMessage and reads its media path as a
                    // local file; a MIME type of exactly "image/gif" gets the gif label, and
                    // anything else, including null, gets the image label.
                    if ("image/gif".equals(RealPathUtil.getMimeType(Uri.fromFile(new File(((MediaMessage) message).getMediaSrc()))))) {
                        messageBuilder.append(getEmojiByUnicode(IMAGE_EMOJI_UNICODE));
                        messageBuilder.append(" ");
                        messageBuilder.append(MyApplication.Companion.getContext().getResources().getString(R.string.gif));
                    } else {
                        messageBuilder.append(getEmojiByUnicode(IMAGE_EMOJI_UNICODE));
                        messageBuilder.append(" ");
                        messageBuilder.append(MyApplication.Companion.getContext().getResources().getString(R.string.image));
                    }
                    break;
                case FILE:
                    // FILE checks the type before casting; a non-media message or a non-audio path
                    // gets the generic file label.
                    if (message instanceof MediaMessage &&
                            MediaUtils.isAudioFile(((MediaMessage) message).getMediaSrc())) {
                        messageBuilder.append(getEmojiByUnicode(AUDIO_EMOJI_UNICODE));
                        messageBuilder.append(" ");
                        messageBuilder.append(MyApplication.Companion.getContext().getResources().getString(R.string.audio));
                    } else {
                        messageBuilder.append(getEmojiByUnicode(FILE_EMOJI_UNICODE));
                        messageBuilder.append(" ");
                        messageBuilder.append(MyApplication.Companion.getContext().getResources().getString(R.string.file));
                    }
                    break;
                case VIDEO:
                    messageBuilder.append(getEmojiByUnicode(VIDEO_EMOJI_UNICODE));
                    messageBuilder.append(" ");
                    messageBuilder.append(MyApplication.Companion.getContext().getResources().getString(R.string.video));
                    break;
                case ADMIN:
                    messageBuilder.append(message.getText());
                    break;
            }
        } else {
            // A blocked sender returns the fixed string at once, dropping any check mark and
            // prefix already built.
            if (UsersHelper.isUserBlocked(message.getUserId())) {
                return MyApplication.Companion.getContext().getResources().getString(R.string.msg_from_blocked_user);
            } else {

                switch (message.getType()) {

                    case TEXT:
                        messageBuilder.append(message.getText());
                        break;
                    case IMAGE:
                        if ("image/gif".equals(RealPathUtil.getMimeType(Uri.fromFile(new File(((MediaMessage) message).getMediaSrc()))))) {
                            messageBuilder.append(getEmojiByUnicode(IMAGE_EMOJI_UNICODE));
                            messageBuilder.append(" ");
                            messageBuilder.append(MyApplication.Companion.getContext().getResources().getString(R.string.gif));
                        } else {
                            messageBuilder.append(getEmojiByUnicode(IMAGE_EMOJI_UNICODE));
                            messageBuilder.append(" ");
                            messageBuilder.append(MyApplication.Companion.getContext().getResources().getString(R.string.image));
                        }
                        break;
                    case FILE:
                        if (message instanceof MediaMessage &&
                                MediaUtils.isAudioFile(((MediaMessage) message).getMediaSrc())) {
                            messageBuilder.append(getEmojiByUnicode(AUDIO_EMOJI_UNICODE));
                            messageBuilder.append(" ");
                            messageBuilder.append(MyApplication.Companion.getContext().getResources().getString(R.string.audio));
                        } else {
                            messageBuilder.append(getEmojiByUnicode(FILE_EMOJI_UNICODE));
                            messageBuilder.append(" ");
                            messageBuilder.append(MyApplication.Companion.getContext().getResources().getString(R.string.file));
                        }
                        break;
                    case VIDEO:
                        messageBuilder.append(getEmojiByUnicode(VIDEO_EMOJI_UNICODE));
                        messageBuilder.append(" ");
                        messageBuilder.append(MyApplication.Companion.getContext().getResources().getString(R.string.video));
                        break;
                    case ADMIN:
                        messageBuilder.append(message.getText());
                        break;
                }
            }
        }

        return messageBuilder.toString();
    }

    /**
     * Character.toChars gives a surrogate pair above 0xFFFF, so 0x1F4F7 becomes a two-char String
     * and 0x2714 a one-char String; an invalid code point throws IllegalArgumentException.
     */
    public static String getEmojiByUnicode(int unicode) {
        return new String(Character.toChars(unicode));
    }

    /**
     * Returns each Patterns.WEB_URL match in order as a raw List of Strings, empty when nothing
     * matches; null text throws because Pattern.matcher does not accept null.
     */
    public static List extractLinks(String text) {
        List links = new ArrayList();

        Matcher m = Patterns.WEB_URL.matcher(text);
        while (m.find()) {
            String url = m.group();
            links.add(url);
        }

        return links;
    }

    /**
     * Returns null for null text or when no link is found, otherwise the first link as a substring
     * of the input.
     */
    public static String extractFirstLink(String text) {
        String resultLink = null;

        if (text != null) {

            // Only the URL and WWW link types are extracted, so e-mail addresses are never
            // returned.
            LinkExtractor linkExtractor = LinkExtractor.builder()
                    .linkTypes(EnumSet.of(LinkType.URL, LinkType.WWW)) // limit to URLs
                    .build();

            // Matching runs on a lowercased copy, but the span indices are applied to the original
            // text, so the returned link keeps its original letter case.
            Iterable<LinkSpan> links = linkExtractor.extractLinks(text.toLowerCase());

            if (links.iterator().hasNext()) {
                LinkSpan span = links.iterator().next();
                resultLink = text.substring(span.getBeginIndex(), span.getEndIndex());
            }
        }

        return resultLink;
    }
}
