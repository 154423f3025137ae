/*
 * Extends the group chat adapter for group chats with users, keeping a member list and a title for
 * the header row that announces the group's creation. Whether the typing indicator is shown comes
 * from the constructor. When it is shown, index 0 is the indicator, so new messages are inserted
 * at index 1 and the newest timestamp is read from there. Older pages are appended at the end, and
 * members can be added or removed.
 */
package team.uplink.app.ui.controller.adapters.chat;

import android.view.View;

import com.rygelouv.audiosensei.player.MediaPlayerHolder;

import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.listeners.LongClickedOnMessageListener;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.objects.User;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.ui.objects.listener.LatestMessageVisibleListener;

public class MessengerUserGroupAdapter extends MessengerGroupAdapter implements View.OnLongClickListener {

    private String mGroupTitle;
    private List<User> mMembers;

    public MessengerUserGroupAdapter(List<CommMessage> messages,
                                    List<User> members,
                                    LatestMessageVisibleListener latestMessageVisibleListener,
                                    String groupTitle,
                                    boolean isTypingVisible,
                                    View.OnClickListener onClickListener,
                                    LongClickedOnMessageListener longClickedOnMessageListener,
                                    View.OnClickListener onReplyClickListener,
                                    View.OnClickListener onForwardedClickListener,
                                    MediaPlayerHolder.OnCompletionListener onCompletionListener,
                                    View.OnClickListener openQuotedMessageListener,
                                    int mediaType) {
        // The caller's isTypingVisible flag decides whether the base class reserves index 0 for
        // the typing indicator.
        super(messages, latestMessageVisibleListener, onClickListener, longClickedOnMessageListener, onReplyClickListener,
                onForwardedClickListener, onCompletionListener, openQuotedMessageListener, mediaType, isTypingVisible);
        // The given list is stored as it is, so addMember and removeMember change the caller's
        // list as well.
        mMembers = members;
        mGroupTitle = groupTitle;
    }

    public void addMember(User member) {
        mMembers.add(member);
    }

    public void addMembers(List<User> member) {
        mMembers.addAll(member);
    }

    /**
     * Only the first member with a matching id is removed; the loop stops there, so duplicate ids
     * keep their later entries.
     */
    public void removeMember(String memberId) {
        for (int i=0; i< mMembers.size(); i++) {
            if (mMembers.get(i).getId().equals(memberId)) {
                mMembers.remove(i);
                break;
            }
        }
    }

    public void removeAllMembers() {
        // Members are dropped but no rows are re-bound, because the list is not part of the
        // adapter's item data.
        mMembers.clear();
    }

    //---- SetView Behaviors for ViewHolders -----

    @Override
    protected void setHeaderView(HeaderViewHolder viewHolder) {
        // The header fills the new-group string with the title, or with an empty string when no
        // title was given, so the format never receives null.
        if (mGroupTitle != null) {
            viewHolder.mMessageTv.setText(String.format(MyApplication.Companion.getContext().getResources()
                    .getString(R.string.new_group_created), mGroupTitle));
        } else {
            viewHolder.mMessageTv.setText(String.format(MyApplication.Companion.getContext().getResources()
                    .getString(R.string.new_group_created), ""));
        }
    }

    @Override
    public long getNewestTimestamp() {
        if (getMessages().size() > 0) {
            // With the indicator showing, index 1 holds the newest real message; if the entries
            // checked are null, -1 is returned.
            if (typingVisible() && getMessages().size() > 1 && getMessages().get(1) != null) {
                return getMessages().get(1).getTimestamp();
            } else if (getMessages().get(0) != null) {
                return getMessages().get(0).getTimestamp();
            }
        }
        return -1;
    }

    @Override
    public long getOldestTimestamp() {
        if (getMessages().size() > 0) {
            // One below the oldest, last message's timestamp; 2000 gives 1999. An empty list gives
            // the fixed fallback.
            return getMessages().get(getMessages().size()-1).getTimestamp() - 1;
        }
        return 4102358400000000L;
    }

    @Override
    public boolean addNewerMessage(CommMessage message) {
        if (message != null) {

            // The unread count is updated using whether the sender is the logged-in user.
            updateUnreadCount(MyUserManager.getInstance().isMyUserId(message.getUserId()));

            // Inserts behind the indicator when it is showing so the indicator remains at the top.
            int position = typingVisible() ?1:0; // check if typing visible, add at 1 position else add at 0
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
            // Appends the older page after the current entries, and notifies from the size before
            // the append for the page's length.
            getMessages().addAll(getMessages().size(), messages);
            notifyItemRangeInserted(sizeBefore, itemsCount);
            return itemsCount;
        } else {
            return 0;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Passes the message and user id tags of the long-clicked view to the listener and
        // consumes the event.
        String messageId = (String) v.getTag(R.string.tag_msg_id);
        String userId = (String) v.getTag(R.string.tag_msg_user_id);
        getLongClickedOnMessageListener().onLongClickedOnMessage(messageId, userId);
        return true;
    }
}
