package team.uplink.app.ui.controller.adapters.chat;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import team.uplink.app.model.listeners.LongClickedOnMessageListener;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.ui.controller.activities.chat.MessagesAcrossActivtiy;

/**
 * The messages across all groups of a peer group, newest first (the list is laid out reversed).
 * MessagesAcrossAdapter binds each message with the title of its group above the first message of
 * each run from one group; this adapter adds the paging the overview screen does (newer messages
 * on top, older ones at the end), the section bookkeeping and the unread mark.
 */
public class PeerGroupMessagesOverviewAdapter extends MessagesAcrossAdapter {

    // far-future timestamp in microseconds, asked for while no message is loaded yet
    private static final long NO_MESSAGE_TIMESTAMP = 4102358400000000L;

    // position of the oldest message that came in while the user was away, -1 for none
    private int mUnreadCount = -1;
    private int mLastVisibleItem = -1;
    private long mSectionTimestamp = -1L;

    public PeerGroupMessagesOverviewAdapter(List<CommMessage> messages,
                                            LongClickedOnMessageListener longClickedOnMessageListener,
                                            MessagesAcrossActivtiy.MediaClickListener mediaClickListener,
                                            View.OnClickListener onForwardClickListener,
                                            View.OnClickListener quotedViewClickListener,
                                            View.OnClickListener reactionViewClickListener) {
        super(messages, longClickedOnMessageListener, mediaClickListener, onForwardClickListener, quotedViewClickListener, reactionViewClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        if (holder instanceof BaseViewHolder) {
            if (mUnreadCount >= 0 && position == mUnreadCount) {
                ((BaseViewHolder) holder).mUnreadView.setVisibility(View.VISIBLE);
            } else {
                ((BaseViewHolder) holder).mUnreadView.setVisibility(View.GONE);
            }
        }
    }

    public CommMessage getItemAt(int index) {
        if (getMessages().size() == 0 || index < 0 || index >= getMessages().size()) {
            return null;
        }
        return getMessages().get(index);
    }

    public long getNewestTimestamp() {
        for (CommMessage message : getMessages()) {
            if (message != null) {
                return message.getTimestamp();
            }
        }
        return -1;
    }

    public long getOldestTimestamp() {
        for (int i = getMessages().size() - 1; i >= 0; i--) {
            if (getMessages().get(i) != null) {
                return getMessages().get(i).getTimestamp() - 1;
            }
        }
        return NO_MESSAGE_TIMESTAMP;
    }

    public void onSectionHeaderChanged(int lastVisibleItem, int firstVisibleItem) {
        if (mLastVisibleItem != lastVisibleItem) {
            mLastVisibleItem = lastVisibleItem;
            CommMessage message = getItemAt(lastVisibleItem);
            if (message != null) {
                mSectionTimestamp = message.getTimestamp();
            }
        }
    }

    // --------- unread mark -------------

    public void setUnreadCount(int count) {
        int oldCount = mUnreadCount;
        mUnreadCount = count;
        if (oldCount >= 0 && oldCount < getItemCount()) {
            notifyItemChanged(oldCount);
        }
        if (count >= 0 && count < getItemCount() && count != oldCount) {
            notifyItemChanged(count);
        }
    }

    private void updateUnreadCount(boolean self) {
        if (mUnreadCount < 0) {
            return;
        }
        if (self) {
            // the user answered, so everything above the mark has been read
            notifyItemChanged(mUnreadCount);
            mUnreadCount = -1;
        } else {
            // the new message goes on top and moves the marked one down a row
            mUnreadCount++;
        }
    }

    // --------- add messages -------------

    @Override
    public boolean addNewerMessage(CommMessage message) {
        if (message != null) {
            updateUnreadCount(MyUserManager.getInstance().isMyUserId(message.getUserId()));
            return super.addNewerMessage(message);
        }
        return false;
    }

    @Override
    public int addNewerMessages(List<? extends CommMessage> messages) {
        if (messages != null && messages.size() > 0) {
            // the messages come newest first: the ones above the user's own newest one are unread
            int unread = -1;
            for (CommMessage message : messages) {
                if (message != null && MyUserManager.getInstance().isMyUserId(message.getUserId())) {
                    break;
                }
                unread++;
            }
            if (mUnreadCount >= 0 && mUnreadCount < getItemCount()) {
                notifyItemChanged(mUnreadCount);
            }
            mUnreadCount = unread;
            return super.addNewerMessages(messages);
        } else {
            return 0;
        }
    }

    public int addOlderMessages(List<? extends CommMessage> messages) {
        if (messages != null && messages.size() > 0) {
            int itemsCount = messages.size();
            final int sizeBefore = getMessages().size();
            getMessages().addAll(getMessages().size(), messages);
            notifyItemRangeInserted(sizeBefore, itemsCount);
            return itemsCount;
        } else {
            return 0;
        }
    }
}
