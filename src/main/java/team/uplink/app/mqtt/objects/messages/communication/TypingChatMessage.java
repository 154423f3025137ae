/*
 * Typing indicator with no sender, topic or text; its id is the negated current milliseconds, e.g.
 * "-5".
 */
package team.uplink.app.mqtt.objects.messages.communication;

import team.uplink.app.mqtt.objects.enums.MessageType;

public class TypingChatMessage extends CommMessage {

    public TypingChatMessage() {
        super(MessageType.TYPING, String.valueOf(-System.currentTimeMillis()), null, null, null, null, -1, null, null, -1, null, null, null, false, null);
    }

}
