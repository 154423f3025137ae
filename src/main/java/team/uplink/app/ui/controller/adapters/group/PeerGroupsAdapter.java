package team.uplink.app.ui.controller.adapters.group;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;

import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.PeerGroupEntry;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.ui.controller.activities.group.PeerGroupsActivity;
import team.uplink.app.ui.objects.views.VerticalTextView;

public class PeerGroupsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<PeerGroupEntry> mEntries;
    private String mPeerGroupId;
    private final View.OnClickListener mOnClickListener;
    private final PeerGroupsActivity.OnImageClickedListener mOnImageClickedListener;

    public PeerGroupsAdapter(String peerGroupId,
                             List<PeerGroupEntry> entries,
                             View.OnClickListener onClickListener,
                             PeerGroupsActivity.OnImageClickedListener onImageClickedListener) {
        mPeerGroupId = peerGroupId;
        mEntries = entries;
        mOnClickListener = onClickListener;
        mOnImageClickedListener = onImageClickedListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_item, parent, false);

        return new PeerGroupsAdapter.GroupViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PeerGroupEntry entry = mEntries.get(position);

        GroupViewHolder groupViewHolder = (GroupViewHolder) holder;

        groupViewHolder.mItemView.setTag(entry.getDetail().getTopic());
        groupViewHolder.mItemView.setOnClickListener(mOnClickListener);

        // settings title
        groupViewHolder.mTitleTv.setText(entry.getUser().getName());

        // setting last message
        if (entry.getGroup().getLastMessage() == null) {
            groupViewHolder.mLastMessageTv.setText("");
        } else {
            groupViewHolder.mLastMessageTv.setText(entry.getGroup().getLastMessage());
        }

        // setting time on group item
        if (entry.getGroup().getLastMessageTimestamp() > 0) {
            groupViewHolder.mTimeTv.setText(DateHelper.getRelativeDateWithTodayTimeString(entry.getGroup().getLastMessageTimestamp()));
        } else {
            groupViewHolder.mTimeTv.setText("");
        }

        if (entry.getGroup().getMessageCount() <= 0) {
            groupViewHolder.mBadgeTv.setVisibility(View.GONE);
            groupViewHolder.mBadgeIv.setVisibility(View.GONE);
        } else {
            groupViewHolder.mBadgeTv.setVisibility(View.VISIBLE);
            groupViewHolder.mBadgeIv.setVisibility(View.VISIBLE);
            if (entry.getGroup().getMessageCount() > 99) {
                groupViewHolder.mBadgeTv.setText(MyApplication.Companion.getContext().getString(R.string.ninety_nine_plus));
            } else {
                groupViewHolder.mBadgeTv.setText(String.valueOf(entry.getGroup().getMessageCount()));
            }
        }

        groupViewHolder.mTypeView.setVisibility(View.GONE);

        // Settings image
        if (entry.getDetail().getOwnerId().equals("all")) {
            groupViewHolder.mImageIv.setVisibility(View.INVISIBLE);
            groupViewHolder.mUserStatusView.setVisibility(View.GONE);
        } else {
            groupViewHolder.mImageIv.setVisibility(View.VISIBLE);

            GlideApp.with(MyApplication.Companion.getContext())
                    .load(MediaUtils.getUserProfileGlideUrl(entry.getUser().getId()))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(false)
                    .dontAnimate()
                    .signature(new ObjectKey(entry.getUser().getId() + entry.getUser().getImageTimestamp()))
                    .error(R.drawable.person_image_placeholder)
                    .placeholder(R.drawable.person_image_placeholder)
                    .into(groupViewHolder.mImageIv);

            // settings on click listener for image
            groupViewHolder.mImageIv.setTag(R.string.group_image_tag, entry.getUser().getId());
            groupViewHolder.mImageIv.setOnClickListener(mOnImageClickedListener);
            groupViewHolder.mUserStatusView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mEntries.size();
    }

    //region add/remove/update methods
    public void addGroup(PeerGroupEntry entry) {
        if (entry == null) {
            return;
        }

        mEntries.add(entry);
        notifyItemInserted(mEntries.size() - 1);
    }

    public void addGroups(List<PeerGroupEntry> entries) {
        if (entries == null || entries.size() <= 0) {
            return;
        }

        int prevItemCount = mEntries.size();
        mEntries.addAll(entries);
        notifyItemRangeInserted(prevItemCount, entries.size());
    }

    public void removeGroup(PeerGroupEntry entry) {
        for (int i = 0; i < mEntries.size(); i++) {
            if (mEntries.get(i).getDetail().getTopic().equals(entry.getDetail().getTopic())) {
                mEntries.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
    }

    public void update() {
        update(DbManager.getInstance().getPeerGroupEntries(this.mPeerGroupId));
    }

    public void update(List<PeerGroupEntry> entries) {
        int prevItemCount = mEntries.size();
        mEntries.clear();
        mEntries.addAll(entries);
        notifyItemRangeRemoved(0, prevItemCount);
        notifyItemRangeInserted(0, mEntries.size());
    }

    public void updateGroup(String groupId) {
        int prevItemCount = mEntries.size();
        for (int i = 0; i < prevItemCount; i++) {
            if (mEntries.get(i).getDetail().getTopic().equals(groupId)) {
                int finalI = i;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        notifyItemChanged(finalI);
                    }
                }, 300);
                break;
            }
        }
    }

    public void updateUser(User user) {
        for (int i = 0; i < mEntries.size(); i++) {
            if (mEntries.get(i).getUser() != null) {
                if (user.getId().equals(mEntries.get(i).getUser().getId())) {
                    mEntries.get(i).setUser(user);
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }
    //endregion

    public static class GroupViewHolder extends RecyclerView.ViewHolder {

        TextView mTitleTv;
        TextView mTimeTv;
        ImageView mImageIv;
        TextView mLastMessageTv;
        View mItemView;
        TextView mBadgeTv;
        ImageView mBadgeIv;
        VerticalTextView mTypeView;
        View mUserStatusView;

        public GroupViewHolder(View itemView) {
            super(itemView);

            mTitleTv = itemView.findViewById(R.id.group_item_title_tv);
            mTimeTv = itemView.findViewById(R.id.group_item_time_tv);
            mImageIv = itemView.findViewById(R.id.group_item_image_iv);
            mLastMessageTv = itemView.findViewById(R.id.group_item_last_message_tv);
            mItemView = itemView.findViewById(R.id.group_item);
            mBadgeTv = itemView.findViewById(R.id.group_item_badge_tv);
            mBadgeIv = itemView.findViewById(R.id.group_item_badge_bg);
            mTypeView = itemView.findViewById(R.id.group_item_type_tv);
            mUserStatusView = itemView.findViewById(R.id.user_status_iv);
        }
    }
}
