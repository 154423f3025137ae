/*
 * Shows groups, with header rows mixed in, as share targets, and paints a row grey when its group
 * is in the selected list. The constructor sorts the groups in place with GroupComparator. A row
 * whose topic equals the header string resource is a header showing its title; any other row is a
 * group row. Group rows fill in the title, last message, time and unread badge, then choose a
 * picture and a type label by group type: the other member's picture for one-on-one groups, and a
 * group picture for peer and other types. The setters replace the lists without notifying the
 * view.
 */
package team.uplink.app.ui.controller.adapters.group;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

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
import team.uplink.app.ui.objects.views.VerticalTextView;

public class ShareToGroupsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds both group entries and header entries; a header is marked only by its topic.
     */
    private List<Group> mGroups;
    /**
     * Checked with contains on every bind, so Group equality decides which rows turn grey.
     */
    private List<Group> mSelectedGroups;

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    public ShareToGroupsAdapter(List<Group> groups, List<Group> selectedGroups) {
        this.mGroups = setupGroupsAndHeaders(groups);
        this.mSelectedGroups = selectedGroups;
    }

    private List<Group> setupGroupsAndHeaders(List<Group> groups) {
        // Collections.sort reorders the caller's list itself. The same list object is returned and
        // kept, so the caller and the adapter share it.
        Collections.sort(groups, new GroupComparator());
        return groups;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any view type other than TYPE_HEADER gets the group row layout.
        if (viewType != TYPE_HEADER) {
            return new GroupViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.group_item, parent, false));
        } else {
            return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.section_item, parent, false));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A row counts as a header only when its topic equals the localized header string. Any
        // group whose topic matched that string would also be drawn as a header.
        if (mGroups.get(position).getTopic().equals(MyApplication.Companion.getContext().getString(R.string.header)))
            return TYPE_HEADER;
        else
            return TYPE_ITEM;

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // A null entry is left unbound, so its holder keeps whatever it last showed.
        if (mGroups.get(position) != null) {
            int viewType = getItemViewType(position);
            switch (viewType) {
                case TYPE_ITEM:
                    setGroupView((GroupViewHolder) holder, position);
                    break;
                case TYPE_HEADER:
                    setHeaderView((HeaderViewHolder) holder, mGroups.get(position));
                    break;
            }
        }
    }

    private void setHeaderView(HeaderViewHolder holder, Group group) {
        holder.mTextView.setText(group.getTitle());
    }

    private void setGroupView(GroupViewHolder holder, int position) {
        Group group = mGroups.get(position);

        // Group rows take their title from GroupsHelper, while header rows use getTitle directly.
        holder.mTitleTv.setText(GroupsHelper.getGroupTitle(group));

        if (group.getLastMessage() == null)
            holder.mLastMessageTv.setText("");
        else
            holder.mLastMessageTv.setText(group.getLastMessage());

        // A timestamp of zero or below means there is no message time, so the text is blanked
        // instead of showing a date for time 0.
        if (group.getLastMessageTimestamp() > 0)
            holder.mTimeTv.setText(DateHelper.getRelativeDateWithTodayTimeString(group.getLastMessageTimestamp()));
        else
            holder.mTimeTv.setText("");

        // The badge text and its background are hidden together when the count is zero or
        // negative.
        if (group.getMessageCount() <= 0) {
            holder.mBadgeTv.setVisibility(View.GONE);
            holder.mBadgeIv.setVisibility(View.GONE);
        } else {
            holder.mBadgeTv.setVisibility(View.VISIBLE);
            holder.mBadgeIv.setVisibility(View.VISIBLE);

            // Counts above 99 show the ninety_nine_plus string. For example, 150 shows that
            // string, while 99 shows "99".
            if (group.getMessageCount() > 99)
                holder.mBadgeTv.setText(MyApplication.Companion.getContext().getString(R.string.ninety_nine_plus));
            else
                holder.mBadgeTv.setText(String.valueOf(group.getMessageCount()));
        }

        // Clearing the recycled view cancels any pending load from the row it showed before, so an
        // old image cannot land after this row's image. Emptying the drawable keeps a stale
        // picture from showing when no load starts below.
        GlideApp.with(MyApplication.Companion.getContext()).clear(holder.mImageIv);
        holder.mImageIv.setImageDrawable(null);

        // With no group type, no label is set and no picture is loaded, so the image stays empty.
        if (group.getGroupType() != null) {
            setLabel(holder, group);
            switch (group.getGroupType()) {
                case ONE_ON_ONE:
                    // fixedMembers holds a JSON array of user ids. The first id that does not
                    // belong to the signed-in user is treated as the other member.
                    if (group.getFixedMembers() != null) {
                        Gson gson = new Gson();
                        List<String> members = gson.fromJson(group.getFixedMembers(), new TypeToken<List<String>>() {
                        }.getType());

                        for (String id : members) {
                            if (!MyUserManager.getInstance().isMyUserId(id)) {
                                User friend = DbManager.getInstance().getUser(id);

                                // If the other member is in the local database, their picture is
                                // loaded, keyed by id and image timestamp, and the status view is
                                // hidden.
                                if (friend != null) {
                                    GlideApp.with(MyApplication.Companion.getContext())
                                            .load(MediaUtils.getUserProfileGlideUrl(friend.getId()))
                                            .signature(new ObjectKey(friend.getId() + friend.getImageTimestamp()))
                                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                            .skipMemoryCache(false)
                                            .dontAnimate()
                                            .error(R.drawable.person_image_placeholder)
                                            .placeholder(R.drawable.person_image_placeholder)
                                            .into(holder.mImageIv);
                                    holder.mUserStatusView.setVisibility(View.GONE);
                                } else {
                                    // If the member is not found, the last message is replaced by
                                    // the deleted-user text, the time is blanked, and the
                                    // placeholder is loaded through Glide, the same request path
                                    // as other loads into this view.
                                    holder.mLastMessageTv.setText(MyApplication.Companion.getContext().getString(R.string.user_deleted));
                                    holder.mTimeTv.setText("");

                                    GlideApp.with(MyApplication.Companion.getContext())
                                            .load(R.drawable.person_image_placeholder)
                                            .dontAnimate()
                                            .into(holder.mImageIv);
                                }

                                // Only the first other member is used. If every id belongs to the
                                // signed-in user, no picture is loaded.
                                break;
                            }
                        }
                    }
                    break;
                case PEER:
                    // When the signed-in user owns a peer group, the picture URL uses the topic
                    // minus the owner suffix. For example, a 20-character topic with an
                    // 8-character owner id keeps its first 11 characters. The cache signature
                    // still uses the full topic plus the image timestamp.
                    if(MyUserManager.getInstance().isMyUserId(group.getOwnerId())) {
                        // The topic ends with a separator and the owner id; strip that suffix
                        GlideApp.with(MyApplication.Companion.getContext())
                                .load(MediaUtils.getGroupProfileGlideUrl(group.getTopic().substring(0, group.getTopic().length() - group.getOwnerId().length() - 1)))
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .skipMemoryCache(false)
                                .dontAnimate()
                                .signature(new ObjectKey(group.getTopic() + group.getImageTimestamp()))
                                .error(R.drawable.group_image_placeholder)
                                .placeholder(R.drawable.group_image_placeholder)
                                .into(holder.mImageIv);
                    } else {
                        // A peer group owned by someone else uses the whole topic as the picture
                        // key.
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
                // All other group types load the group picture for the full topic and fall back to
                // the group placeholder.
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

        // The background is set in both branches on every bind, so a recycled row never keeps the
        // grey of an earlier selected group.
        if (mSelectedGroups.contains(mGroups.get(position)))
            holder.mItemView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.grey));
        else
            holder.mItemView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.white));
    }

    /**
     * ONE_ON_ONE and USER show the private label on the primary colour. PEER shows the direct
     * label on grey, unless the signed-in user owns the group, in which case the label is hidden.
     * TAG hides the label, and any type not listed leaves it as it was.
     */
    private void setLabel(GroupViewHolder holder, Group group) {
        switch (group.getGroupType()) {
            case ONE_ON_ONE:
                holder.mTypeView.setVisibility(View.VISIBLE);
                holder.mTypeView.setText(MyApplication.Companion.getContext().getString(R.string.private_string));
                holder.mTypeView.setBackgroundResource(R.color.primary);
                break;
            case PEER:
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

    /**
     * Returns the live list held by the adapter, the same object sorted in the constructor.
     */
    public List<Group> getGroups() {
        return mGroups;
    }

    /**
     * Replaces the list without sorting or notifying, so the rows change only once the caller
     * notifies the adapter.
     */
    public void setGroups(List<Group> groups) {
        this.mGroups = groups;
    }

    public void setSelectedGroups(List<Group> selectedGroups) {
        mSelectedGroups = selectedGroups;
    }

    /**
     * Header rows only show the section title, taken from the header group's title.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder {

        final TextView mTextView;

        HeaderViewHolder(View view) {
            super(view);
            mTextView = view.findViewById(R.id.section_tv);
        }
    }

    /**
     * Holds the views of the group_item layout, which setGroupView fills in.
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

        public GroupViewHolder(@NonNull View itemView) {
            super(itemView);
            mTitleTv = itemView.findViewById(R.id.group_item_title_tv);
            mTimeTv = itemView.findViewById(R.id.group_item_time_tv);
            mImageIv = itemView.findViewById(R.id.group_item_image_iv);
            mLastMessageTv = itemView.findViewById(R.id.group_item_last_message_tv);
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
