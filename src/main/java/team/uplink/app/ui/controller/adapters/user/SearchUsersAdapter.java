/*
 * Shows user search suggestions, keeping only what UserUtils.filterUsers returns from the given
 * list. Each row is tagged with the user's id, and the adapter, as the click listener for every
 * row, loads that user from DbManager and hands it to the UserClickedListener. addUser rejects the
 * own user and ids already listed and shows a toast instead, while removeUser and updateUsers
 * change or replace the list and notify the matching rows.
 */
package team.uplink.app.ui.controller.adapters.user;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;

import java.util.Collections;
import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.listeners.UserClickedListener;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.model.util.UserUtils;

public class SearchUsersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private List<User> mUsers;
    private UserClickedListener mOnClickListener;

    public class UserViewHolder extends RecyclerView.ViewHolder {

        public View mUserStatusView;
        private TextView mNameTv;
        private ImageView mImageIv;
        private View mItemView;

        public UserViewHolder(View view) {
            super(view);
            mNameTv = view.findViewById(R.id.member_search_suggestion_item_name_tv);
            mImageIv = view.findViewById(R.id.member_search_suggestion_item_image_iv);
            mItemView = view.findViewById(R.id.member_search_suggestion_item);
            mUserStatusView = view.findViewById(R.id.user_status_iv);
        }
    }

    public SearchUsersAdapter(List<User> users, UserClickedListener onClickListener) {
        // The backing list is the result of filterUsers, not the list the caller passed in.
        this.mUsers = UserUtils.filterUsers(users);
        this.mOnClickListener = onClickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new UserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.user_search_suggestion_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        UserViewHolder userViewHolder = (UserViewHolder) holder;
        userViewHolder.mNameTv.setText(mUsers.get(position).getName());
        // The id plus image timestamp forms the cache key, so a new profile picture is fetched
        // rather than served from cache.
        GlideApp.with(MyApplication.Companion.getContext()).load(MediaUtils.getUserProfileGlideUrl(mUsers.get(position).getId())).signature(new ObjectKey(mUsers.get(position).getId() + mUsers.get(position).getImageTimestamp())).error(R.drawable.person_image_placeholder).placeholder(R.drawable.person_image_placeholder).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).skipMemoryCache(false).dontAnimate().into(userViewHolder.mImageIv);
        // The tag holds the user id that onClick reads to look the user up.
        userViewHolder.mItemView.setTag(mUsers.get(position).getId());
        userViewHolder.mItemView.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return mUsers.size();
    }

    public void addUser(User user) {
        if (user != null) {
            // The own user is rejected here already, and the loop below also rejects an id that is
            // already in the list.
            boolean canAdd = !MyUserManager.getInstance().isMyUserId(user.getId());
            for (User u : mUsers) {
                if (u
                        .getId()
                        .equals(user.getId()) || MyUserManager
                        .getInstance()
                        .isMyUserId(user.getId())) {
                    canAdd = false;
                    break;
                }
            }
            if (canAdd) {
                mUsers.add(user);
                Collections.sort(mUsers);
                // A full refresh is needed because the sort may move any row.
                notifyDataSetChanged();
            } else {
                Toast.makeText(MyApplication.Companion.getContext(), user.getName() + " already group member", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void removeUser(String userId) {
        for (int i = 0; i < mUsers.size(); i++) {
            if (mUsers
                    .get(i)
                    .getId()
                    .equals(userId)) {
                mUsers.remove(i);
                // Only the first row with that id is removed and animated out.
                notifyItemRemoved(i);
                break;
            }
        }
    }

    public void updateUsers(List<User> users) {
        // The old size is captured before clearing so the removal notice covers every old row.
        int size = mUsers.size();
        mUsers.clear();

        // The first own-user entry is taken out of the caller's list in place before the
        // filtering.
        for (int i = 0; i < users.size(); i++) {
            if (MyUserManager
                    .getInstance()
                    .isMyUserId(users
                            .get(i)
                            .getId())) {
                users.remove(i);
                break;
            }
        }

        // The filtered result becomes the new backing list, and all its rows are announced as
        // inserted after the old ones were removed.
        mUsers = UserUtils.filterUsers(users);
        notifyItemRangeRemoved(0, size);
        notifyItemRangeInserted(0, mUsers.size());
    }

    @Override
    public void onClick(View v) {
        String id = (String) v.getTag();
        if (id != null) {
            mOnClickListener.onUserClicked(DbManager
                    .getInstance()
                    .getUser(id));
        }
    }

    public List<User> getUsers() {
        return mUsers;
    }

}
