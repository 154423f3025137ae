/*
 * Extends the group chat adapter for tag chats, where index 0 may hold a typing indicator entry
 * ahead of the real messages. Every method that touches the front of the list checks
 * typingVisible() and shifts by one when it is true, so new messages go in behind the indicator.
 * The newest timestamp is read past it. Older pages are appended at the end, and the oldest
 * timestamp is taken from the last entry. A long click on a message forwards its id tags to the
 * long-click listener.
 */
package team.uplink.app.ui.controller.adapters.chat;

import android.view.View;

import com.rygelouv.audiosensei.player.MediaPlayerHolder;

import java.util.Collections;
import java.util.List;

import team.uplink.app.R;
import team.uplink.app.model.listeners.LongClickedOnMessageListener;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.TypingChatMessage;
import team.uplink.app.ui.objects.listener.LatestMessageVisibleListener;

public class MessengerTagGroupAdapter extends MessengerGroupAdapter implements View.OnLongClickListener {

    private String mGroupTitle;

    public MessengerTagGroupAdapter(List<CommMessage> messages,
                                    LatestMessageVisibleListener latestMessageVisibleListener,
                                    View.OnClickListener onClickListener,
                                    LongClickedOnMessageListener longClickedOnMessageListener,
                                    View.OnClickListener onReplyClickListener,
                                    View.OnClickListener onForwardedClickListener,
                                    MediaPlayerHolder.OnCompletionListener onCompletionListener,
                                    View.OnClickListener openQuotedMessageListener,
                                    int mediaType) {
        // The final base argument is always true here, unlike the user group adapter, which passes
        // its own flag.
        super(messages, latestMessageVisibleListener, onClickListener, longClickedOnMessageListener, onReplyClickListener,
                onForwardedClickListener, onCompletionListener, openQuotedMessageListener,  mediaType, true);
    }

    @Override
    public long getOldestTimestamp() {
        if (getMessages().size() > 0) {
            // One below the last, oldest message's timestamp; a last timestamp of 500 gives 499.
            return getMessages().get(getMessages().size()-1).getTimestamp() - 1;
        }
        // Fixed fallback used when the list is empty.
        return 4102358400000000L;
    }

    @Override
    public int updateMessages(List<? extends CommMessage> messages) {
        // The typing state is read before the list is cleared, because the indicator entry is
        // about to be removed.
        boolean isTyping = typingVisible();

        if (messages != null) {
            int size = getMessages().size();
            getMessages().clear();
            // An empty incoming list leaves the adapter empty with no indicator, even if typing
            // was visible.
            if (messages.size() > 0) {
                if (isTyping) { // add the typing indicator message
                    // A fresh indicator entry is put at index 0 so the real messages follow it.
                    TypingChatMessage indicatorMessage = new TypingChatMessage();
                    getMessages().add(indicatorMessage);

                }
                getMessages().addAll(messages);
            }
            // Every old row is removed and the whole new list is inserted, including the indicator
            // if one was re-added.
            notifyItemRangeRemoved(0, size);
            notifyItemRangeInserted(0, getMessages().size());
            // The count returned excludes the indicator entry.
            return messages.size();
        } else {
            return 0;
        }
    }

    @Override
    public long getNewestTimestamp() {
        if (getMessages().size() > 0) {
            // When the indicator sits at index 0, the newest real message is at index 1; null
            // entries fall through, and -1 is returned.
            if (typingVisible() && getMessages().size() > 1 && getMessages().get(1) != null) {
                return getMessages().get(1).getTimestamp();
            } else if (getMessages().get(0) != null) {
                return getMessages().get(0).getTimestamp();
            }
        }
        return -1;
    }

    @Override
    public boolean addNewerMessage(CommMessage message) {
        if (message != null) {

            // The unread count is updated with whether the sender is the logged-in user, before
            // the message is placed.
            updateUnreadCount(MyUserManager.getInstance().isMyUserId(message.getUserId()));

            // With the indicator showing, a new message goes to position 1 so the indicator stays
            // on top.
            int position = typingVisible()?1:0; // check if typing visible, add at 1 position else add at 0
            getMessages().add(position, message);
            notifyItemInserted(position);
            return true;
        }
        return false;
    }

    @Override
    public int addOlderMessages(List<? extends CommMessage> messages) {
        if (messages != null && messages.size() > 0) {
            int itemsCount = messages.size();
            final int sizeBefore = getMessages().size();
            // Older pages are appended after the current last entry, and the notified range starts
            // at the size before the append.
            getMessages().addAll(getMessages().size(), messages);
            notifyItemRangeInserted(sizeBefore, itemsCount);
            return itemsCount;
        } else {
            return 0;
        }
    }

    public int getIgnoredCountBefore(int position) {
        return getIgnoredCountBeforeTimestamp(getMessages().get(position).getTimestamp());
    }

    private int getIgnoredCountBeforeTimestamp(long timestamp) {
        return 0;
    }

    public List<CommMessage> getAllMessages() {
        List<CommMessage> messages = getMessages();
        // Sorts the live list in place and returns it; the view is not notified of the new order.
        Collections.sort(messages);
        return messages;
    }

    @Override
    public void removeMessagesFromUser(String userId) {
        // implementation not needed in tag chat
    }

    //---- SetView Behaviors for ViewHolders -----

    @Override
    protected void setHeaderView(HeaderViewHolder viewHolder) {
    }

    @Override
    public boolean onLongClick(View v) {
        // Forwards the tagged message and user id to the long-click listener and consumes the
        // event.
        String messageId = (String) v.getTag(R.string.tag_msg_id);
        String userId = (String) v.getTag(R.string.tag_msg_user_id);
        getLongClickedOnMessageListener().onLongClickedOnMessage(messageId, userId);
        return true;
    }
}
