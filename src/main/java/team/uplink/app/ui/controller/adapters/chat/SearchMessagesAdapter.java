/*
 * Shows message search results, binding text rows with status marks, link previews, forwards,
 * quotes, reactions and emphasis. Rows are typed by whether the sender is the logged-in user,
 * using numeric view types. Results can be replaced as a whole, extended at the front, or edited
 * by id. updateMessage reloads a single entry from the chat database and re-binds that row. Long
 * clicks on a text card forward the message and user id tags to the long-click listener.
 */
package team.uplink.app.ui.controller.adapters.chat;

import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.listeners.LongClickedOnMessageListener;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.TextMessage;
import team.uplink.app.ui.controller.activities.chat.MessagesAcrossActivtiy;

public class SearchMessagesAdapter extends MessagesAcrossAdapter implements View.OnLongClickListener {

    public SearchMessagesAdapter(List<CommMessage> messages,
                                 LongClickedOnMessageListener longClickedOnMessageListener,
                                 MessagesAcrossActivtiy.MediaClickListener mediaClickListener,
                                 View.OnClickListener showMessageInContext,
                                 View.OnClickListener quotedViewClickListener,
                                 View.OnClickListener reactionViewClickListener) {
        super(messages, longClickedOnMessageListener, mediaClickListener, showMessageInContext, quotedViewClickListener, reactionViewClickListener);
    }

    @Override
    public int getItemViewType(int position) {
        // The slot past the last message maps to its own type instead of reading the list.
        if (position == getMessages().size()) {
            return 42;
        } else {
            // Null entries get the same type as admin messages, 43, so they are never read as user
            // messages.
            if (getMessages().get(position) != null) {
                switch (getMessages().get(position).getType()) {
                    case TEXT:
                        // Self versus other comes from comparing the sender to the logged-in user;
                        // own text is 0 and others' text is 10.
                        if (MyUserManager.getInstance().isMyUserId(getMessages().get(position).getUserId())) {
                            return 0;
                        } else {
                            return 10;
                        }
                    case IMAGE:
                        if (MyUserManager.getInstance().isMyUserId(getMessages().get(position).getUserId())) {
                            return 2;
                        } else {
                            return 3;
                        }
                    case FILE:
                        if (MyUserManager.getInstance().isMyUserId(getMessages().get(position).getUserId())) {
                            return 6;
                        } else {
                            return 7;
                        }
                    case VIDEO:
                        if (MyUserManager.getInstance().isMyUserId(getMessages().get(position).getUserId())) {
                            return 4;
                        } else {
                            return 5;
                        }
                    case ADMIN:
                        return 43;
                    default:
                        // Unlisted message types use the own-text layout type 0.
                        return 0;
                }
            } else {
                return 43;
            }
        }
    }

    @Override
    public int getItemCount() {
        // One row per held message.
        return getMessages().size();
    }

    //---- SetView Behaviors for ViewHolders -----

     @Override
    protected void setTextSelfView(TextSelfViewHolder viewHolder, int position, TextMessage message) {
         // The group header is set before the text, then the status icon and time follow.
         setGroupHeader(viewHolder, position, message);
         setMessageTv(viewHolder, message, " up");

         // Pending and signed messages show a transparent drawable, so the slot keeps its size
         // with no visible mark; sealed shows one tick and delivered shows two.
         switch (getMessages().get(position).getStatus()) {
             case PENDING:
             case SIGNED:
                 viewHolder.mStatusIndicatorIv.setImageDrawable(new ColorDrawable(ContextCompat.getColor(MyApplication.Companion.getContext(), android.R.color.transparent)));
                 break;
             case SEALED:
                 viewHolder.mStatusIndicatorIv.setImageResource(R.drawable.ic_done);
                 break;
             case DELIVERED:
                 viewHolder.mStatusIndicatorIv.setImageResource(R.drawable.ic_done_all);
                 break;
             default:
         }

         // Timestamps are formatted as time only, from microseconds.
         viewHolder.mTimeTv.setText(DateHelper.getTimeOnlyFormattedFromMicros(message.getTimestamp()));
         setCardView(viewHolder.mCardView, message);
         viewHolder.mCardView.setOnLongClickListener(this);
         // The link preview is built from the list entry's text at this position, not from the
         // message parameter.
         setRichLinkPreview(position, getMessages().get(position).getText(), viewHolder);
         setDoneMarks(getMessages().get(position), viewHolder);
         setForwardView(getMessages().get(position), viewHolder);
         // The forwarded-from result is passed as the third header flag, so the header shows a
         // forward marker only when setForwardedFrom reports one.
         setMessageHeaderView(false,false,
                 setForwardedFrom(getMessages().get(position).getForwardedFrom(), viewHolder),
                 viewHolder);
         setQuotedView(viewHolder, message.getQuotedMessageId());
         setReactionsView(viewHolder, message);
         setEmphasize(viewHolder, message);
    }

    @Override
    protected void setTextOtherWithHeaderView(TextOtherWithHeaderViewHolder viewHolder, int position, TextMessage message) {
        setGroupHeader(viewHolder, position, message);
        setMessageTv(viewHolder, message, " up");
        // The user view is set up after the text, and its result tells the message header whether
        // to show the sender.
        boolean setUser = setUserView(position, viewHolder);
        viewHolder.mTimeTv.setText(DateHelper.getTimeOnlyFormattedFromMicros(message.getTimestamp()));
        setCardView(viewHolder.mCardView, message);
        viewHolder.mCardView.setOnLongClickListener(this);
        setRichLinkPreview(position, getMessages().get(position).getText(), viewHolder);
        setDoneMarks(getMessages().get(position), viewHolder);
        setForwardView(getMessages().get(position), viewHolder);
        setMessageHeaderView(false, setUser,
                setForwardedFrom(getMessages().get(position).getForwardedFrom(), viewHolder),
                viewHolder);
        setQuotedView(viewHolder, message.getQuotedMessageId());
        setReactionsView(viewHolder, message);
        setEmphasize(viewHolder, message);
     }

    // --------- add & delete messages -------------

    @Override
    public boolean addNewerMessage(CommMessage message) {
        if (message != null) {
            // The message goes to the top of the results; null is ignored and false is returned.
            getMessages().add(0, message);
            notifyItemInserted(0);
            return true;
        }
        return false;
    }

    /**
     * Removes only the first entry with a matching id and notifies that single position.
     */
    private void removeMessage(String messageId) {
        for (int i=0; i< getMessages().size(); i++) {
            if (getMessages().get(i).getId().equals(messageId)) {
                getMessages().remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
    }

    @Override
    public void removeMessage(CommMessage message) {
        // Removal by message delegates to the id lookup above.
        removeMessage(message.getId());
    }

    @Override
    public int updateMessages(List<? extends CommMessage> messages) {
        // The old size is recorded before clearing so every shown row is reported removed before
        // the new list is inserted.
        if (messages != null) {
            int size = getMessages().size();
            getMessages().clear();
            getMessages().addAll(messages);
            notifyItemRangeRemoved(0, size);
            notifyItemRangeInserted(0, getMessages().size());
            return messages.size();
        } else {
            return 0;
        }
    }

    @Override
    public void updateMessage(String messageId) {
        int size = getMessages().size();
        for (int i=0; i<size; i++) {
            if (getMessages().get(i).getId().equals(messageId)) {
                // The matching entry is replaced by a fresh copy loaded from the chat database
                // under the same id, and only that row is re-bound.
                CommMessage message = DbChatsManager.getMessage(messageId);
                getMessages().set(i, message);
                notifyItemChanged(i);
                break;
            }
        }
    }

    @Override
    public void updateMessage(String oldMessageId, String newMessageId) {
        int size = getMessages().size();
        for (int i=0; i<size; i++) {
            // Finds the entry by its old id, skipping nulls, and replaces it with the database
            // message stored under the new id.
            if (getMessages().get(i)!=null && getMessages().get(i).getId().equals(oldMessageId)) {
                CommMessage message = DbChatsManager.getMessage(newMessageId);
                getMessages().set(i, message);
                notifyItemChanged(i);
                break;
            }
        }
    }

    public CommMessage getMessage(int position) {
        // Direct read by position; it is not bounds-checked here.
        return getMessages().get(position);
    }

    public CommMessage getMessageWithId(String messageId) {
        // Linear scan by id, returning null when there is no match.
        for (int i=0; i< getMessages().size(); i++) {
            if (getMessages().get(i).getId().equals(messageId)) {
                return getMessages().get(i);
            }
        }
        return null;
    }

    @Override
    public boolean onLongClick(View v) {
        // Forwards the tagged message and user id to the long-click listener and returns true to
        // consume the long click.
        String messageId = (String) v.getTag(R.string.tag_msg_id);
        String userId = (String) v.getTag(R.string.tag_msg_user_id);
        getLongClickedOnMessageListener().onLongClickedOnMessage(messageId, userId);
        return true;
    }

    @Override
    public int addNewerMessages(List<? extends CommMessage> messages) {
        // Prepends a batch of newer results and notifies the range 0 to count-1; null or empty
        // input adds nothing and returns 0.
        if (messages != null && messages.size() > 0) {
            int itemsCount = messages.size();
            getMessages().addAll(0, messages);
            notifyItemRangeInserted(0, itemsCount);
            return itemsCount;
        } else {
            return 0;
        }
    }

    @Override
    public void clear() {
        // The count is taken before clearing so the removal notification covers every row that was
        // shown.
        if (getMessages()!=null) {
            int count = getMessages().size();
            getMessages().clear();
            notifyItemRangeRemoved(0, count);
        }
    }

    @Override
    public int update(List<? extends CommMessage> messages) {
        // Works the same way as updateMessages: every row is dropped and the whole new list is
        // inserted, and the incoming size is returned, or 0 for null.
        if (messages != null) {
            int size = getMessages().size();
            getMessages().clear();
            getMessages().addAll(messages);
            notifyItemRangeRemoved(0, size);
            notifyItemRangeInserted(0, getMessages().size());
            return messages.size();
        } else {
            return 0;
        }
    }



}
