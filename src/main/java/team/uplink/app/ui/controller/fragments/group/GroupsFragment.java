/*
 * Shows the user's groups in a RecyclerView filled from DbManager and sends taps on rows and
 * avatars to chat or profile screens. onCreateView builds the adapter once from
 * DbManager.getInstance().getGroups(). After that, most refreshes (add, remove, delete, search,
 * swipe) replace the adapter's list with a fresh read from DbManager and then call checkEmpty to
 * show or hide the empty placeholder. The swipe-refresh listener is attached in onResume and
 * detached in onPause, and it reads the current search string from the hosting MainActivity. Row
 * taps check storage permissions and then open a screen chosen by group type, while long presses
 * open delete, leave or mute dialogs that save the changed Group through DbManager.insertGroup.
 */
package team.uplink.app.ui.controller.fragments.group;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.GroupsManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.activities.chat.OneOnOneMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.PeerGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.TagGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.UserGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.group.GroupProfileActivity;
import team.uplink.app.ui.controller.activities.group.PeerGroupsActivity;
import team.uplink.app.ui.controller.activities.user.UserProfileActivity;
import team.uplink.app.ui.controller.adapters.group.GroupsAdapter;
import team.uplink.app.ui.controller.helper.Toaster;
import team.uplink.app.ui.objects.views.WrapContentLinearLayoutManager;

/**
 * Acts as the click and long-click listener for every row the adapter binds, and owns the avatar
 * click listener as an inner class, so all navigation starts here.
 */
public class GroupsFragment extends Fragment implements AbsListView.OnScrollListener, View.OnClickListener, View.OnLongClickListener {

    /**
     * Created lazily in onResume and set back to null in onPause, so it is non-null only while the
     * fragment is resumed.
     */
    private GroupsSwipeRefreshListener mSwipeRefreshListener;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private GroupsAdapter mGroupsAdapter;

    /**
     * Starts at -1, which resetScrollPosition treats as no saved position and so skips scrolling.
     */
    private int mLastPosition = -1;
    /**
     * Placeholder view whose visibility checkEmpty sets from the adapter's item count.
     */
    private View mEmptyView;

    public GroupsFragment() {

    }

    public static GroupsFragment newInstance() {
        Log.i("onUpdate", "new fragment instance");
        GroupsFragment fragment = new GroupsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is inflated with a null parent, so the root's layout_* attributes are not
        // resolved against the container.
        View view = inflater.inflate(R.layout.fragment_groups, null);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.groups_recycler_view);
        mRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity()));

        // With no item animator, the adapter's list replacements redraw rows at once without
        // change animations.
        mRecyclerView.setItemAnimator(null);

        mEmptyView = view.findViewById(R.id.empty);

        // The fragment serves as both the click and the long-click listener, and avatar taps get
        // their own OnImageClickedListener.
        mGroupsAdapter = new GroupsAdapter(DbManager.getInstance().getGroups(), this, this, new OnImageClickedListener());
        mRecyclerView.setAdapter(mGroupsAdapter);


        // Must come after setAdapter, because checkEmpty reads the item count from mRecyclerView's
        // adapter.
        checkEmpty();

        // Only looked up here; onResume, which runs after onCreateView, attaches the refresh
        // listener to it.
        mSwipeRefreshLayout =  view.findViewById(R.id.frag_groups_srl);

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        if (mSwipeRefreshListener == null) {
            mSwipeRefreshListener = new GroupsSwipeRefreshListener();
        }
        // Re-attached on every resume because onPause clears both the listener and the field.
        mSwipeRefreshLayout.setOnRefreshListener(mSwipeRefreshListener);



    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching here means swipe gestures do nothing until onResume attaches a new listener.
        mSwipeRefreshLayout.setOnRefreshListener(null);
        mSwipeRefreshListener = null;

    }


    /**
     * Inner class so it can reach the fragment's views and its hosting activity.
     */
    private class GroupsSwipeRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            // The host must be a MainActivity, or the cast throws ClassCastException; reusing its
            // search string keeps any active filter after a pull-to-refresh.
            update(((MainActivity) getActivity()).getCurrentGroupSearchString());
            ((MainActivity) getActivity()).updateBottomNavigation(MainActivity.MAIN_GROUPS_FRAGMENT_INDEX);
            // The spinner is stopped as soon as update returns rather than waiting for any later
            // callback.
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any state other than idle, such as a touch scroll or a fling, pauses Glide image
        // requests, and going back to idle resumes them.
        if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            GlideApp.with(MyApplication.Companion.getContext()).pauseRequests();
        } else {
            GlideApp.with(MyApplication.Companion.getContext()).resumeRequests();
        }

    }


    /**
     * Reloads the whole list from DbManager rather than inserting one row. Unlike update, it has
     * no null check, so onCreateView must have run first.
     */
    public void addGroup(Group group) {
        ((GroupsAdapter) mRecyclerView.getAdapter()).update(DbManager.getInstance().getGroups());
        checkEmpty();
    }


    /**
     * Same reload-and-check as addGroup; the row disappears only if DbManager no longer returns
     * the group.
     */
    public void remove(Group group) {
        ((GroupsAdapter) mRecyclerView.getAdapter()).update(DbManager.getInstance().getGroups());
        checkEmpty();
    }


    /**
     * Same full reload from DbManager followed by the empty-view check.
     */
    public void deleteItem(String topic) {
        ((GroupsAdapter) mRecyclerView.getAdapter()).update(DbManager.getInstance().getGroups());

        checkEmpty();
    }


    /**
     * An empty search string shows every group, and any other string filters through queryGroups:
     * "" gives getGroups(), while "ab" gives queryGroups("ab"). A null string throws on length().
     */
    public void update(String searchString) {

        // This guard makes the call a no-op before onCreateView has set up the RecyclerView and
        // its adapter.
        if ((mRecyclerView != null) && (mRecyclerView.getAdapter() != null) && (mRecyclerView.getAdapter() instanceof GroupsAdapter)) {
            if (searchString.length() > 0) {
                ((GroupsAdapter) mRecyclerView.getAdapter()).update(DbManager.getInstance().queryGroups(searchString));
            } else {
                ((GroupsAdapter) mRecyclerView.getAdapter()).update(DbManager.getInstance().getGroups());
            }
            checkEmpty();
        }
    }


    /**
     * Shows exactly the list the caller passes, with no read from DbManager.
     */
    public void update(List<Group> list) {
        if ((mRecyclerView != null) && (mRecyclerView.getAdapter() != null) && (mRecyclerView.getAdapter() instanceof GroupsAdapter)) {
            ((GroupsAdapter) mRecyclerView.getAdapter()).update(list);
            checkEmpty();
        }
    }


    /**
     * Guarded like update, and it re-checks the placeholder after the adapter handles the user
     * change.
     */
    public void updateUser(String userId) {

        if ((mRecyclerView != null) && (mRecyclerView.getAdapter() != null) && (mRecyclerView.getAdapter() instanceof GroupsAdapter)) {
            ((GroupsAdapter) mRecyclerView.getAdapter()).updateUser(userId);
            checkEmpty();
        }
    }

    /**
     * Unlike the other update methods, this does not call checkEmpty, so the placeholder keeps its
     * current visibility.
     */
    public void updateGroup(String topic) {

        if ((mRecyclerView != null) && (mRecyclerView.getAdapter() != null) && (mRecyclerView.getAdapter() instanceof GroupsAdapter)) {
            ((GroupsAdapter) mRecyclerView.getAdapter()).updateGroup(topic);
        }
    }

    /**
     * VISIBLE when the adapter holds 0 items and GONE otherwise. It needs mEmptyView and
     * mRecyclerView, which exist only after onCreateView.
     */
    void checkEmpty() {
        mEmptyView.setVisibility((mRecyclerView.getAdapter().getItemCount() == 0) ? View.VISIBLE : View.GONE);
    }


    /**
     * The cast holds only because onCreateView installs a WrapContentLinearLayoutManager; the
     * result is the index of the first visible row.
     */
    private int getScrollPosition() {
        WrapContentLinearLayoutManager layoutManager = (WrapContentLinearLayoutManager) mRecyclerView.getLayoutManager();
        return layoutManager.findFirstVisibleItemPosition();
    }


    @Override
    public void onClick(final View v) {
        // If write access is already granted, read access is requested with request code 42
        // without waiting for the answer, and navigation goes ahead at once.
        if (((ContextCompat.checkSelfPermission(MyApplication.Companion.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                        42);
            }
            // The row's view tag is taken as the group topic; a tag that is not a String throws
            // ClassCastException.
            String topic = (String) v.getTag();
            goToGroupActivity(topic);
        } else {
            // Without write access, Dexter asks for it, and only a grant leads on to navigation.
            Dexter.withContext(MyApplication.Companion.getContext())
                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            // The grant path repeats the granted branch above: request read access
                            // if needed, then open the group.
                            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                                        42);
                            }
                            String topic = (String) v.getTag();
                            goToGroupActivity(topic);
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            // On denial only a short toast is shown, anchored to MainActivity's
                            // bottom navigation, and no screen opens.
                            Toaster.showToastShort(((MainActivity) getActivity()).getBottomNavigation(), R.string.storage_permission_denied);
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            // Continues the system request at once without showing a rationale
                            // first.
                            token.continuePermissionRequest();
                        }
                    }).check();

        }

    }

    /**
     * Always returns true, so the long press is consumed even when the tag is null or the group is
     * not found.
     */
    @Override
    public boolean onLongClick(View view) {
        String topic = (String) view.getTag();

        if (topic != null) {
            Group group = DbManager.getInstance().getGroup(topic);
            if (group == null) {
                return true;
            }

            // For USER and ONE_ON_ONE, deletion is offered only when the current user owns the
            // group and it has at most one member. An owner with 1 member gets the delete dialog,
            // and an owner with 3 gets the leave dialog. PEER and TAG only get the mute toggle,
            // and any other type opens nothing.
            switch (group.getGroupType()) {
                case USER:
                    if ((MyUserManager.getInstance().isMyUserId(group.getOwnerId())) && (group.getMembers().size() <= 1)) {
                        showDeleteDialog(group);
                    } else {
                        showLeaveGroupDialog(group);
                    }
                    break;

                case PEER:
                    showMuteGroupDialog(group);
                    break;

                case TAG:
                    showMuteGroupDialog(group);
                    break;
                case ONE_ON_ONE:
                    if ((MyUserManager.getInstance().isMyUserId(group.getOwnerId())) && (group.getMembers().size() <= 1)) {
                        showDeleteDialog(group);
                    } else {
                        showLeaveGroupDialog(group);
                    }
                    break;
            }
        }
        return true;
    }


    /**
     * The item array depends on the muted state. Index 0 asks for confirmation and then deletes
     * the group, and index 1 toggles mute. The dialog does not reload the list itself.
     */
    private void showDeleteDialog(final Group group) {
        int items = group.isMuted() ? R.array.leave_group_muted_items : R.array.leave_group_not_muted_items;
        new MaterialDialog.Builder(getActivity())
                .title(R.string.clicked_on_message_title)
                .items(items)
                .itemsCallback(new MaterialDialog.ListCallback() {

                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        switch (which) {
                            case 0:
                                new MaterialDialog.Builder(getActivity())
                                        .content(R.string.leave_and_delete_group)
                                        .positiveText(android.R.string.ok)
                                        .negativeText(android.R.string.cancel)
                                        .cancelable(true)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                // Deletion runs only when the user presses OK in the
                                                // confirmation dialog; cancelling or dismissing it
                                                // does nothing.
                                                GroupsManager.deleteGroup(null, group.getTopic());
                                            }
                                        })
                                        .show();
                                break;

                            case 1:
                                // The toggled Group is saved through insertGroup before
                                // updateGroup, so only that row is redrawn after the stored copy
                                // has changed.
                                group.setMuted(!group.isMuted());
                                DbManager.getInstance().insertGroup(group);
                                updateGroup(group.getTopic());
                                break;

                        }
                    }
                }).show();
    }




    /**
     * Built like showDeleteDialog, except that confirming index 0 removes the current user from
     * the group instead of deleting it.
     */
    private void showLeaveGroupDialog(final Group group) {
        int items = group.isMuted() ? R.array.leave_group_muted_items : R.array.leave_group_not_muted_items;
        new MaterialDialog.Builder(getActivity())
                .title(R.string.clicked_on_message_title)
                .items(items)
                .itemsCallback(new MaterialDialog.ListCallback() {

                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        switch (which) {
                            case 0:
                                new MaterialDialog.Builder(getActivity())
                                        .content(R.string.leave_group)
                                        .positiveText(android.R.string.ok)
                                        .negativeText(android.R.string.cancel)
                                        .cancelable(true)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                GroupsManager.removeMeFromGroup(null, group.getTopic());
                                            }
                                        })
                                        .show();
                                break;

                            case 1:
                                // Same toggle, save and single-row redraw as in showDeleteDialog.
                                group.setMuted(!group.isMuted());
                                DbManager.getInstance().insertGroup(group);
                                updateGroup(group.getTopic());
                                break;

                        }
                    }
                }).show();
    }




    private void showMuteGroupDialog(final Group group) {
        // The prompt names the action that OK will perform: a muted group shows the unmute text,
        // and an unmuted one shows the mute text.
        int text = group.isMuted() ? R.string.unmute : R.string.mute;

        new MaterialDialog.Builder(getActivity())
                .content(text)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .cancelable(true)
                .onPositive((dialog, which) -> {
                    // OK flips the muted flag, saves it and redraws that row, while cancel leaves
                    // the group unchanged.
                    group.setMuted(!group.isMuted());
                    DbManager.getInstance().insertGroup(group);
                    updateGroup(group.getTopic());
                })
                .show();

    }


    /**
     * Nothing happens if the topic is not in DbManager. Each case passes the topic under the
     * "topic" extra. For PEER groups, the owner opens PeerGroupMessagingActivity and everyone else
     * opens PeerGroupsActivity.
     */
    private void goToGroupActivity(String topic) {
        Group group = DbManager.getInstance().getGroup(topic);
        if (group != null) {

            switch (group.getGroupType()) {
                case USER:
                    // i is declared in this case and reused by the later cases. Java allows this
                    // because the switch body is one scope, but each case must assign i before
                    // using it.
                    Intent i = new Intent(MyApplication.Companion.getContext(), UserGroupMessagingActivity.class);
                    i.putExtra("topic", group.getTopic());
                    // The intent is built with the application context but started through the
                    // hosting activity, so it opens in the activity's task.
                    getActivity().startActivity(i);
                    break;
                case PEER:
                    if (MyUserManager.getInstance().isMyUserId(group.getOwnerId())) {
                        i = new Intent(MyApplication.Companion.getContext(), PeerGroupMessagingActivity.class);
                        i.putExtra("topic", group.getTopic());
                        getActivity().startActivity(i);
                    } else {
                        i = new Intent(MyApplication.Companion.getContext(), PeerGroupsActivity.class);
                        i.putExtra("topic", group.getTopic());
                        getActivity().startActivity(i);
                    }
                    break;
                case TAG:
                    i = new Intent(MyApplication.Companion.getContext(), TagGroupMessagingActivity.class);
                    i.putExtra("topic", group.getTopic());
                    getActivity().startActivity(i);
                    break;
                case ONE_ON_ONE:
                    i = new Intent(MyApplication.Companion.getContext(), OneOnOneMessagingActivity.class);
                    i.putExtra("topic", group.getTopic());
                    getActivity().startActivity(i);
                    break;
            }
        }
    }


    /**
     * Uses the input method service of the hosting activity with flags 0 to hide the keyboard for
     * the given window.
     */
    private void hideSofKeyboard(IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(windowToken, 0);
    }


    /**
     * Scrolls only when mLastPosition is 0 or more; at its initial -1 nothing happens.
     */
    public void resetScrollPosition() {
        if (mLastPosition >= 0) {
            ((RecyclerView) mRecyclerView).scrollToPosition(mLastPosition);
        }
    }



    /**
     * Handles avatar taps. The topic is stored under the keyed tag R.string.group_image_tag,
     * separate from the plain tag that row clicks read.
     */
    public class OnImageClickedListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            String topics = (String) view.getTag(R.string.group_image_tag);

            // A null or empty topic is ignored, and so is a topic that DbManager does not know.
            if ((topics != null) && (topics.length() > 0)) {
                Group group = DbManager.getInstance().getGroup(topics);

                if (group != null) {
                    switch (group.getGroupType()) {
                        case ONE_ON_ONE:
                            // fixedMembers holds a JSON array of user ids that Gson parses into a
                            // list. For ["me","u7"], where "me" is the current user, u7's profile
                            // opens. If fixedMembers is null or every id belongs to the current
                            // user, the break leaves the tap without effect.
                            if (group.getFixedMembers() != null) {
                                // open the profile of the first member that isn't the current user
                                for (String userId : (List<String>) new Gson().fromJson(group.getFixedMembers(), new TypeToken<List<String>>() {}.getType())) {
                                    if (!MyUserManager.getInstance().isMyUserId(userId)) {
                                        Intent i = new Intent(MyApplication.Companion.getContext(), UserProfileActivity.class);
                                        i.putExtra("userId", userId);
                                        GroupsFragment.this.getActivity().startActivity(i);
                                        return;
                                    }
                                }
                            }
                            break;
                        // Every type other than ONE_ON_ONE opens GroupProfileActivity for the
                        // topic.
                        default:
                            Intent i = new Intent(MyApplication.Companion.getContext(), GroupProfileActivity.class);
                            i.putExtra("topic", topics);
                            GroupsFragment.this.getActivity().startActivity(i);
                            return;
                    }
                }
            }
        }

        /**
         * Takes the topic directly instead of reading it from a view tag, then routes it the same
         * way as onClick: one-on-one avatars open the other member's profile, and all other groups
         * open the group profile.
         */
        public void onImageClicked(String topics, ImageView view) {
            if ((topics != null) && (topics.length() > 0)) {
                Group group = DbManager.getInstance().getGroup(topics);

                if (group != null) {
                    switch (group.getGroupType()) {
                        case ONE_ON_ONE:
                            if (group.getFixedMembers() != null) {
                                for (String userId : (List<String>) new Gson().fromJson(group.getFixedMembers(), new TypeToken<List<String>>() {}.getType())) {
                                    if (!MyUserManager.getInstance().isMyUserId(userId)) {
                                        Intent i = new Intent(MyApplication.Companion.getContext(), UserProfileActivity.class);
                                        i.putExtra("userId", userId);
                                        GroupsFragment.this.getActivity().startActivity(i);
                                        return;
                                    }
                                }
                            }
                            break;
                        default:
                            Intent i = new Intent(MyApplication.Companion.getContext(), GroupProfileActivity.class);
                            i.putExtra("topic", topics);
                            GroupsFragment.this.getActivity().startActivity(i);
                            return;
                    }
                }
            }
        }

    }
}
