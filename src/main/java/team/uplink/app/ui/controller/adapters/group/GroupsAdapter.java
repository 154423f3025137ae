/*
 * Shows a chat group list in a RecyclerView with pinned section headers, where header rows are
 * Group entries whose topic equals the R.string.header resource string. The constructor and update
 * sort the incoming list with GroupComparator, and the adapter keeps that list as mGroups.
 * getItemViewType tells headers from group rows, and the same test decides which rows the
 * StickyHeaders layout pins. onBindViewHolder fills each group row from the Group object: title,
 * last message, relative time, unread badge, type label, mute icon and a Glide-loaded image.
 * updateGroup reloads one group from DbManager and redraws its row after a short delay on the main
 * thread.
 */
package team.uplink.app.ui.controller.adapters.group;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jay.widget.StickyHeaders;

import java.util.Collections;
import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.helper.GroupsHelper;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.ui.GroupComparator;
import team.uplink.app.ui.controller.fragments.group.GroupsFragment;
import team.uplink.app.ui.objects.views.VerticalTextView;

public class GroupsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements StickyHeaders, StickyHeaders.ViewSetup {
    /**
     * View type codes returned by getItemViewType and read by onCreateViewHolder and
     * isStickyHeader.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM = 1;

    /**
     * Sorted list shared by binding, counting and sticky-header checks; header rows sit in it as
     * ordinary Group entries.
     */
    private List<Group> mGroups;
    private final View.OnClickListener mOnClickListener;
    private final View.OnLongClickListener mOnLongClickListener;
    private final GroupsFragment.OnImageClickedListener mOnImageClickedListener;

    /**
     * The click listeners are stored once and attached to every group row when it is bound, so
     * rows carry no listener of their own until onBindViewHolder runs.
     */
    public GroupsAdapter(List<Group> groups,
                         View.OnClickListener onClickListener,
                         View.OnLongClickListener onLongClickListener,
                         GroupsFragment.OnImageClickedListener onImageClickedListener) {
        mGroups = setupGroupsAndHeaders(groups);
        mOnClickListener = onClickListener;
        mOnLongClickListener = onLongClickListener;
        mOnImageClickedListener = onImageClickedListener;
    }

    /**
     * Sorts the given list in place and returns that same object, so mGroups refers to the
     * caller's list rather than a copy.
     */
    private List<Group> setupGroupsAndHeaders(List<Group> groups) {
        Collections.sort(groups, new GroupComparator());

        return groups;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than TYPE_HEADER gets the group row layout.
        if (viewType != TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_item, parent, false);
            return new GroupViewHolder(view);
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_item, parent, false);
        return new HeaderViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // A row is a header only when its topic matches the header string exactly; every other
        // topic is bound as a group row.
        return mGroups.get(position).getTopic().equals(MyApplication.Companion.getContext().getString(R.string.header)) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (mGroups.get(position) == null) {
            return;
        }

        // The switch relies on onCreateViewHolder having built the holder class that matches the
        // same view type, so the casts below line up.
        switch (getItemViewType(position)) {
            case TYPE_ITEM:
                GroupViewHolder groupViewHolder = (GroupViewHolder) holder;

                setGroupView(groupViewHolder, position);
                break;
            case TYPE_HEADER:
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

                setHeaderView(headerViewHolder, mGroups.get(position));
                break;
        }
    }

    private void setHeaderView(HeaderViewHolder holder, Group group) {
        holder.mTextView.setText(group.getTitle());
    }

    private void setGroupView(GroupViewHolder holder, int position) {
        Group group = mGroups.get(position);

        // setting identifier and listener
        holder.mItemView.setTag(group.getTopic());
        // Listeners go on the inner group_item view, whose tag holds the topic so a shared
        // listener can tell which group was tapped.
        holder.mItemView.setOnClickListener(mOnClickListener);
        holder.mItemView.setOnLongClickListener(mOnLongClickListener);

        // settings title
        holder.mTitleTv.setText(GroupsHelper.getGroupTitle(group));

        // setting last message
        if (group.getLastMessage() == null) {
            holder.mLastMessageTv.setText("");
        } else {
            holder.mLastMessageTv.setText(group.getLastMessage());
        }

        // setting time on group item
        if (group.getLastMessageTimestamp() > 0) {
            holder.mTimeTv.setText(DateHelper.getRelativeDateWithTodayTimeString(group.getLastMessageTimestamp()));
        } else {
            holder.mTimeTv.setText("");
        }

        // Zero or negative counts hide both badge views; 5 shows "5", and 150 exceeds 99 and shows
        // the ninety_nine_plus string instead of the number.
        if (group.getMessageCount() <= 0) {
            holder.mBadgeTv.setVisibility(View.GONE);
            holder.mBadgeIv.setVisibility(View.GONE);
        } else {
            holder.mBadgeTv.setVisibility(View.VISIBLE);
            holder.mBadgeIv.setVisibility(View.VISIBLE);
            if (group.getMessageCount() > 99) {
                holder.mBadgeTv.setText(MyApplication.Companion.getContext().getString(R.string.ninety_nine_plus));
            } else {
                holder.mBadgeTv.setText(String.valueOf(group.getMessageCount()));
            }
        }

        // setting type and image
        GlideApp.with(MyApplication.Companion.getContext()).clear(holder.mImageIv);
        // Holders are recycled, so any pending Glide request from the previous row is cancelled
        // and the old picture removed before this row's image loads; a null group type leaves the
        // image empty.
        holder.mImageIv.setImageDrawable(null);

        if (group.getGroupType() != null) {
            setLabel(holder, group);

            switch (group.getGroupType()) {
                case USER:
                    // The signature joins topic and image timestamp, for example "abc" and 5 give
                    // "abc5", so a new timestamp produces a new cache key and the fresh image is
                    // fetched despite DiskCacheStrategy.ALL.
                    GlideApp.with(MyApplication.Companion.getContext())
                            .load(MediaUtils.getGroupProfileGlideUrl(group.getTopic()))
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .skipMemoryCache(false)
                            .dontAnimate()
                            .signature(new ObjectKey(group.getTopic() + group.getImageTimestamp()))
                            .error(R.drawable.group_image_placeholder)
                            .placeholder(R.drawable.group_image_placeholder)
                            .into(holder.mImageIv);
                    holder.mUserStatusView.setVisibility(View.GONE);
                    break;
                case PEER:
                    if (MyUserManager.getInstance().isMyUserId(group.getOwnerId())) {
                        // own peer topics end with "_<ownerId>", the image belongs to the base topic
                        String topic = group.getTopic().substring(0, group.getTopic().length() - group.getOwnerId().length() - 1);

                        // Example: topic "team_u42" with owner "u42" has length 8, and 8 - 3 - 1 =
                        // 4 keeps "team". A topic shorter than the owner id plus one would make
                        // substring throw.
                        GlideApp.with(MyApplication.Companion.getContext())
                                .load(MediaUtils.getGroupProfileGlideUrl(topic))
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .skipMemoryCache(false)
                                .dontAnimate()
                                .signature(new ObjectKey(group.getTopic() + group.getImageTimestamp()))
                                .error(R.drawable.group_image_placeholder)
                                .placeholder(R.drawable.group_image_placeholder)
                                .into(holder.mImageIv);
                    } else {
                        GlideApp.with(MyApplication.Companion.getContext())
                                .load(MediaUtils.getGroupProfileGlideUrl(group.getTopic()))
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .skipMemoryCache(false)
                                .dontAnimate()
                                .signature(new ObjectKey(group.getTopic() + group.getImageTimestamp()))
                                .error(R.drawable.group_image_placeholder)
                                .placeholder(R.drawable.group_image_placeholder)
                                .into(holder.mImageIv);
                    }

                    holder.mUserStatusView.setVisibility(View.GONE);
                    break;
                case ONE_ON_ONE:
                    if (group.getFixedMembers() != null) {
                        // fixedMembers is a JSON array of user ids; the first id that is not the
                        // current user decides the picture, and the break leaves only the for
                        // loop.
                        List<String> members = new Gson().fromJson(group.getFixedMembers(), new TypeToken<List<String>>() {}.getType());

                        for (String id : members) {
                            if (!MyUserManager.getInstance().isMyUserId(id)) {
                                // show profile picture of the other member
                                User user = DbManager.getInstance().getUser(id);
                                // A member missing from the local database replaces the last
                                // message with the user_deleted text, blanks the time, and shows
                                // the person placeholder.
                                if (user == null) {
                                    holder.mLastMessageTv.setText(MyApplication.Companion.getContext().getString(R.string.user_deleted));
                                    holder.mTimeTv.setText("");

                                    GlideApp.with(MyApplication.Companion.getContext())
                                            .load(R.drawable.person_image_placeholder)
                                            .dontAnimate()
                                            .into(holder.mImageIv);
                                } else {
                                    // User pictures use DiskCacheStrategy.AUTOMATIC and a
                                    // signature built from user id plus image timestamp, so a
                                    // changed profile image gets a new cache key.
                                    GlideApp.with(MyApplication.Companion.getContext())
                                            .load(MediaUtils.getUserProfileGlideUrl(user.getId()))
                                            .signature(new ObjectKey(user.getId() + user.getImageTimestamp()))
                                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                            .skipMemoryCache(false)
                                            .dontAnimate()
                                            .error(R.drawable.person_image_placeholder)
                                            .placeholder(R.drawable.person_image_placeholder)
                                            .into(holder.mImageIv);
                                }
                                holder.mUserStatusView.setVisibility(View.GONE);
                                break;
                            }
                        }
                    }
                    break;
                default:
                    GlideApp.with(MyApplication.Companion.getContext())
                            .load(MediaUtils.getGroupProfileGlideUrl(group.getTopic()))
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .skipMemoryCache(false)
                            .dontAnimate()
                            .signature(new ObjectKey(group.getTopic() + group.getImageTimestamp()))
                            .error(R.drawable.group_image_placeholder)
                            .placeholder(R.drawable.group_image_placeholder)
                            .into(holder.mImageIv);
                    holder.mUserStatusView.setVisibility(View.GONE);
                    break;
            }
        }

        // settings on click listener for image
        holder.mImageIv.setTag(R.string.group_image_tag, group.getTopic());
        // The setOnClickListener call below replaces this one, so image taps go through the lambda
        // that passes the topic and the image view.
        holder.mImageIv.setOnClickListener(mOnImageClickedListener);
        // Using the topic as transition name gives each row's image a distinct name for
        // shared-element transitions.
        ViewCompat.setTransitionName(holder.mImageIv, group.getTopic());
        holder.mImageIv.setOnClickListener(v ->
                mOnImageClickedListener.onImageClicked(group.getTopic(), holder.mImageIv));

        if (group.isMuted()) {
            holder.mMuteView.setVisibility(View.VISIBLE);
        } else {
            holder.mMuteView.setVisibility(View.GONE);
        }
    }

    /*
        Shows a type label for one-on-one and user groups, and for peer groups you don't own
     */
    private void setLabel(GroupViewHolder holder, Group group) {
        // A group type without a case here leaves mTypeView in whatever state the recycled holder
        // had.
        switch (group.getGroupType()) {
            case ONE_ON_ONE:
                holder.mTypeView.setVisibility(View.VISIBLE);
                holder.mTypeView.setText(MyApplication.Companion.getContext().getString(R.string.private_string));
                holder.mTypeView.setBackgroundResource(R.color.primary);
                break;
            case PEER:
                // Peer groups owned by the current user show no label; peer groups owned by others
                // show the direct label on grey.
                if (MyUserManager.getInstance().isMyUserId(group.getOwnerId())) {
                    holder.mTypeView.setVisibility(View.GONE);
                } else {
                    holder.mTypeView.setVisibility(View.VISIBLE);
                    holder.mTypeView.setText(MyApplication.Companion.getContext().getString(R.string.direct));
                    holder.mTypeView.setBackgroundResource(R.color.grey);
                }
                break;
            case USER:
                holder.mTypeView.setVisibility(View.VISIBLE);
                holder.mTypeView.setText(MyApplication.Companion.getContext().getString(R.string.private_string));
                holder.mTypeView.setBackgroundResource(R.color.primary);
                break;
            case TAG:
                holder.mTypeView.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mGroups.size();
    }

    //region add/remove/update methods
    public void update(List<Group> groups) {
        // newGroups must be a different list object than mGroups, because mGroups is cleared
        // before newGroups is copied into it.
        List<Group> newGroups = setupGroupsAndHeaders(groups);

        // Equal sizes rebind every row in place; otherwise all old rows are reported removed and
        // all new ones inserted, for example going from 5 to 7 removes positions 0 to 4 and
        // inserts 0 to 6.
        boolean shouldAnimate = mGroups.size() == newGroups.size();
        int prevItemCount = mGroups.size();

        mGroups.clear();
        mGroups.addAll(newGroups);

        if (shouldAnimate) {
            Log.i("onUpdate groupsadapter", "notifyItemRangeChanged");

            notifyItemRangeChanged(0, mGroups.size());
        } else {
            notifyItemRangeRemoved(0, prevItemCount);
            notifyItemRangeInserted(0, mGroups.size());

            Log.i("onUpdate groupsadapter", "notifyItemRangeInserted");
        }
    }

    public void updateGroup(String groupId) {
        int groupsSize = mGroups.size();
        // Only the first row whose topic matches is replaced, with a fresh copy read from
        // DbManager.
        for (int i = 0; i < groupsSize; i++) {
            if (mGroups.get(i).getTopic().equals(groupId)) {
                Group group = DbManager.getInstance().getGroup(groupId);

                mGroups.set(i, group);

                // The lambda needs an effectively final copy of i. The position is captured now,
                // so if the list changes during the 300 ms delay the notification lands on
                // whatever row then sits at that index.
                int finalI = i;
                // Posting to the main looper makes the notification run on the UI thread whichever
                // thread called updateGroup.
                new Handler(Looper.getMainLooper()).postDelayed(
                        () -> notifyItemChangedAt(finalI), 300);
                break;
            }
        }
    }

    /**
     * Wraps notifyItemChanged so the delayed lambda can call it.
     */
    private void notifyItemChangedAt(int position) {
        notifyItemChanged(position);
    }

    public void updateUser(String userId) {
    }
    //endregion

    //region StickyHeaders implementation
    @Override
    public boolean isStickyHeader(int position) {
        // Header rows pinned by the sticky layout are the same rows bound with the header layout.
        return getItemViewType(position) == TYPE_HEADER;
    }

    @Override
    public void setupStickyHeaderView(View stickyHeader) {
        // Raises the pinned header above the rows that scroll beneath it; teardownStickyHeaderView
        // drops it back to 0 once it is no longer pinned.
        ViewCompat.setElevation(stickyHeader, 10);
    }

    @Override
    public void teardownStickyHeaderView(View stickyHeader) {
        ViewCompat.setElevation(stickyHeader, 0);
    }
    //endregion

    static class HeaderViewHolder extends RecyclerView.ViewHolder {

        /**
         * Filled with the header Group's title in setHeaderView.
         */
        TextView mTextView;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            mTextView = itemView.findViewById(R.id.section_tv);
        }
    }

    /**
     * Holds the views of one group row, looked up once when the holder is created so binding does
     * not search the layout again.
     */
    public static class GroupViewHolder extends RecyclerView.ViewHolder {

        TextView mTitleTv;
        TextView mTimeTv;
        ImageView mImageIv;
        TextView mLastMessageTv;
        View mItemView;
        TextView mBadgeTv;
        ImageView mBadgeIv;
        VerticalTextView mTypeView;
        View mMuteView;
        View mSeparator;
        View mUserStatusView;

        public GroupViewHolder(View itemView) {
            super(itemView);

            mTitleTv = itemView.findViewById(R.id.group_item_title_tv);
            mTimeTv = itemView.findViewById(R.id.group_item_time_tv);
            mImageIv = itemView.findViewById(R.id.group_item_image_iv);
            mLastMessageTv = itemView.findViewById(R.id.group_item_last_message_tv);
            // mItemView is the group_item view found inside the inflated row; clicks, long clicks
            // and the topic tag are attached to it rather than to the holder's root.
            mItemView = itemView.findViewById(R.id.group_item);
            mBadgeTv = itemView.findViewById(R.id.group_item_badge_tv);
            mBadgeIv = itemView.findViewById(R.id.group_item_badge_bg);
            mTypeView = itemView.findViewById(R.id.group_item_type_tv);
            mMuteView = itemView.findViewById(R.id.group_item_mute);
            mSeparator = itemView.findViewById(R.id.separator);
            mUserStatusView = itemView.findViewById(R.id.user_status_iv);
        }
    }
}
