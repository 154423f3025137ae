/*
 * Lists the users who reacted to a message, with heart, thumb and check icons showing which
 * reactions each gave. A null mType shows all reaction types; otherwise only the icon of that one
 * type can appear. sortUsers reorders the list in place whenever it is built or refreshed, putting
 * users with more reactions, or with the chosen type, first. Rows are tagged with their position,
 * and a tap passes the User at that position to the click listener.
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

import java.util.Collections;
import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.listeners.UserClickedListener;
import team.uplink.app.model.listeners.UserLongClickedListener;
import team.uplink.app.model.objects.ChatReactions;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.ReactionType;
import team.uplink.app.model.util.MediaUtils;

public class UserReactionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private List<User> mUsers;
    private ReactionType mType;
    private UserClickedListener mUserClickedListener;
    private UserLongClickedListener mUserLongClickedListener;
    private ChatReactions mReactions;

    public UserReactionsAdapter(UserClickedListener userClickedListener, List<User> users, ChatReactions reactions, ReactionType type) {
        // The given list is stored by reference and sorted in place, so the caller's list object
        // is reordered too.
        mUsers = users;
        mReactions = reactions;
        mType = type;
        mUserClickedListener = userClickedListener;
        sortUsers();
    }

    /**
     * Sorts mUsers in descending order of reaction count and breaks ties with User.compareTo. With
     * no type, the count is how many of the three reaction sets contain the user, 0 to 3; for
     * example, current in love and thumb (2) against next in check only (1) returns 1 - 2 = -1, so
     * current comes first.
     */
    private void sortUsers() {
        if (mType == null) {
            Collections.sort(mUsers, (current, next) -> {
                int nextValue = 0;
                int currValue = 0;

                if(mReactions.getLoveReactions().contains(current.getId())) {
                    currValue++;
                }
                if(mReactions.getThumbReactions().contains(current.getId())) {
                    currValue++;
                }
                if(mReactions.getCheckReactions().contains(current.getId())) {
                    currValue++;
                }

                if(mReactions.getLoveReactions().contains(next.getId())) {
                    nextValue++;
                }
                if(mReactions.getThumbReactions().contains(next.getId())) {
                    nextValue++;
                }
                if(mReactions.getCheckReactions().contains(next.getId())) {
                    nextValue++;
                }

                if (currValue == nextValue) {
                    return current.compareTo(next);
                } else {
                    return nextValue - currValue;
                }
            });
        } else {
            // With a type set, each count is 0 or 1, so users who gave that reaction come before
            // those who did not, and each group is ordered by compareTo.
            Collections.sort(mUsers, (current, next) -> {
                int nextValue = 0;
                int currValue = 0;

                if(mReactions.getReactions(mType).contains(current.getId())) {
                    currValue++;
                }
                if(mReactions.getReactions(mType).contains(next.getId())) {
                    nextValue++;
                }

                if (currValue == nextValue) {
                    return current.compareTo(next);
                } else {
                    return nextValue - currValue;
                }
            });
        }
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new UserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.user_reaction_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        UserViewHolder viewHolder = (UserViewHolder) holder;

        // The position is boxed as an Integer tag and onClick unboxes it. The tag must be rebound
        // whenever the order changes, which the full-range notifications in update, updateUsers
        // and updateType cause.
        viewHolder.mItemView.setTag(position);
        viewHolder.mItemView.setOnClickListener(this);
        viewHolder.mNameTv.setText(mUsers.get(position).getName());
        // Both disk and memory caching are off here, so each bind fetches the picture again; the
        // signature key is still set.
        GlideApp.with(MyApplication.Companion.getContext())
                .load(MediaUtils.getUserProfileGlideUrl(mUsers.get(position).getId()))
                .signature(new ObjectKey(mUsers.get(position).getId() + mUsers.get(position).getImageTimestamp()))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .dontAnimate()
                .error(R.drawable.person_image_placeholder)
                .placeholder(R.drawable.person_image_placeholder)
                .into(viewHolder.mImageIv);
        // Each icon is visible only when the filter allows its type (no filter, or exactly that
        // type) and the user's id is in that reaction set. Otherwise it is set to GONE, which also
        // clears state left over from a recycled row.
        if((mType == null || mType == ReactionType.LOVE) &&
                mReactions.getLoveReactions().contains(mUsers.get(position).getId())) {
            viewHolder.mHeartReactionView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mHeartReactionView.setVisibility(View.GONE);
        }

        if((mType == null || mType == ReactionType.THUMB) &&
                mReactions.getThumbReactions().contains(mUsers.get(position).getId())) {
            viewHolder.mThumbReactionView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mThumbReactionView.setVisibility(View.GONE);
        }

        if((mType == null || mType == ReactionType.CHECK) &&
                mReactions.getCheckReactions().contains(mUsers.get(position).getId())) {
            viewHolder.mCheckReactionView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mCheckReactionView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mUsers.size();
    }

    /**
     * Sorting does not change the size, so both notifications cover the same count.
     */
    public void update(){
        sortUsers();
        notifyItemRangeRemoved(0, mUsers.size());
        notifyItemRangeInserted(0, mUsers.size());
    }

    /**
     * Re-sorts the current list and rebuilds every row; the old size is read first so the removal
     * notice covers the rows on screen.
     */
    public void updateUsers(List<User> users) {
        int oldSize = mUsers.size();

        sortUsers();

        notifyItemRangeRemoved(0, oldSize);
        notifyItemRangeInserted(0, mUsers.size());
    }

    /**
     * A new type can both reorder rows and change which icons show, so every row is rebound after
     * the re-sort.
     */
    public void updateType(ReactionType reactionType) {
        mType = reactionType;

        sortUsers();

        notifyItemRangeChanged(0, mUsers.size());
    }

    @Override
    public void onClick(View v) {
        // The Integer position tag is set at bind time.
        int position = (int) v.getTag();
        if(mUserClickedListener != null) {
            mUserClickedListener.onUserClicked(mUsers.get(position));
        }
    }

    public class UserViewHolder extends RecyclerView.ViewHolder {

        private View mItemView;
        private TextView mNameTv;
        private ImageView mImageIv;
        private View mHeartReactionView;
        private View mThumbReactionView;
        private View mCheckReactionView;

        public UserViewHolder(@NonNull View itemView) {
            super(itemView);
            mNameTv = itemView.findViewById(R.id.user_tv);
            mImageIv = itemView.findViewById(R.id.user_iv);
            mItemView = itemView.findViewById(R.id.user_item);
            mHeartReactionView = itemView.findViewById(R.id.reaction_heart_iv);
            mThumbReactionView = itemView.findViewById(R.id.reaction_thumb_iv);
            mCheckReactionView = itemView.findViewById(R.id.reaction_check_iv);
        }
    }
}
