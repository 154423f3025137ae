/*
 * Lists users as rows showing a name and a profile picture, and passes the tapped row's user to a
 * callback. Binding stores each user's id as the row's tag and makes the adapter the click
 * handler, so onClick can turn that tag back into a User through DbManager. update reloads users
 * of role USER from the database, while updateUsers copies a supplied list into the current one.
 * Both then drop the signed-in user and redraw every row.
 */
package team.uplink.app.ui.controller.adapters.group;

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
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.UserRole;
import team.uplink.app.model.util.MediaUtils;

public class SelectCreateGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    /**
     * updateUsers refills this same list object in place, so a list passed to the constructor sees
     * those changes. update instead swaps in a new list from the database.
     */
    private List<User> mUsers;
    private UserClickedListener mUserClickedListener;


    public SelectCreateGroupAdapter(List<User> users, UserClickedListener userClickedListener) {
        this.mUsers = users;
        this.mUserClickedListener = userClickedListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new UserViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.user_search_suggestion_item, parent, false));
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        UserViewHolder userViewHolder = (UserViewHolder) holder;

        // onClick reads this id back, so it must be set on the same view that gets the click
        // listener.
        userViewHolder.mItemView.setTag(mUsers.get(position).getId());
        userViewHolder.mItemView.setOnClickListener(this);

        userViewHolder.mNameTv.setText(mUsers.get(position).getName());

        // The signature joins the id and the image timestamp, so a new timestamp gives a new cache
        // key and forces a fresh download instead of reusing the cached picture. Pending and
        // failed loads show the person placeholder.
        GlideApp.with(MyApplication.Companion.getContext())
                .load(MediaUtils.getUserProfileGlideUrl(mUsers.get(position).getId()))
                .signature(new ObjectKey(mUsers.get(position).getId() + mUsers.get(position).getImageTimestamp()))
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .skipMemoryCache(false)
                .dontAnimate()
                .error(R.drawable.person_image_placeholder)
                .placeholder(R.drawable.person_image_placeholder)
                .into(userViewHolder.mImageIv);
    }


    @Override
    public int getItemCount() {
        return mUsers.size();
    }


    public void update() {
        // The old size is kept before the swap because the removal notice below has to cover the
        // rows that were on screen.
        int size = mUsers.size();
        mUsers = DbManager.getInstance().getUsers(UserRole.USER);
        // Only the first entry with the signed-in user's id is removed; the loop stops there.
        for (int i = 0; i < mUsers.size(); i++) {
            if (MyUserManager.getInstance().isMyUserId(mUsers.get(i).getId())) {
                mUsers.remove(i);
                break;
            }
        }
        // Removing and then inserting whole ranges redraws every row. For example, 5 old users and
        // 3 new ones gives removal of rows 0–4, then insertion of rows 0–2.
        notifyItemRangeRemoved(0, size);
        notifyItemRangeInserted(0, mUsers.size());
    }

    public void updateUsers(List<User> users) {
        int size = mUsers.size();
        mUsers.clear();
        mUsers.addAll(users);
        for (int i = 0; i < mUsers.size(); i++) {
            if (MyUserManager.getInstance().isMyUserId(mUsers.get(i).getId())) {
                mUsers.remove(i);
                break;
            }
        }
        notifyItemRangeRemoved(0, size);
        notifyItemRangeInserted(0, mUsers.size());
    }

    @Override
    public void onClick(View view) {
        // The tag is the user id set during binding.
        String id = (String) view.getTag();
        User user = DbManager.getInstance().getUser(id);
        mUserClickedListener.onUserClicked(user);
    }


    public class UserViewHolder extends RecyclerView.ViewHolder {
        private TextView mNameTv;
        private ImageView mImageIv;
        private View mItemView;

        public UserViewHolder(@NonNull View itemView) {
            super(itemView);
            this.mNameTv = itemView.findViewById(R.id.member_search_suggestion_item_name_tv);
            this.mImageIv = itemView.findViewById(R.id.member_search_suggestion_item_image_iv);
            this.mItemView = itemView.findViewById(R.id.member_search_suggestion_item);
        }
    }
}
