/*
 * Holds the users picked while creating a group, shows each with its name, profile picture and a
 * cancel button, and keeps the list free of duplicates and of the own user. Users come in through
 * addUser or a wholesale updateMembers, and both keep the list in User's natural order. The cancel
 * button removes its row and reports the removal to the MembersChangedListener given to the first
 * constructor. The list returned by getUsers is the live backing list, so edits to it change what
 * the adapter shows.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.listeners.MembersChangedListener;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.util.MediaUtils;

/**
 * Only one view type exists, so both creation branches inflate the same member layout.
 */
public class CreateMembersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_USER = 0;
    /**
     * Starts empty with the listener constructor, or is the caller's own list with the list
     * constructor.
     */
    private List<User> mUsers;

    private MembersChangedListener mMembersChangedListener;

    public CreateMembersAdapter(MembersChangedListener membersChangedListener) {
        this.mUsers = new ArrayList<>();
        this.mMembersChangedListener = membersChangedListener;
    }
    /**
     * This constructor leaves mMembersChangedListener unset, so the cancel button's callback
     * relies on the other constructor being used.
     */
    public CreateMembersAdapter(List<User> users) {
        this.mUsers = users;
    }

    public class UserViewHolder extends RecyclerView.ViewHolder {

        public View mUserStatusView;
        private TextView mNameTv;
        private ImageView mImageIv;
        private View mCancelView;

        public UserViewHolder(View view) {
            super(view);
            mNameTv = view.findViewById(R.id.create_group_member_item_name_tv);
            mImageIv = view.findViewById(R.id.create_group_member_item_image_iv);
            mCancelView = view.findViewById(R.id.create_group_member_item_cancel_iv);
            mCancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is the adapter position written in onBindViewHolder, so it is only
                    // correct while the rows have been rebound since the last list change.
                    int position = (int) v.getTag();
                    // The count is taken before the removal, so it includes the member being
                    // dropped: cancelling position 1 of 4 reports size 4 and that member's id, and
                    // the list then holds 3.
                    mMembersChangedListener.onMemberRemoved(mUsers.size(), mUsers.get(position).getId());
                    mUsers.remove(position);
                    notifyItemRemoved(position);
                    // Rebinding every row from the removed position on rewrites their position
                    // tags, so the next cancel click on a shifted row removes the right user.
                    notifyItemRangeChanged(position, mUsers.size());
                }
            });
            mUserStatusView = view.findViewById(R.id.user_status_iv);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_USER:
                return new UserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.create_group_member_item, parent, false));
            default:
                return new UserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.create_group_member_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case TYPE_USER:
                UserViewHolder userViewHolder = (UserViewHolder) holder;
                // Storing the position lets the shared cancel listener know which row it belongs
                // to.
                userViewHolder.mCancelView.setTag(position);
                userViewHolder.mNameTv.setText(mUsers.get(position).getName());
                GlideApp
                        .with(MyApplication.Companion
                                .getContext())
                        .load(MediaUtils
                                .getUserProfileGlideUrl(mUsers
                                        .get(position)
                                        .getId()))
                        .signature(new ObjectKey(mUsers
                                .get(position)
                                .getId() + mUsers
                                .get(position)
                                .getImageTimestamp()))
                        .diskCacheStrategy(DiskCacheStrategy
                                .AUTOMATIC)
                        .skipMemoryCache(false)
                        .dontAnimate()
                        .error(R.drawable.person_image_placeholder)
                        .placeholder(R.drawable.person_image_placeholder)
                        .into(userViewHolder.mImageIv);
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mUsers.size();
    }

    public void addUser(User user) {
        if (user != null) {
            // The own user counts as already selected
            boolean contains = MyUserManager
                    .getInstance()
                    .isMyUserId(user.getId());
            // The id scan only runs when the user is not the own user, because that case is
            // already rejected.
            if (!contains) {
                for (User mUser : mUsers) {
                    if (mUser
                            .getId()
                            .equals(user.getId())) {
                        contains = true;
                        break;
                    }
                }
            }
            if (!contains) {
                mUsers.add(user);
                Collections.sort(mUsers);
                // A full refresh is used because sorting may move any row, not only the new one.
                notifyDataSetChanged();
            } else
                Toast.makeText(MyApplication.Companion.getContext(), user.getName() + MyApplication.Companion.getContext().getString(R.string.already_selected), Toast.LENGTH_SHORT).show();
        }
    }

    public void removeUser(User user) {
        for (User mUser : mUsers) {
            if (mUser
                    .getId()
                    .equals(user.getId())) {
                // Leaving the loop straight after the removal keeps the for-each iterator from
                // advancing over a list that has just changed.
                mUsers.remove(mUser);
                notifyDataSetChanged();
                break;
            }
        }
    }

    public List<User> getUsers() {
        return mUsers;
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_USER;
    }

    public void updateMembers(List<User> users) {
        int size = mUsers.size();
        // The old size is kept before clearing so the removal notice covers every old row before
        // the new rows are announced as inserted.
        mUsers.clear();
        mUsers.addAll(users);
        Collections.sort(mUsers);
        notifyItemRangeRemoved(0, size);
        notifyItemRangeInserted(0, mUsers.size());
    }
}
