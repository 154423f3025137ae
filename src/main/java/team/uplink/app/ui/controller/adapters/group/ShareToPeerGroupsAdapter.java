/*
 * Lists peer-group entries, each pairing a user with a group, as share targets. Each row shows the
 * user's name and picture with the group's last message, time and unread badge, and turns grey
 * when its entry is in the selected list. The caller supplies and swaps both lists; the setters
 * replace references without notifying the view.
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

import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.objects.PeerGroupEntry;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.ui.objects.views.VerticalTextView;

public class ShareToPeerGroupsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Each entry supplies the user shown as the row's title and picture, and the group that gives
     * the message data.
     */
    private List<PeerGroupEntry> mGroups;
    /**
     * Checked with contains on every bind, so entry equality decides which rows are grey.
     */
    private List<PeerGroupEntry> mSelectedGroups;

    public ShareToPeerGroupsAdapter(List<PeerGroupEntry> groups, List<PeerGroupEntry> selectedGroups) {
        this.mGroups = groups;
        this.mSelectedGroups = selectedGroups;
    }

    @NonNull
    @Override
    public GroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new GroupViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.group_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // getUser and getGroup are used without null checks below, so both must be set on every
        // entry.
        PeerGroupEntry group = mGroups.get(position);
        GroupViewHolder groupViewHolder = (GroupViewHolder) holder;

        groupViewHolder.mTitleTv.setText(group.getUser().getName());

        if (group.getGroup().getLastMessage() == null)
            groupViewHolder.mLastMessageTv.setText("");
        else
            groupViewHolder.mLastMessageTv.setText(group.getGroup().getLastMessage());

        if (group.getGroup().getLastMessageTimestamp() > 0)
            groupViewHolder.mTimeTv.setText(DateHelper.getRelativeDateWithTodayTimeString(group.getGroup().getLastMessageTimestamp()));
        else
            groupViewHolder.mTimeTv.setText("");

        // The badge is hidden for zero or negative counts. Above 99 it shows the ninety_nine_plus
        // string; for example, 120 shows that string and 7 shows "7".
        if (group.getGroup().getMessageCount() <= 0) {
            groupViewHolder.mBadgeTv.setVisibility(View.GONE);
            groupViewHolder.mBadgeIv.setVisibility(View.GONE);
        } else {
            groupViewHolder.mBadgeTv.setVisibility(View.VISIBLE);
            groupViewHolder.mBadgeIv.setVisibility(View.VISIBLE);

            if (group.getGroup().getMessageCount() > 99)
                groupViewHolder.mBadgeTv.setText(MyApplication.Companion.getContext().getString(R.string.ninety_nine_plus));
            else
                groupViewHolder.mBadgeTv.setText(String.valueOf(group.getGroup().getMessageCount()));
        }

        // These are set on every bind, so each row hides the type label and shows the image
        // whatever state the recycled holder was in.
        groupViewHolder.mTypeView.setVisibility(View.GONE);
        groupViewHolder.mImageIv.setVisibility(View.VISIBLE);

        // The picture is the user's profile image, not a group image. Its signature of id plus
        // image timestamp forces a reload once the timestamp changes.
        GlideApp.with(MyApplication.Companion.getContext())
                .load(MediaUtils.getUserProfileGlideUrl(group.getUser().getId()))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(false)
                .dontAnimate()
                .signature(new ObjectKey(group.getUser().getId() + group.getUser().getImageTimestamp()))
                .error(R.drawable.person_image_placeholder)
                .placeholder(R.drawable.person_image_placeholder)
                .into(groupViewHolder.mImageIv);

        // The background is set both ways, so recycled rows do not keep the selection colour.
        if (mSelectedGroups.contains(mGroups.get(position)))
            groupViewHolder.mItemView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.grey));
        else
            groupViewHolder.mItemView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.white));
    }

    @Override
    public int getItemCount() {
        return mGroups.size();
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<PeerGroupEntry> getGroups() {
        return mGroups;
    }

    public void setGroups(List<PeerGroupEntry> groups) {
        this.mGroups = groups;
    }

    /**
     * Returns the same list object that selection is checked against.
     */
    public List<PeerGroupEntry> getSelectedGroups() {
        return mSelectedGroups;
    }

    /**
     * Only replaces the reference; selection colours change when rows are next bound.
     */
    public void setSelectedGroups(List<PeerGroupEntry> selectedGroups) {
        this.mSelectedGroups = selectedGroups;
    }

    /**
     * Holds the subset of group_item views that this adapter fills in.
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
        }
    }
}
