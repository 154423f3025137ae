/*
 * Lists users of the USER role as rows with name, profile picture and a badge for blocked users.
 * The list is loaded from DbManager and passed through UserUtils.filterUsers when the adapter is
 * created and again by update; updateUsers filters a list given by the caller instead. Each row
 * carries its position as its tag, so a tap or a long press hands the User at that position to the
 * matching listener.
 */
package team.uplink.app.ui.controller.adapters.user;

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
import team.uplink.app.model.listeners.UserClickedListener;
import team.uplink.app.model.listeners.UserLongClickedListener;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.UserRole;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.model.util.UserUtils;

public class UsersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, View.OnLongClickListener {

    /**
     * This field initialiser runs before the constructor body, so creating the adapter reads the
     * database.
     */
    private List<User> mUsers = UserUtils.filterUsers(DbManager.getInstance().getUsers(UserRole.USER));
    private UserClickedListener mUserClickedListener;
    private UserLongClickedListener mUserLongClickedListener;

    /**
     * Either listener may be null; the matching gesture then reports nothing, though a long press
     * is still consumed.
     */
    public UsersAdapter(UserClickedListener userClickedListener, UserLongClickedListener longClickedListener) {
        mUserClickedListener = userClickedListener;
        mUserLongClickedListener = longClickedListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new UserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.user_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        UserViewHolder viewHolder = (UserViewHolder) holder;

        // onClick and onLongClick read this position tag back. The full-range notifications in
        // update and updateUsers rebind every row, so the tags stay in step with the list.
        viewHolder.mItemView.setTag(position);
        viewHolder.mItemView.setOnClickListener(this);
        viewHolder.mItemView.setOnLongClickListener(this);
        viewHolder.mNameTv.setText(mUsers.get(position).getName());
        // Id plus image timestamp form the cache signature, so a changed picture timestamp forces
        // a fresh load while an unchanged one can be served from cache.
        GlideApp.with(MyApplication.Companion.getContext())
                .load(MediaUtils.getUserProfileGlideUrl(mUsers.get(position).getId()))
                .signature(new ObjectKey(mUsers.get(position).getId() + mUsers.get(position).getImageTimestamp()))
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .skipMemoryCache(false)
                .dontAnimate()
                .error(R.drawable.person_image_placeholder)
                .placeholder(R.drawable.person_image_placeholder)
                .into(viewHolder.mImageIv);

        // USER hides the badge, and BLOCKED shows it with the primary colour and the blocked
        // label. Any other type falls to default, which changes nothing.
        switch (mUsers.get(position).getType()) {
            case USER:
                viewHolder.mTypeTv.setVisibility(View.GONE);
                break;
            case BLOCKED:
                viewHolder.mTypeTv.setVisibility(View.VISIBLE);
                viewHolder.mTypeTv.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(),
                        R.color.primary));
                viewHolder.mTypeTv.setText(MyApplication.Companion.getContext().getString(R.string.blocked));
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mUsers.size();
    }

    /**
     * Reloads from the database, reading the old size first so the removal notice covers the rows
     * still shown; for example, 6 old and 4 new users give remove(0,6) then insert(0,4).
     */
    public void update(){
        int oldSize = mUsers.size();

        List<User> users = DbManager.getInstance().getUsers(UserRole.USER);
        mUsers = UserUtils.filterUsers(users);

        notifyItemRangeRemoved(0, oldSize);
        notifyItemRangeInserted(0, mUsers.size());
    }

    /**
     * Replaces the rows the same way update does, but with the caller's list, still passed through
     * filterUsers.
     */
    public void updateUsers(List<User> users) {
        int oldSize = mUsers.size();

        mUsers = UserUtils.filterUsers(users);

        notifyItemRangeRemoved(0, oldSize);
        notifyItemRangeInserted(0, mUsers.size());
    }

    @Override
    public void onClick(View v) {
        int position = (int) v.getTag();
        if(mUserClickedListener != null) {
            mUserClickedListener.onUserClicked(mUsers.get(position));
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // The tag is the Integer position set in onBindViewHolder.
        int position = (int) v.getTag();
        if(mUserLongClickedListener != null) {
            mUserLongClickedListener.onUserLongClicked(mUsers.get(position));
        }
        // Returning true marks the long press as handled, so Android does not also deliver a click
        // for it.
        return true;
    }

    public class UserViewHolder extends RecyclerView.ViewHolder {

        private View mItemView;
        private TextView mNameTv;
        private TextView mTypeTv;
        private ImageView mImageIv;

        public View mUserStatusView;

        public UserViewHolder(@NonNull View itemView) {
            super(itemView);
            mNameTv = itemView.findViewById(R.id.user_item_title_tv);
            mImageIv = itemView.findViewById(R.id.user_item_image_iv);
            mTypeTv = itemView.findViewById(R.id.user_item_type_tv);
            mItemView = itemView.findViewById(R.id.user_item);
            mUserStatusView = itemView.findViewById(R.id.user_status_iv);
        }
    }
}
