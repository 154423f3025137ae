/*
 * Backs a chat message list that shows text and admin rows only: image, file, video and audio
 * binders are empty, and each message row is typed by whether its user id is the literal
 * "anonymous". The backing list runs newest to oldest, so newer messages go in at index 0 and
 * older pages are appended at the end. The two timestamp getters read the ends of that list for
 * paging. Text rows get a long-click handler that forwards the message and user id tags to the
 * long-click listener. The oldest row gets an extra top margin.
 */
package team.uplink.app.ui.controller.adapters.chat;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

import team.uplink.app.R;
import team.uplink.app.model.helper.DpToPxConverter;
import team.uplink.app.model.listeners.LongClickedOnMessageListener;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.mqtt.objects.messages.communication.TextMessage;
import team.uplink.app.ui.objects.listener.LatestMessageVisibleListener;

public class MessengerSuggestionAdapter extends BaseMessengerAdapter implements View.OnLongClickListener {

    public MessengerSuggestionAdapter(List<CommMessage> messages,
                                             LatestMessageVisibleListener latestMessageVisibleListener,
                                             View.OnClickListener onClickListener,
                                             LongClickedOnMessageListener longClickedOnMessageListener,
                                             View.OnClickListener onLongClickListener) {
        // Only the supplied listeners reach the base class; the fifth, seventh and eighth base
        // arguments are passed as null.
        super(messages, latestMessageVisibleListener, onClickListener, longClickedOnMessageListener, null, onLongClickListener,
                null,null);
    }

    @Override
    public int getItemViewType(int position) {
        // A position equal to the message count is the slot past the last message and maps to the
        // header type rather than indexing the list.
        if (position == getMessages().size()) {
            return TYPE_HEADER;
        } else {
            // Self versus other is decided by comparing the user id to the literal "anonymous",
            // not by the logged-in user, so any other id renders on the other side.
            switch (getMessages().get(position).getType()) {
                case IMAGE:
                    if (getMessages().get(position).getUserId().equals("anonymous")) {
                        return TYPE_IMAGE_SELF;
                    } else {
                        return TYPE_IMAGE_OTHER;
                    }
                case TEXT:
                    if (getMessages().get(position).getUserId().equals("anonymous")) {
                        return TYPE_TEXT_SELF;
                    } else {
                        // Text from others uses the variant with a header, which
                        // setTextOtherWithHeaderView fills with user info.
                        return TYPE_TEXT_OTHER_WITH_HEADER;
                    }
                case FILE:
                    if (getMessages().get(position).getUserId().equals("anonymous")) {
                        return TYPE_FILE_SELF;
                    } else {
                        return TYPE_FILE_OTHER;
                    }
                case VIDEO:
                    if (getMessages().get(position).getUserId().equals("anonymous")) {
                        return TYPE_VIDEO_SELF;
                    } else {
                        return TYPE_VIDEO_OTHER;
                    }
                case ADMIN:
                    return TYPE_ADMIN;
                // Any type not listed falls back to the own-text layout.
                default:
                    return TYPE_TEXT_SELF;
            }
        }
    }

    @Override
    public int getItemCount() {
        // One row per message in the list.
        return getMessages().size();
    }

    @Override
    public long getOldestTimestamp() {
        if (getMessages().size() > 0) {
            // Index size-1 holds the oldest message, so this returns one below its timestamp; for
            // example a last timestamp of 1000 gives 999.
            return getMessages().get(getMessages().size()-1).getTimestamp() - 1;
        }
        // Fixed fallback returned when there is nothing to page from.
        return 4102358400000000L;
    }

    @Override
    public int addNewerMessages(List<? extends CommMessage> messages) {
        // A null or empty list changes nothing and reports 0 added.
        if (messages != null && messages.size() > 0) {
            int itemsCount = messages.size();
            // Newer messages go to the front, keeping the newest-first order; the insert
            // notification covers exactly the new range 0 to count-1.
            getMessages().addAll(0, messages);
            notifyItemRangeInserted(0, itemsCount);
            return itemsCount;
        } else {
            return 0;
        }
    }

    @Override
    public int updateMessages(List<? extends CommMessage> messages) {
        if (messages != null) {
            int size = getMessages().size();
            // The old size is captured before clearing so the removal notification covers every
            // row that was shown.
            getMessages().clear();
            getMessages().addAll(messages);
            // Removal is announced before insertion so the view drops all old rows and then binds
            // the new full range.
            notifyItemRangeRemoved(0, size);
            notifyItemRangeInserted(0, getMessages().size());
            // Returns the size of the incoming list, which is 0 for an empty list even though the
            // old rows were still removed.
            return messages.size();
        } else {
            return 0;
        }
    }

    @Override
    public long getNewestTimestamp() {
        if (getMessages().size() > 0) {
            // Index 0 is the newest message; an empty list gives -1.
            return getMessages().get(0).getTimestamp();
        }
        return -1;
    }

    @Override
    public boolean addNewerMessage(CommMessage message) {
        if (message != null) {
            // A single new message goes to the top; null is ignored and reported as false.
            getMessages().add(0, message);
            notifyItemInserted(0);
            return true;
        }
        return false;
    }

    @Override
    public int addOlderMessages(List<? extends CommMessage> messages) {
        if (messages != null && messages.size() > 0) {
            int itemsCount = messages.size();
            int sizeBefore = getMessages().size();
            // Older messages are appended, and the notification starts at the previous size; with
            // 5 rows and 3 added it reports positions 5 to 7.
            getMessages().addAll(getMessages().size(), messages);
            notifyItemRangeInserted(sizeBefore, itemsCount);
            return itemsCount;
        } else {
            return 0;
        }
    }

    public List<CommMessage> getAllMessages() {
        List<CommMessage> messages = getMessages();
        // Sorts the adapter's own list in place by CommMessage's natural order and returns that
        // same list; no change is notified to the view.
        Collections.sort(messages);
        return messages;
    }

    @Override
    public void removeMessagesFromUser(String userId) {
        // nothing to do here
    }

    @Override
    public void showTypingIndicator(boolean isShow) {
        // nothing to do here
    }

    //---- SetView Behaviors for ViewHolders -----

    @Override
    protected void setHeaderView(HeaderViewHolder viewHolder) {
        // nothing to do here
    }

    @Override
    protected void setTextSelfView(TextSelfViewHolder viewHolder, int position, TextMessage message) {
        // Adds the large top margin only when this row is the oldest message.
        setMarginTop(position, viewHolder.mMessageHeader);
        setMessageTv(viewHolder, message, TIME_SELF_SEPARATOR);
        setTime(viewHolder.mTimeTv, message.getTimestamp());
        setStatusIndicator(message, viewHolder.mStatusIndicatorIv);
        viewHolder.mForwardView.setVisibility(View.GONE);
        // The card is set up before the long-click handler is attached, and onLongClick reads the
        // message and user id from its tags.
        setCardView(viewHolder.mCardView, message);
        viewHolder.mCardView.setOnLongClickListener(this);
        setRichLinkPreview(position, (TextSelfViewHolder)viewHolder);
        // The header flags are: no user, no forward, and a quote marker only when the quoted id is
        // non-null and non-empty.
        setMessageHeaderView(false, false, message.getQuotedMessageId() != null && message.getQuotedMessageId().length() > 0, viewHolder);
    }

    @Override
    protected void setTextOtherWithHeaderView(TextOtherWithHeaderViewHolder viewHolder, int position, TextMessage message) {
        setMarginTop(position, viewHolder.mMessageHeader);
        // The result of setUserView is passed on so the message header shows user info only when
        // the base class decided to show it.
        boolean setUser = setUserView(position, viewHolder);
        setMessageTv(viewHolder, message, TIME_OTHER_SEPARATOR);
        setTime(viewHolder.mTimeTv, message.getTimestamp());
        viewHolder.mForwardView.setVisibility(View.GONE);
        setCardView(viewHolder.mCardView, message);
        viewHolder.mCardView.setOnLongClickListener(this);
        setRichLinkPreview(position, (TextOtherWithHeaderViewHolder)viewHolder);
        setMessageHeaderView(setUser, false, message.getQuotedMessageId() != null && message.getQuotedMessageId().length() > 0, viewHolder);
    }

    @Override
    protected void setTextAdminView(TextAdminViewHolder viewHolder, int position, String message) {
        // Admin rows only show the given string.
        viewHolder.mMessageTv.setText(message);
    }

    private void setMarginTop(int position, View messageHeaderView) {
        // The last index is the oldest message, which gets 140 dp of top space; every other row is
        // set to 0.
        if (position == getMessages().size()-1) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)messageHeaderView.getLayoutParams();
            params.topMargin = DpToPxConverter.dpToPx(140);
            messageHeaderView.setLayoutParams(params);
        } else {
            // The zero margin is written explicitly because recycled views may still carry the 140
            // dp margin from an earlier bind.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)messageHeaderView.getLayoutParams();
            params.topMargin = DpToPxConverter.dpToPx(0);
            messageHeaderView.setLayoutParams(params);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Reads the id tags from the clicked view, passes them to the long-click listener and
        // returns true so the long click is consumed.
        String messageId = (String) v.getTag(R.string.tag_msg_id);
        String userId = (String) v.getTag(R.string.tag_msg_user_id);
        getLongClickedOnMessageListener().onLongClickedOnMessage(messageId, userId);
        return true;
    }

    /**
     * Media rows are not drawn in this adapter; their binders leave the holder as the base class
     * created it.
     */
    @Override
    protected void setFileSelfView(FileSelfViewHolder viewHolder, int position, MediaMessage message) {
        // nothing to do here
    }

    @Override
    protected void setFileOtherView(FileOtherViewHolder viewHolder, int position, MediaMessage message) {
        // nothing to do here
    }

    @Override
    protected void setImageSelfView(ImageSelfViewHolder viewHolder, int position, MediaMessage message) {
        // nothing to do here
    }

    @Override
    protected void setImageOtherView(ImageOtherViewHolder viewHolder, int position, MediaMessage message) {
        // nothing to do here
    }

    @Override
    protected void setVideoSelfView(VideoSelfViewHolder viewHolder, int position, MediaMessage message) {
        // nothing to do here
    }

    @Override
    protected void setVideoOtherView(VideoOtherViewHolder viewHolder, int position, MediaMessage message) {
        // nothing to do here
    }

    @Override
    protected void setAudioSelfView(AudioViewHolder viewHolder, int position, MediaMessage message) {
        // nothing to do here
    }

    @Override
    protected void setAudioOtherView(AudioViewHolder viewHolder, int position, MediaMessage message) {
        // nothing to do here
    }

}
