package team.uplink.app.model.listeners;

/**
 * Told when the user long-clicks a message (or taps its menu icon), so the screen can offer the
 * actions for that message.
 */
public interface LongClickedOnMessageListener {

    void onLongClickedOnMessage(String messageId, String userId);
}
