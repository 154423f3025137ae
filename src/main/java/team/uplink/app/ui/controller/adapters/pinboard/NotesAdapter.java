/*
 * Shows pinboard notes as a chat-style RecyclerView list, picking a layout for each note from its
 * message type and from whether the current user wrote it. getItemViewType chooses the layout key,
 * onCreateViewHolder inflates the matching holder, and onBindViewHolder passes the note to a
 * setter that fills the holder's views. Every text card is tagged with its note id so that a long
 * press can find the note again by id. The note list is owned here and changed only through
 * update, updateNote and deleteNote, each of which sends the matching RecyclerView change notice.
 */
package team.uplink.app.ui.controller.adapters.pinboard;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.objects.Note;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.ui.controller.activities.pinboard.NotesActivity;
import team.uplink.app.ui.objects.views.EmojiPaddingLastLineTextView;

/**
 * Also acts as the long-click listener for every text card it binds, so one instance serves all
 * rows.
 */
public class NotesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnLongClickListener {

    private static final int TYPE_TEXT_SELF = 0;
    private static final int TYPE_TEXT_OTHER = 1;
    private static final int TYPE_TEXT_OTHER_WITH_HEADER = 10;
    private static final int TYPE_ADMIN = 43;
    private static final int TYPE_HEADER = 42;

    /**
     * Backing list. It is created empty and only replaced in place, so the reference that getNotes
     * hands out stays the live list.
     */
    private List<Note> mNotes;
    private View.OnClickListener mOnCardClickListener;
    private View.OnClickListener mOnMediaClickListener;
    private NotesActivity.OnNoteClickListener mLongClickedOnMessageListener;

    /**
     * Holds the three callbacks. Card clicks go straight to the card listener, and long presses go
     * through onLongClick to the note listener.
     */
    public NotesAdapter(View.OnClickListener onMediaClickListener, View.OnClickListener onCardClickListener, NotesActivity.OnNoteClickListener onLongClickedMessage) {

        LayoutInflater li = (LayoutInflater) MyApplication.Companion.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mNotes = new ArrayList<>();
        this.mOnMediaClickListener = onMediaClickListener;
        this.mOnCardClickListener = onCardClickListener;
        this.mLongClickedOnMessageListener = onLongClickedMessage;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;
        View itemView;

        // Layout keys that getItemViewType never produces fall to the default and get the
        // own-message layout.
        switch (viewType) {

            case TYPE_TEXT_OTHER_WITH_HEADER:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.note_message_left_with_header, parent, false);
                holder = new TextOtherWithHeaderViewHolder(itemView);
                break;
            case TYPE_TEXT_SELF:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.note_message_right, parent, false);
                holder = new TextSelfViewHolder(itemView);
                break;
            case TYPE_ADMIN:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.messenger_admin, parent, false);
                holder = new TextAdminViewHolder(itemView);
                break;
            default:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.note_message_right, parent, false);
                holder = new TextSelfViewHolder(itemView);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The layout key is computed again from the position, so the cast in each case matches the
        // holder that onCreateViewHolder built for that same key.
        switch (getItemViewType(position)) {
            case TYPE_TEXT_SELF:
                setTextSelfView((TextSelfViewHolder) holder, position, mNotes.get(position));
                break;
            case TYPE_TEXT_OTHER_WITH_HEADER:
                setTextOtherWithHeaderView((TextOtherWithHeaderViewHolder) holder, position, mNotes.get(position));
                break;
            case TYPE_ADMIN:
                // Admin notes show only their message text, with no time, author or click
                // handling.
                setTextAdminView((TextAdminViewHolder) holder, mNotes.get(position).getMsg().getText());
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mNotes.size();
    }

    public Note getNote(int position) {
        return mNotes.get(position);
    }

    public List<Note> getNotes() {
        return mNotes;
    }

    @Override
    public int getItemViewType(int position) {

        if (position == mNotes.size()) {
            return TYPE_HEADER;
        }

        // Only TEXT notes are split by author: the current user's notes use the right-hand layout,
        // and everyone else's use the left layout with avatar and name. ADMIN gets its own layout,
        // and any other type falls back to the right-hand layout.
        switch (mNotes.get(position).getMsg().getType()) {
            case TEXT:
                if (MyUserManager.getInstance().isMyUserId(mNotes.get(position).getUserId())) {
                    return TYPE_TEXT_SELF;
                } else {
                    return TYPE_TEXT_OTHER_WITH_HEADER;
                }
            case ADMIN:
                return TYPE_ADMIN;
            default:
                return TYPE_TEXT_SELF;
        }
    }

    /**
     * Replaces the whole list and returns the new count. A null list leaves the contents untouched
     * and returns 0.
     */
    public int update(List<Note> list) {

        if (list != null) {

            int oldSize = mNotes.size();
            mNotes.clear();
            mNotes.addAll(list);
            // Removal of the old range is announced first, then insertion of the new one. For
            // example, going from 3 to 5 notes sends remove(0,3) and then insert(0,5). An empty
            // new list sends only the removal.
            notifyItemRangeRemoved(0, oldSize);

            if (list.size() > 0) {
                notifyItemRangeInserted(0, list.size());
            }

            return list.size();
        }

        return 0;
    }

    /**
     * Finds the first note with the same id, swaps in the new object and rebinds only that row. If
     * no id matches, nothing changes.
     */
    public void updateNote(Note note) {

        for (int i=0; i<mNotes.size(); i++) {

            if (mNotes.get(i).getId().equals(note.getId())) {

                mNotes.set(i, note);
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Removes only the first note whose id matches, and the removed index is the one reported to
     * the RecyclerView.
     */
    public void deleteNote(String id) {

        for (int i=0; i<mNotes.size(); i++) {

            if (mNotes.get(i).getId().equals(id)) {

                mNotes.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
    }

    /**
     * Positions outside 0..size-1 are ignored rather than throwing.
     */
    public void deleteNote(int position) {

        if (position >= 0 && position < mNotes.size()) {
            mNotes.remove(position);
            notifyItemRemoved(position);
        }
    }

    private void setTextSelfView(TextSelfViewHolder holder, int position, Note note) {

        holder.mMessageTv.setText(note.getMsg().getText());
        holder.mTimeTv.setText(DateHelper.getRelativeDateString(note.getTimestamp()));
        // The expiration timestamp is formatted as a day and put into the expires_at string
        // resource.
        holder.mExpirationTimeTv.setText(String.format(MyApplication.Companion.getContext().getString(R.string.expires_at), DateHelper.getDayFormattedFromMicros(note.getExpirationTimestamp())));

        // The note id and author id are stored as view tags so that the shared click listeners can
        // tell which note was tapped without knowing the position.
        holder.mCardView.setTag(R.string.tag_msg_id, note.getId());
        holder.mCardView.setTag(R.string.tag_msg_user_id, note.getUserId());
        holder.mCardView.setOnClickListener(mOnCardClickListener);
        holder.mCardView.setOnLongClickListener(this);
    }

    private void setTextOtherWithHeaderView(TextOtherWithHeaderViewHolder holder, int position, Note note) {

        holder.mMessageTv.setText(note.getMsg().getText());

        // The Glide signature joins the user id with the profile image timestamp. A newer
        // timestamp gives a new cache key, so a changed avatar is fetched again instead of being
        // served from cache. The placeholder is shown while loading and also on error.
        GlideApp.with(MyApplication.Companion.getContext())
                .load(MediaUtils.getUserProfileGlideUrl(mNotes.get(position).getUserId()))
                .signature(new ObjectKey(mNotes.get(position).getUserId() + mNotes.get(position).getUserImgTimestamp()))
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .skipMemoryCache(false)
                .dontAnimate()
                .error(R.drawable.person_image_placeholder)
                .placeholder(R.drawable.person_image_placeholder)
                .into(holder.mUserIv);

        holder.mUserNameTv.setText(note.getDisplayName());
        holder.mTimeTv.setText(DateHelper.getRelativeDateString(note.getTimestamp()));
        holder.mExpirationTimeTv.setText(String.format(MyApplication.Companion.getContext().getString(R.string.expires_at), DateHelper.getDayFormattedFromMicros(note.getExpirationTimestamp())));

        holder.mCardView.setTag(R.string.tag_msg_id, note.getId());
        holder.mCardView.setTag(R.string.tag_msg_user_id, note.getUserId());
        holder.mCardView.setOnClickListener(mOnCardClickListener);
        holder.mCardView.setOnLongClickListener(this);
    }

    private void setTextAdminView(TextAdminViewHolder holder, String adminMsg) {
        holder.mMessageTv.setText(adminMsg);
    }

    @Override
    public boolean onLongClick(View v) {

        // The note is looked up by the id tag instead of by position, so a row whose position
        // moved since binding still resolves to its own note.
        String messageId = (String)v.getTag(R.string.tag_msg_id);

        for (Note note : mNotes) {
            if (note.getId().equals(messageId)) {
                mLongClickedOnMessageListener.onClick(note);
                break;
            }
        }
        // The event is always reported as consumed, even when no note matches the id.
        return true;
    }

    /**
     * Holder for the right-hand layout. Its views are looked up once here so that binding does not
     * search the view tree again.
     */
    public static class TextSelfViewHolder extends RecyclerView.ViewHolder {

        public EmojiPaddingLastLineTextView mMessageTv;
        public TextView mExpirationTimeTv;
        public View mCardView;
        public TextView mTimeTv;

        public TextSelfViewHolder(@NonNull View itemView) {
            super(itemView);
            mMessageTv = itemView.findViewById(R.id.message_text_tv);
            mCardView = itemView.findViewById(R.id.message_right_card);
            mExpirationTimeTv = itemView.findViewById(R.id.message_right_expiration_time_tv);
            mTimeTv = itemView.findViewById(R.id.message_time_tv);
        }
    }

    /**
     * Holder for the left-hand layout, which adds the author's avatar and display name to the
     * fields of the own-message holder.
     */
    public static class TextOtherWithHeaderViewHolder extends RecyclerView.ViewHolder {

        public EmojiPaddingLastLineTextView mMessageTv;
        public TextView mExpirationTimeTv;
        public ImageView mUserIv;
        public TextView mUserNameTv;
        public View mCardView;
        public TextView mTimeTv;

        public TextOtherWithHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            mUserNameTv = itemView.findViewById(R.id.message_left_username_tv);
            mUserIv = itemView.findViewById(R.id.message_left_user_iv);
            mExpirationTimeTv = itemView.findViewById(R.id.message_left_expiration_time_tv);
            mMessageTv = itemView.findViewById(R.id.message_text_tv);
            mCardView = itemView.findViewById(R.id.message_left_card);
            mTimeTv = itemView.findViewById(R.id.message_time_tv);
        }
    }

    public static class TextOtherViewHolder extends RecyclerView.ViewHolder {

        public EmojiPaddingLastLineTextView mMessageTv;
        public View mCardView;

        public TextOtherViewHolder(@NonNull View itemView) {
            super(itemView);
            mMessageTv = itemView.findViewById(R.id.message_text_tv);
            mCardView = itemView.findViewById(R.id.message_left_card);
        }
    }

    /**
     * Holder for admin notes. It keeps the root view and the single text view that binding fills.
     */
    public static class TextAdminViewHolder extends RecyclerView.ViewHolder {

        public View mView;
        public TextView mMessageTv;

        public TextAdminViewHolder(@NonNull View itemView) {
            super(itemView);
            mView = itemView;
            mMessageTv = itemView.findViewById(R.id.messenger_admin_tv);
        }
    }
}
