/*
 * Shows users as checkbox rows in a RecyclerView for picking several at once, with each box's
 * state read from a map keyed by user id. The map is shared with the caller: updateUser writes
 * into it, while updateStates and updateUsers swap in a new one. A tap on a row does not toggle
 * anything here; onClick only passes the row's user id to the listener. The checkbox changes on
 * screen only after the map changes and the row is rebound, as updateUser and updateStates do.
 * update reloads the USER-role list from DbManager and replaces every row.
 */
package team.uplink.app.ui.controller.adapters.user;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;

import java.util.HashMap;
import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.UserRole;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.model.util.UserUtils;
import team.uplink.app.ui.controller.activities.misc.MultiSelectUsersActivty;

public class SelectUsersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener{

    private List<User> mUsers;
    /**
     * Checked state per user id, held by reference, so changes the caller makes to the same map
     * appear on the next bind.
     */
    HashMap<String, Boolean> mCheckedStates;
    private MultiSelectUsersActivty.OnCheckboxClickedListener mUserClickedListener;


    /**
     * The incoming list goes through UserUtils.filterUsers first, so adapter positions refer to
     * the filtered list, not to the argument.
     */
    public SelectUsersAdapter(List<User> users, HashMap<String, Boolean> states, MultiSelectUsersActivty.OnCheckboxClickedListener userClickedListener) {
        mUsers = UserUtils.filterUsers(users);
        mCheckedStates = states;
        mUserClickedListener = userClickedListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new UserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.user_multiselect_item, parent, false));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every displayed user id needs an entry in mCheckedStates: the stored Boolean is unboxed
        // for setChecked at the end, so a missing key throws NullPointerException.
        UserViewHolder viewHolder = (UserViewHolder) holder;

        // The user id is stored as the tag, so onClick can report which user was tapped without
        // looking up the position.
        viewHolder.mItemView.setTag(mUsers.get(position).getId());
        viewHolder.mItemView.setOnClickListener(this);
        viewHolder.mNameTv.setText(mUsers.get(position).getName());
        // The signature joins id and image timestamp into one cache key, so a new timestamp makes
        // Glide load the picture again instead of reusing a cached copy; for example, id "a" with
        // timestamp 7 gives the key "a7".
        GlideApp.with(MyApplication.Companion.getContext())
                .load(MediaUtils.getUserProfileGlideUrl(mUsers.get(position).getId()))
                .signature(new ObjectKey(mUsers.get(position).getId() + mUsers.get(position).getImageTimestamp()))
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .skipMemoryCache(false)
                .dontAnimate()
                .error(R.drawable.person_image_placeholder)
                .placeholder(R.drawable.person_image_placeholder)
                .into(viewHolder.mImageIv);
        //set state of checkbox
        viewHolder.mCheckbox.setChecked(mCheckedStates.get(mUsers.get(position).getId()));
    }

    @Override
    public int getItemCount() {
        return mUsers.size();
    }

    public class UserViewHolder extends RecyclerView.ViewHolder {

        private View mItemView;
        private TextView mNameTv;
        private ImageView mImageIv;
        private CheckBox mCheckbox;

        public View mUserStatusView;

        public UserViewHolder(@NonNull View itemView) {
            super(itemView);
            mNameTv = itemView.findViewById(R.id.user_item_name_tv);
            mImageIv = itemView.findViewById(R.id.user_item_image_iv);
            mItemView = itemView.findViewById(R.id.user_item);
            mCheckbox = itemView.findViewById(R.id.user_item_checkbox);
            mUserStatusView = itemView.findViewById(R.id.user_status_iv);
        }
    }
    /**
     * The old size is captured before the list is replaced, because the removal notice must cover
     * the rows RecyclerView still holds; for example, 5 old users and 3 reloaded ones give
     * remove(0,5) then insert(0,3).
     */
    public void update(){
        int oldSize = mUsers.size();

        List<User> users = DbManager.getInstance().getUsers(UserRole.USER);
        mUsers = UserUtils.filterUsers(users);

        notifyItemRangeRemoved(0, oldSize);
        notifyItemRangeInserted(0, mUsers.size());
    }

    /**
     * Stores the new state, then redraws only the first row whose id matches ignoring case. If the
     * user is not in the list, the map is still updated but nothing is redrawn.
     */
    public void updateUser(String userId, boolean state) {
        mCheckedStates.put(userId, state);
        for (int i = 0; i < mUsers.size(); i++) {
            if (mUsers.get(i).getId().equalsIgnoreCase(userId)) {
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * The map is set before the notifications, so the rebinding they trigger reads the new states.
     */
    public void updateUsers(List<User> users, HashMap<String, Boolean> states) {
        mCheckedStates = states;
        int oldSize = mUsers.size();
        mUsers = UserUtils.filterUsers(users);
        notifyItemRangeRemoved(0, oldSize);
        notifyItemRangeInserted(0, mUsers.size());
    }

    /**
     * Rows keep their positions, so one range change over all of them rebinds every checkbox.
     */
    public void updateStates(HashMap<String, Boolean> states) {
        mCheckedStates = states;
        notifyItemRangeChanged(0, mUsers.size());
    }

    @Override
    public void onClick(View v) {
        // The tag set in onBindViewHolder is the user id String.
        String userId = (String) v.getTag();
        mUserClickedListener.onCheckboxClick(userId);
    }
}
