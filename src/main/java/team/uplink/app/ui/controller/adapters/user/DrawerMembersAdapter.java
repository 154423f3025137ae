/*
 * Backs the drawer's member list, showing each member except the own user, sorted, with a picture
 * and an indicator that shows while the member is typing. The list passed in is cut down and
 * sorted in place and then kept, so the adapter and the caller share one list. Typing updates set
 * a flag and a timestamp on the User, and a Timer later clears the flag once no newer update has
 * come in. Every callback from the timer goes back to the main thread before it reads or changes
 * the list or notifies the adapter. Other changes arrive by id through add, remove and update
 * methods, which either reload a row or refresh the whole list.
 */
package team.uplink.app.ui.controller.adapters.user;

import android.os.Handler;
import android.os.Looper;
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
import java.util.Timer;
import java.util.TimerTask;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.util.MediaUtils;

public class DrawerMembersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Time in milliseconds that a typing state lasts without a new update, used both as the timer
     * delay and as the age limit checked when the timer fires.
     */
    public static final long TYPING_TIMER_INTERVAL = 5000;

    private List<User> mMembers;
    private View.OnClickListener mOnClickListener;
    /**
     * A single background Timer that runs every expiry task made by updateTyping.
     */
    private Timer mTimer;

    public class UserViewHolder extends RecyclerView.ViewHolder {

        public View mUserStatusView;
        public TextView mNameTv;
        public ImageView mImageIv;
        public View mView;
        private View mStatusView;

        public UserViewHolder(View view) {
            super(view);
            this.mView = view;
            mNameTv = view.findViewById(R.id.drawer_member_item_name_tv);
            mImageIv = view.findViewById(R.id.drawer_member_item_image_iv);
            mStatusView = view.findViewById(R.id.drawer_member_item_status_iv);
            mUserStatusView = view.findViewById(R.id.user_status_iv);
        }
    }

    public DrawerMembersAdapter(List<User> members, String myUserId, View.OnClickListener onClickListener) {
        // Only the first entry with the own user's id is removed, and the caller's list is changed
        // in place.
        for (int i = 0; i < members.size(); i++) {
            if (MyUserManager
                    .getInstance()
                    .isMyUserId(members
                            .get(i)
                            .getId())) {
                members.remove(i);
                break;
            }
        }
        Collections.sort(members);
        this.mMembers = members;
        this.mOnClickListener = onClickListener;
        this.mTimer = new Timer();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new UserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_member_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        UserViewHolder userViewHolder = (UserViewHolder) holder;
        userViewHolder.mNameTv.setText(mMembers
                .get(position)
                .getName());
        // The member id stored on the row is what the shared click listener reads to know which
        // member was tapped.
        userViewHolder.mView.setTag(mMembers
                .get(position)
                .getId());
        userViewHolder.mView.setOnClickListener(mOnClickListener);
        if (mMembers
                .get(position)
                .isTyping()) {
            userViewHolder.mStatusView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the indicator's space, so rows do not shift when
            // typing starts or stops.
            userViewHolder.mStatusView.setVisibility(View.INVISIBLE);
        }
        GlideApp
                .with(MyApplication.Companion.getContext())
                .load(MediaUtils.getUserProfileGlideUrl(mMembers
                        .get(position)
                        .getId()))
                .signature(new ObjectKey(mMembers
                        .get(position)
                        .getId() + mMembers
                        .get(position)
                        .getImageTimestamp()))
                .diskCacheStrategy(DiskCacheStrategy
                        .AUTOMATIC)
                .skipMemoryCache(false)
                .dontAnimate()
                .error(R.drawable.person_image_placeholder)
                .placeholder(R.drawable.person_image_placeholder)
                .into(userViewHolder.mImageIv);
    }

    @Override
    public int getItemCount() {
        return mMembers.size();
    }

    public void addGroupMember(User user) {
        if (user != null) {
            mMembers.add(user);
            Collections.sort(mMembers);
            notifyDataSetChanged();
        }
    }

    public void addGroupMembers(final List<User> users) {
        // The new members are not compared with the current ones, so the same id can appear twice.
        if (users != null && users.size() > 0 && users.size() > 0) {
            mMembers.addAll(users);
            Collections.sort(mMembers);
            notifyDataSetChanged();
        }
    }

    public void removeGroupMember(String userId) {
        for (int i = 0; i < mMembers.size(); i++) {
            if (mMembers
                    .get(i)
                    .getId()
                    .equals(userId)) {
                mMembers.remove(i);
                // Only the first match is removed, and only that row is animated out.
                notifyItemRemoved(i);
                break;
            }
        }
    }

    /**
     * For each id at most one matching member is removed, and one full refresh follows all the
     * removals.
     */
    public void removeGroupMembers(List<String> usersId) {
        for (String s : usersId) {
            for (int i = 0; i < mMembers.size(); i++) {
                if (mMembers
                        .get(i)
                        .getId()
                        .equals(s)) {
                    mMembers.remove(i);
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Like the constructor, this drops the first own-user entry from the given list in place and
     * then adopts that list as the backing list.
     */
    public void updateMembers(List<User> members) {
        for (int i = 0; i < members.size(); i++) {
            if (MyUserManager
                    .getInstance()
                    .isMyUserId(members
                            .get(i)
                            .getId())) {
                members.remove(i);
                break;
            }
        }
        Collections.sort(members);
        this.mMembers = members;
        notifyDataSetChanged();
    }

    /**
     * An update for an id that is not in the list does nothing, and the row is only rebound when
     * the typing flag actually changes.
     */
    public void updateTyping(final String userId, boolean typing) {
        for (int i = 0; i < mMembers.size(); i++) {
            if (mMembers
                    .get(i)
                    .getId()
                    .equals(userId)) {
                boolean prevTyping = mMembers
                        .get(i)
                        .isTyping();
                mMembers
                        .get(i)
                        .setTyping(typing);
                if (typing) {
                    // The timestamp records the newest typing update, and the expiry check below
                    // compares against it.
                    mMembers
                            .get(i)
                            .setLastTypingTimestamp(System.currentTimeMillis());
                    // Clears the typing flag if no newer typing update arrived within the interval
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // the list and the adapter may change on the main thread only
                            new Handler(Looper.getMainLooper()).post(() -> {
                                // The member is looked up again by id because its position may
                                // have moved during the delay.
                                for (int j = 0; j < mMembers.size(); j++) {
                                    if (mMembers
                                            .get(j)
                                            .getId()
                                            .equals(userId)) {
                                        if (mMembers
                                                .get(j)
                                                .isTyping()) {
                                            // Only an update older than the interval is cleared:
                                            // typing at t and again at t+2000 keeps the flag at
                                            // the first expiry (t+2000+5000 is later than t+5000)
                                            // and clears it at the second one near t+7000.
                                            if (mMembers
                                                    .get(j)
                                                    .getLastTypingTimestamp() + TYPING_TIMER_INTERVAL <= System.currentTimeMillis()) {
                                                mMembers
                                                        .get(j)
                                                        .setTyping(false);
                                                notifyItemChanged(j);
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }, TYPING_TIMER_INTERVAL);
                }
                if (prevTyping != typing) {
                    notifyItemChanged(i);
                }
                break;
            }
        }
    }

    /**
     * Stops at the first member whose typing flag is set.
     */
    public boolean isSomebodyTyping() {
        boolean typing = false;
        for (int i = 0; i < mMembers.size(); i++) {
            if (mMembers
                    .get(i)
                    .isTyping()) {
                typing = true;
                break;
            }
        }
        return typing;
    }

    /**
     * The id match ignores case, and the member keeps its position without a new sort.
     */
    public void updateMember(User user) {
        for (int i = 0; i < mMembers.size(); i++) {
            if (mMembers
                    .get(i)
                    .getId()
                    .equalsIgnoreCase(user.getId())) {
                mMembers.remove(i);
                mMembers.add(i, user);
                notifyItemChanged(i);
                break;
            }
        }
    }

    public void updateMember(String userId) {
        for (int i = 0; i < mMembers.size(); i++) {
            if (mMembers
                    .get(i)
                    .getId()
                    .equalsIgnoreCase(userId)) {
                // The member is reloaded from the local database, and whatever getUser returns
                // takes the row's place.
                User user = DbManager
                        .getInstance()
                        .getUser(userId);
                mMembers.remove(i);
                mMembers.add(i, user);
                notifyItemChanged(i);
                break;
            }
        }
    }

    public List<User> getMembers() {
        return mMembers;
    }
}
