/*
 * Loads the members of one peer group, identified by the "topic" extra, from DbManager and shows
 * them as a checkable list, with a second list that holds name matches for the current search.
 * Both SelectUsersAdapter instances share the one mCheckedStates map, so a toggle in either list
 * is written once and then pushed to both. The select-all row sets every member at once, and the
 * done row is visible only while at least one member is checked. Done forwards the checked ids to
 * MulticastMessagingActivity. The activity finishes at once when there is no topic or the group
 * has no members.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.SearchView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.PeerGroup;
import team.uplink.app.model.objects.User;
import team.uplink.app.mqtt.objects.AdminPeerGroupDetail;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.activities.chat.MulticastMessagingActivity;
import team.uplink.app.ui.controller.activities.group.PeerGroupsActivity;
import team.uplink.app.ui.controller.adapters.user.SelectUsersAdapter;
import team.uplink.app.ui.controller.helper.Toaster;

public class MultiSelectUsersActivty extends BaseActivity
        implements SearchView.OnQueryTextListener, View.OnClickListener {

    /**
     * Stored as view tags so that onClick can tell the select-all row from the done row.
     */
    private static final int SELECT_ALL_TAG = 0;
    private static final int DONE_TAG = 1;

    private String mPeerGroupId;
    private PeerGroup mPeerGroup;
    List<User> mUsers;

    /**
     * Keys are the owner ids from the group details, and each starts as false. The done and
     * checkbox paths unbox get() by user.getId(), so every loaded user's id must be present as a
     * key.
     */
    HashMap<String, Boolean> mCheckedStates;
    private SelectUsersAdapter mMembersAdapter;

    // Search members
    private SearchView mSearchView;
    /**
     * Stays null until members load, then becomes "" and follows every text change; the null
     * checks below cover the unloaded case.
     */
    private String mSearchQueryString;
    private RecyclerView mSearchMembersRv;
    private SelectUsersAdapter mSearchMembersAdapter;

    // Members List
    private RecyclerView mMembersRv;

    private CheckBox mAllCheckbox;
    /**
     * Tracks the select-all toggle, not whether every box is checked. After select-all, one click
     * on a row clears it, so the next select-all click checks everyone again instead of clearing
     * them.
     */
    private boolean mAllState;

    private View mDoneLayout;
    private View mAllView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multicast_select_users);
        mPeerGroupId = null;

        // After recreation the saved bundle is used; otherwise the topic comes from the launching
        // intent's extras.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mPeerGroupId = extras.getString("topic", null);
            }
        } else {
            mPeerGroupId = savedInstanceState.getString("topic");
        }

        if (mPeerGroupId != null) {
            mPeerGroup = DbManager.getInstance().getAdminPeerGroup(mPeerGroupId);

            List<AdminPeerGroupDetail> peerGroupDetails =
                    DbManager.getInstance().getAdminPeerGroupDetails(mPeerGroupId);
            List<String> peerGroupMemberIds = new ArrayList<>();
            mCheckedStates = new HashMap<>();
            // Each detail adds its owner id to the lookup list and marks that id unchecked.
            peerGroupDetails.forEach(
                    peerGroupDetail -> {
                        peerGroupMemberIds.add(peerGroupDetail.getOwnerId());
                        mCheckedStates.put(peerGroupDetail.getOwnerId(), false);
                    });

            // An empty group leaves nothing to select, so the activity closes.
            if (peerGroupMemberIds.size() > 0) {
                mUsers = DbManager.getInstance().getUsers(peerGroupMemberIds);
                mSearchView = (SearchView) findViewById(R.id.add_member_sv);
                mSearchQueryString = "";
                mSearchView.setIconifiedByDefault(false);
                mSearchView.setFocusable(true);
                // The search box is shown expanded but unfocused, and the keyboard is kept hidden
                // on entry.
                mSearchView.clearFocus();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                mSearchView.setOnQueryTextListener(this);
                // Refocusing the box with a non-empty query shows the earlier results again.
                mSearchView.setOnQueryTextFocusChangeListener(
                        (view, hasFocus) -> {
                            if (hasFocus
                                    && (null != mSearchQueryString)
                                    && (mSearchQueryString.length() > 0)) {
                                mSearchMembersRv.setVisibility(View.VISIBLE);
                            }
                        });

                mMembersAdapter = new SelectUsersAdapter(
                        mUsers, mCheckedStates, new OnCheckboxClickedListener());
                mMembersRv = (RecyclerView) findViewById(R.id.members_rv);
                mMembersRv.setLayoutManager(new LinearLayoutManager(MyApplication.Companion.getContext()));
                // Rows are rebound on every toggle; with no animator they redraw without a change
                // animation.
                mMembersRv.setItemAnimator(null);
                mMembersRv.setAdapter(mMembersAdapter);

                // The search list starts empty but shares the same state map, so the two lists
                // always agree.
                mSearchMembersAdapter = new SelectUsersAdapter(
                        new ArrayList<>(), mCheckedStates, new OnCheckboxClickedListener());
                mSearchMembersRv = (RecyclerView) findViewById(R.id.search_members_rv);
                mSearchMembersRv.setLayoutManager(new LinearLayoutManager(MyApplication.Companion.getContext()));
                mSearchMembersRv.setItemAnimator(null);
                mSearchMembersRv.setAdapter(mSearchMembersAdapter);
                // Hidden until some query text exists.
                mSearchMembersRv.setVisibility(View.GONE);

                mDoneLayout = findViewById(R.id.done_layout);
                mDoneLayout.setTag(DONE_TAG);
                mDoneLayout.setOnClickListener(this);

                mAllCheckbox = (CheckBox) findViewById(R.id.all_users_checkbox);
                mAllView = findViewById(R.id.all_users_item);
                mAllView.setTag(SELECT_ALL_TAG);
                mAllView.setOnClickListener(this);
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("topic", mPeerGroupId);
    }

    @Override
    public void onBackPressed() {
        // Back returns to PeerGroupsActivity for the same topic rather than to whatever lies below
        // in the back stack.
        Intent intent = new Intent(this, PeerGroupsActivity.class);
        intent.putExtra("topic", mPeerGroupId);
        finish();
        startActivity(intent);
    }

    /**
     * Skipped while no members are loaded, when the query is still null.
     */
    private void doSearch() {
        if (null != mSearchQueryString) {
            mSearchMembersAdapter.updateUsers(queryUsers(mSearchQueryString), mCheckedStates);
            mSearchMembersRv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        mSearchQueryString = query;
        // A non-empty submit clears the box text and then runs the search.
        if (query.length() > 0) {
            mSearchView.setQuery("", false);
            mSearchQueryString = query;
            doSearch();
        } else {
            // An empty submit restores the hint and both hides and empties the result list.
            mSearchView.setQueryHint(
                    MyApplication.Companion.getContext().getString(R.string.add_members));
            mSearchMembersRv.setVisibility(View.GONE);
            mSearchMembersAdapter.updateUsers(new ArrayList<>(), mCheckedStates);
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        mSearchQueryString = newText;
        if (newText.length() > 0) {
            doSearch();
        } else {
            // Clearing the text hides and empties the search list; the full members list is
            // unaffected.
            mSearchMembersRv.setVisibility(View.GONE);
            mSearchMembersAdapter.updateUsers(new ArrayList<>(), mCheckedStates);
        }
        return true;
    }

    /**
     * Uses the same rule as the focus listener set in onCreate: show results on focus only for a
     * non-empty query.
     */
    public void onQueryFocusChanged(View view, boolean hasFocus) {
        if (hasFocus && (null != mSearchQueryString) && (mSearchQueryString.length() > 0)) {
            mSearchMembersRv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Case-insensitive substring match on names, keeping mUsers order. For example, "an" matches
     * both "Anna" and "Dan". Callers pass only non-empty text.
     */
    private List<User> queryUsers(String searchString) {
        List<User> queriedUsers = new ArrayList<>();
        for (User user : mUsers) {
            if (user.getName().toLowerCase().contains(searchString.toLowerCase())) {
                queriedUsers.add(user);
            }
        }

        return queriedUsers;
    }

    @Override
    public void onClick(View v) {
        // Only the select-all and done views are tagged and given this listener, so the cast sees
        // one of the two tags.
        int viewTag = (int) v.getTag();

        if (viewTag == SELECT_ALL_TAG) {
            // Every member gets the new flag, whether or not it is shown in the search list.
            mAllState = !mAllState;
            mAllCheckbox.setChecked(mAllState);
            for (User user : mUsers) {
                mCheckedStates.put(user.getId(), mAllState);
            }
            // Both adapters are refreshed, because the search list may show some of the same
            // users.
            mMembersAdapter.updateStates(mCheckedStates);
            mSearchMembersAdapter.updateStates(mCheckedStates);
            if (mAllState) {
                mDoneLayout.setVisibility(View.VISIBLE);
            } else {
                // Clearing all leaves nothing to send, so done is hidden.
                mDoneLayout.setVisibility(View.GONE);
            }
        } else if (viewTag == DONE_TAG) {
            // Ids are collected in mUsers order, not in the order they were checked.
            ArrayList<String> selectedUserIds = new ArrayList<>();
            for (User user : mUsers) {
                if (mCheckedStates.get(user.getId())) {
                    selectedUserIds.add(user.getId());
                }
            }
            // If nothing is checked, a toast appears and the activity stays open.
            if (selectedUserIds.size() > 0) {
                Intent intent = new Intent(this, MulticastMessagingActivity.class);
                intent.putExtra("topic", mPeerGroupId);
                intent.putStringArrayListExtra("users", selectedUserIds);
                finish();
                startActivity(intent);
            } else {
                Toaster.showToastShort(findViewById(android.R.id.content),
                        MyApplication.Companion.getContext().getString(R.string.error_no_users_selected));
            }
        }
    }

    public class OnCheckboxClickedListener {
        public void onCheckboxClick(String userId) {
            // Any single click clears the select-all box, even when it checks a user.
            if (mAllState) {
                mAllState = false;
                mAllCheckbox.setChecked(mAllState);
            }
            // Toggles the stored state, then pushes the new value to both lists.
            mCheckedStates.put(userId, !mCheckedStates.get(userId));
            mMembersAdapter.updateUser(userId, mCheckedStates.get(userId));
            mSearchMembersAdapter.updateUser(userId, mCheckedStates.get(userId));
            ArrayList<String> checkedUserIds = new ArrayList<>();
            // Show the done button while at least one user is checked
            boolean anyTrue = false;
            // Stops at the first checked user, since one is enough to keep done visible.
            for (User user : mUsers) {
                if (mCheckedStates.get(user.getId())) {
                    anyTrue = true;
                    break;
                }
            }
            if (anyTrue) {
                mDoneLayout.setVisibility(View.VISIBLE);
            } else {
                mDoneLayout.setVisibility(View.GONE);
            }
        }
    }
}
