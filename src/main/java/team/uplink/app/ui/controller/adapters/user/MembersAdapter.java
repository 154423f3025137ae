/*
 * Lists a group's members with name and profile picture and marks the group owner when the group
 * is of type USER. The adapter itself is the click listener for every row: each row holds the
 * member id as its tag, and a click looks the user up in DbManager and passes that User on to the
 * UserClickedListener. The member list is the caller's list, kept as given without sorting, and
 * updateMembers and updateMember change it in place.
 */
package team.uplink.app.ui.controller.adapters.user;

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
import team.uplink.app.model.listeners.UserClickedListener;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.objects.enums.GroupType;

public class MembersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private Group mGroup;
    private List<User> mMembers;
    private UserClickedListener mOnClickListener;

    public class UserViewHolder extends RecyclerView.ViewHolder {

        public View mUserStatusView;
        private TextView mNameTv;
        private ImageView mImageIv;
        private View mItemView;
        private View mTypeTv;

        public UserViewHolder(View view) {
            super(view);
            mNameTv = view.findViewById(R.id.member_item_title_tv);
            mImageIv = view.findViewById(R.id.member_item_image_iv);
            mItemView = view.findViewById(R.id.member_item);
            mTypeTv = view.findViewById(R.id.user_item_type_tv);
            mUserStatusView = view.findViewById(R.id.user_status_iv);
        }
    }

    public MembersAdapter(Group group, List<User> members, UserClickedListener onClickListener) {
        this.mGroup = group;
        this.mMembers = members;
        this.mOnClickListener = onClickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new UserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.member_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        UserViewHolder userViewHolder = (UserViewHolder) holder;
        userViewHolder.mNameTv.setText(mMembers.get(position).getName());
        // The id plus image timestamp is the Glide cache key, so a changed profile picture is
        // loaded again instead of taken from cache.
        GlideApp.with(MyApplication.Companion.getContext()).load(MediaUtils.getUserProfileGlideUrl(mMembers.get(position).getId())).signature(new ObjectKey(mMembers.get(position).getId() + mMembers.get(position).getImageTimestamp())).error(R.drawable.person_image_placeholder).placeholder(R.drawable.person_image_placeholder).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).skipMemoryCache(false).dontAnimate().into(userViewHolder.mImageIv);
        // The tag holds the member id that onClick later reads.
        userViewHolder.mItemView.setTag(mMembers.get(position).getId());
        userViewHolder.mItemView.setOnClickListener(this);
        // The owner mark is shown only when both the group type is USER and this member's id
        // equals the owner id, and is GONE otherwise so it leaves no empty space.
        if (mGroup
                .getGroupType() == GroupType.USER && mGroup
                .getOwnerId()
                .equals(mMembers
                        .get(position)
                        .getId())) {
            userViewHolder.mTypeTv.setVisibility(View.VISIBLE);
        } else {
            userViewHolder.mTypeTv.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mMembers.size();
    }

    public void updateMembers(List<User> members) {
        // The old size is captured before clearing so the removal notice covers every old row,
        // followed by an insert of all the new rows.
        int size = mMembers.size();
        mMembers.clear();
        mMembers.addAll(members);
        notifyItemRangeRemoved(0, size);
        notifyItemRangeInserted(0, mMembers.size());
    }

    @Override
    public void onClick(View v) {
        // Only a non-null id tag leads to a database lookup and a callback.
        String id = (String) v.getTag();
        if (id != null) {
            mOnClickListener.onUserClicked(DbManager
                    .getInstance()
                    .getUser(id));
        }
    }

    public List<User> getMembers() {
        return mMembers;
    }

    /**
     * The user is loaded from DbManager first and matched by its id, and it replaces the first
     * matching row in place, so the order stays the same.
     */
    public void updateMember(String userId) {
        User user = DbManager
                .getInstance()
                .getUser(userId);
        for (int i = 0; i < mMembers.size(); i++) {
            if (mMembers
                    .get(i)
                    .getId()
                    .equals(user.getId())) {
                mMembers.set(i, user);
                notifyItemChanged(i);
                break;
            }
        }
    }
}
