/*
 * Lists users as tappable rows with name and profile picture, for choosing someone to mention.
 * Rows are bound from the list returned by UserUtils.filterUsers. A tap resolves the row's id tag
 * back to a User object before handing it to the listener. updateUsers replaces the contents and
 * ignores a null list.
 */
package team.uplink.app.ui.controller.adapters.user;

import android.annotation.SuppressLint;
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
import team.uplink.app.model.objects.User;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.model.util.UserUtils;

public class UserMentionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private List<User> mUsers;
    private UserClickedListener mUserClickedListener;


    /**
     * The listener may be null; onClick then does nothing.
     */
    public UserMentionsAdapter(List<User> users, UserClickedListener userClickedListener) {
       mUsers = UserUtils.filterUsers(users);
       mUserClickedListener = userClickedListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new UserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.user_messenger_mentions_item, parent, false));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            UserViewHolder viewHolder = (UserViewHolder) holder;

            // The row's tag is the user id, which onClick matches against mUsers.
            viewHolder.mItemView.setTag(mUsers.get(position).getId());
            viewHolder.mItemView.setOnClickListener(this);
            viewHolder.mNameTv.setText(mUsers.get(position).getName());
            // Glide uses id plus image timestamp as the cache signature, and shows the placeholder
            // while loading and on error.
            GlideApp.with(MyApplication.Companion.getContext())
                    .load(MediaUtils.getUserProfileGlideUrl(mUsers.get(position).getId()))
                    .signature(new ObjectKey(mUsers.get(position).getId() + mUsers.get(position).getImageTimestamp()))
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .skipMemoryCache(false)
                    .dontAnimate()
                    .error(R.drawable.person_image_placeholder)
                    .placeholder(R.drawable.person_image_placeholder)
                    .into(viewHolder.mImageIv);


    }

    @Override
    public int getItemCount() {
        return mUsers.size();
    }

    /**
     * A null argument leaves everything untouched. Otherwise the current list is emptied and is
     * replaced only when the new one is non-empty, so an empty argument leaves an empty list and
     * only the removal is reported; for example, 4 rows followed by an empty list give remove(0,4)
     * and no insertion.
     */
    public void updateUsers(List<User> users) {
        if (users != null) {
            // Taken before clear, which would reset the size to zero.
            int oldSize = mUsers.size();
            mUsers.clear();

            if (users.size() > 0) {
                mUsers = UserUtils.filterUsers(users);
            }

            notifyItemRangeRemoved(0, oldSize);

            if (users.size() > 0) {
                notifyItemRangeInserted(0, mUsers.size());
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Looks up the user by id, ignoring case, and passes the first match; if no row matches,
        // nothing is reported.
        String userId = (String) v.getTag();
        if(mUserClickedListener != null) {
            for (User user : mUsers) {
                if(userId.equalsIgnoreCase(user.getId())) {
                    mUserClickedListener.onUserClicked(user);
                    return;
                }
            }
        }
    }

    private class UserViewHolder extends RecyclerView.ViewHolder {

        private View mItemView;
        private TextView mNameTv;
        private ImageView mImageIv;

        public UserViewHolder(@NonNull View itemView) {
            super(itemView);
            mNameTv = itemView.findViewById(R.id.user_item_tv);
            mImageIv = itemView.findViewById(R.id.user_item_iv);
            mItemView = itemView.findViewById(R.id.user_item);
        }
    }
}
