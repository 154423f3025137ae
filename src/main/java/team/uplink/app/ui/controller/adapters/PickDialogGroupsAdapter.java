package team.uplink.app.ui.controller.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;

import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.util.MediaUtils;

/**
 * Adapter holding the list of groups shown in a pick dialog.
 */
class PickDialogGroupsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
        View.OnClickListener {

    private List<Group> mGroups;
    private View.OnClickListener mOnClickListener;

    /**
     * Public Constructor.
     * @param groups List of groups to show.
     * @param onClickListener The view on click listener, to know when an group entry was selected.
     */
    public PickDialogGroupsAdapter(List<Group> groups, View.OnClickListener onClickListener) {
        this.mGroups = groups;
        mOnClickListener = onClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.group_item, parent, false);
        return new GroupViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        GroupViewHolder groupHolder = (GroupViewHolder) holder;

        groupHolder.mItemView.setTag(mGroups.get(position).getTopic());
        groupHolder.mItemView.setOnClickListener(this);

        groupHolder.mTitleTv.setText(mGroups.get(position).getTitle());

        groupHolder.mLastMessageTv.setText(mGroups.get(position).getLastMessage());

        groupHolder.mTimeTv.setText(DateHelper.getDateFormattedFromMicros(
                mGroups.get(position).getLastMessageTimestamp()));

        GlideApp.with(MyApplication.Companion.getContext())
                .load(MediaUtils.getGroupProfileGlideUrl(mGroups.get(position).getTopic()))
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .skipMemoryCache(false)
                .dontAnimate()
                .signature(new ObjectKey(mGroups.get(position).getTopic() +
                        mGroups.get(position).getImageTimestamp()))
                .error(R.drawable.group_image_placeholder)
                .placeholder(R.drawable.group_image_placeholder)
                .into(groupHolder.mImageIv);
    }

    @Override
    public int getItemCount() {
        return mGroups.size();
    }

    /**
     * Adds a single group to the end of the list.
     *
     * @param group The {@link Group} to be added.
     */
    public void addGroup(Group group) {
        if (group != null) {
            mGroups.add(group);
            notifyDataSetChanged();
        }
    }

    /**
     * Adds a list of groups to the end of the list.
     *
     * @param groups A {@link List<Group>} to be added.
     */
    public void addGroups(List<Group> groups) {
        if (groups != null && groups.size() > 0) {
            mGroups.addAll(groups);
            notifyDataSetChanged();
        }
    }

    /**
     * Method used to remove a group from the list.
     * @param group The {@link Group} object to be removed.
     */
    public void removeGroup(Group group) {
        if (mGroups.contains(group)) {
            mGroups.remove(group);
            notifyDataSetChanged();
        }
    }

    /**
     * Method called to update UI with information updated in the database.
     */
    public void updateList() {
        List<Group> groups = DbManager.getInstance().getGroups();
        mGroups.clear();
        mGroups.addAll(groups);

        notifyDataSetChanged();
    }

    /**
     * Method used to remove the {@link View.OnClickListener} passed in the constructor.
     * @param onClickListener The object previously created to know when a list entry is pressed.
     */
    public void removeOnClickListener(View.OnClickListener onClickListener) {
        if (mOnClickListener.equals(onClickListener)) {
            mOnClickListener = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (mOnClickListener != null) {
            mOnClickListener.onClick(v);
        }
    }

    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        TextView mTitleTv;
        TextView mTimeTv;
        ImageView mImageIv;
        TextView mLastMessageTv;
        View mItemView;

        public GroupViewHolder(View itemView) {
            super(itemView);
            mTitleTv = itemView.findViewById(R.id.group_item_title_tv);
            mTimeTv = itemView.findViewById(R.id.group_item_time_tv);
            mImageIv = itemView.findViewById(R.id.group_item_image_iv);
            mLastMessageTv = itemView.findViewById(R.id.group_item_last_message_tv);
            mItemView = itemView.findViewById(R.id.group_item);
        }
    }
}
