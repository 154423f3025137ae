/*
 * Activity listing the locally stored users so one can be picked for a one-on-one chat, with an
 * optional entry that leads to a new-group screen. Typing in the search field fills a second,
 * normally hidden list with users whose names contain the query, ignoring case. Clicking a user
 * looks for an existing one-on-one group with that user. If none is found, it sends a create
 * request, shows the progress overlay, and waits for a group-created broadcast, which is received
 * only between onResume and onPause. Once a topic is known, it checks storage permissions, opens
 * the messaging screen with that topic and finishes itself.
 */
package team.uplink.app.ui.controller.activities.group;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.SearchView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.listeners.UserClickedListener;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.GroupsManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.User;
import team.uplink.app.mqtt.bcreceiver.group.GroupCreatedReceiver;
import team.uplink.app.mqtt.handler.group.GroupCreatedHandler;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.activities.chat.OneOnOneMessagingActivity;
import team.uplink.app.ui.controller.adapters.group.SelectCreateGroupAdapter;
import team.uplink.app.ui.controller.helper.Toaster;

public class SelectCreateGroupActivty extends BaseActivity implements SearchView.OnQueryTextListener,  View.OnClickListener, UserClickedListener, GroupCreatedHandler {
    /**
     * Tag on the new-group row; onClick unboxes every clicked view's tag as an int and switches on
     * it.
     */
    private static final int NEW_GROUP_TAG = 0;
    private RecyclerView    mMembersRv;
    private RecyclerView    mSearchMembersRv;
    private SearchView      mSearchView;
    private SelectCreateGroupAdapter mMembersAdapter;
    private SelectCreateGroupAdapter mSearchMembersAdapter;
    private String          mSearchQueryString;
    private View            mAllView;
    /**
     * Users read from the database in onCreate; it backs the main list and is the set every search
     * filters.
     */
    List<User>              mUsers;
    /**
     * Set when a create request is sent from onUserClicked and cleared by the first non-null
     * group-created broadcast; while it is false, handleGroupCreated ignores broadcasts.
     */
    private boolean         mCurrentlyCreating;
    /**
     * Non-null only between bindGroupCreatedReceiver in onResume and unbindGroupCreatedReceiver in
     * onPause.
     */
    private GroupCreatedReceiver mGroupCreatedRcv;
    ProgressBar             mProgressBar;
    /**
     * Shown and hidden together with mProgressBar.
     */
    View                    mProgressBarInterceptor;
    HashMap<String, Boolean> mCheckedStates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_create_group);
        // Must be loaded before mMembersAdapter is built, since that adapter is given this list.
        mUsers = DbManager.getInstance().getUsers();
        mSearchView = findViewById(R.id.add_member_sv);
        // Starts as an empty string rather than null, so the focus and search checks treat it as
        // no active search.
        mSearchQueryString = "";
        // The field is shown expanded, but its focus is cleared and the keyboard is kept hidden,
        // so the screen opens on the full list.
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setFocusable(true);
        mSearchView.clearFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mSearchView.setOnQueryTextListener(this);
        // Gaining focus re-shows the search results only when a query is already stored; with an
        // empty query the full list stays in view.
        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    if (mSearchQueryString != null && mSearchQueryString.length() > 0) {
                        mSearchMembersRv.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        mMembersAdapter = new SelectCreateGroupAdapter(mUsers, this);
        mMembersRv = findViewById(R.id.members_rv);
        mMembersRv.setLayoutManager(new LinearLayoutManager(MyApplication.Companion.getContext()));
        mMembersRv.setItemAnimator(null);
        mMembersRv.setAdapter(mMembersAdapter);

        // The search list starts empty and hidden; doSearch fills it and makes it visible.
        mSearchMembersAdapter = new SelectCreateGroupAdapter(new ArrayList<>(), this);
        mSearchMembersRv = findViewById(R.id.search_members_rv);
        mSearchMembersRv.setLayoutManager(new LinearLayoutManager(MyApplication.Companion.getContext()));
        mSearchMembersRv.setItemAnimator(null);
        mSearchMembersRv.setAdapter(mSearchMembersAdapter);
        mSearchMembersRv.setVisibility(View.GONE);
        mAllView = findViewById(R.id.new_group_item);
        // The new-group row is clickable only when private groups are enabled; otherwise it is
        // removed from the layout.
        if (MyUserManager.getInstance().arePrivateGroupsEnabled()) {
            mAllView.setTag(NEW_GROUP_TAG);
            mAllView.setOnClickListener(this);
        } else {
            mAllView.setVisibility(View.GONE);
        }

        mProgressBar = findViewById(R.id.progress_bar);
        mProgressBarInterceptor = findViewById(R.id.progress_bar_interceptor);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While paused, no receiver is registered, so a group-created broadcast sent then is not
        // handled. The overlay and mCurrentlyCreating then stay set until a later broadcast
        // arrives after resume.
        bindGroupCreatedReceiver();
    }

    @Override
    protected void onPause() {
        unbindGroupCreatedReceiver();
        super.onPause();
    }

    /**
     * Filters mUsers by the stored query, replaces the search adapter's contents and shows the
     * list; a null query does nothing.
     */
    private void doSearch() {
        if (mSearchQueryString != null) {
            List<User> users = queryUsers(mSearchQueryString);
            mSearchMembersAdapter.updateUsers(users);
            mSearchMembersRv.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public boolean onQueryTextSubmit(String query) {
        // setQuery("") below fires onQueryTextChange with an empty string, which blanks
        // mSearchQueryString and hides the results. Reassigning the query and searching afterwards
        // brings them back, so submitting "ann" clears the box yet leaves the matches for "ann"
        // shown.
        mSearchQueryString = query;
        if (query.length() > 0) {
            mSearchView.setQuery("", false);
            mSearchQueryString = query;
            doSearch();
        } else {
            // An empty submit restores the hint and empties and hides the search results.
            mSearchView.setQueryHint(MyApplication.Companion.getContext().getString(R.string.add_members));
            mSearchMembersRv.setVisibility(View.GONE);
            mSearchMembersAdapter.updateUsers(new ArrayList<>());
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each text change re-filters the whole of mUsers; clearing the text empties and hides the
        // results instead.
        mSearchQueryString = newText;
        if (newText.length() > 0) {
            doSearch();
        } else {
            mSearchMembersRv.setVisibility(View.GONE);
            mSearchMembersAdapter.updateUsers(new ArrayList<>());
        }
        return true;
    }

    /**
     * Same check as the focus listener set in onCreate: results reappear on focus only if a query
     * is stored.
     */
    public void onQueryFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            if (mSearchQueryString != null && mSearchQueryString.length() > 0) {
                mSearchMembersRv.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Case-insensitive substring match on the user's name, keeping the order of mUsers. For
     * example, "an" matches both "Anna" and "Dan". An empty query matches every user.
     */
    private List<User> queryUsers(String query) {
        List<User> selectedUsers = new ArrayList<>();
        for (User user : mUsers) {
            if (user.getName().toLowerCase().contains(query.toLowerCase())) {
                selectedUsers.add(user);
            }
        }
        return selectedUsers;
    }

    void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
        mProgressBarInterceptor.setVisibility(View.GONE);
    }

    void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBarInterceptor.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // The cast unboxes an Integer tag, so every view using this listener needs one set, as
        // mAllView gets in onCreate.
        int tag = (int) view.getTag();

        switch (tag) {
            case NEW_GROUP_TAG:
                // Finishing means going back from the new-group screen does not return here.
                startActivity(new Intent(SelectCreateGroupActivty.this, CreateGroupActivity.class));
                finish();
                break;
        }
    }

    @Override
    public void onUserClicked(User user) {
        // Only one-on-one groups are scanned, and the first group whose members contain a user
        // equal to the clicked one supplies the topic.
        List<Group> list = DbManager.getInstance().getGroups(GroupType.ONE_ON_ONE);
        String groupTopic = null;
        // Find an existing one-on-one group that already contains the clicked user
        outer:
        for (Group group : list) {
            List<User> members = group.getMembers();
            for (User u : members) {
                if (u.equals(user)) {
                    groupTopic = group.getTopic();
                    break outer;
                }
            }
        }
        // No matching group exists, so a group of the clicked user plus the current user is
        // requested with an empty name. The reply comes later through handleGroupCreated, which is
        // gated by mCurrentlyCreating.
        if (groupTopic == null) {
            // have to create one
            mCurrentlyCreating = true;
            showProgressBar();
            final List<User> newlist = new ArrayList<>();
            newlist.add(user);
            User me = DbManager.getInstance().getUser(MyUserManager.getInstance().getUserId());
            newlist.add(me);
            GroupsManager.createGroup(null, new Group(null, "", newlist, null, GroupType.ONE_ON_ONE, null, -1L, null, false, new JsonObject()));
        } else {
            // Navigation waits on the write-storage grant. On denial a toast is shown and the
            // activity stays open. The read permission is requested with code 42, but that request
            // is not awaited, so the chat opens whatever its outcome.
            if (ContextCompat.checkSelfPermission(MyApplication.Companion.getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Effectively final copy of the topic so the anonymous listener can capture it.
                String finalGroupTopic = groupTopic;
                Dexter.withContext(MyApplication.Companion.getContext())
                        .withPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .withListener(new PermissionListener() {
                            @Override
                            public void onPermissionGranted(PermissionGrantedResponse response) {
                                if (ContextCompat.checkSelfPermission(SelectCreateGroupActivty.this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(SelectCreateGroupActivty.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 42);
                                }
                                Intent intent = new Intent(MyApplication.Companion.getContext(), OneOnOneMessagingActivity.class);
                                intent.putExtra("topic", finalGroupTopic);
                                startActivity(intent);
                                finish();
                            }

                            @Override
                            public void onPermissionDenied(PermissionDeniedResponse response) {
                                Toaster.showToastShort(findViewById(android.R.id.content), R.string.storage_permission_denied);
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                // Continues straight to the system permission prompt without
                                // showing a custom rationale.
                                token.continuePermissionRequest();
                            }
                        }).check();
            } else {
                // Write access is already held, so read access is requested if missing, and the
                // chat opens at once.
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 42);
                }
                Intent intent = new Intent(MyApplication.Companion.getContext(), OneOnOneMessagingActivity.class);
                intent.putExtra("topic", groupTopic);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Delivered by the receiver, so the UI work is posted with runOnUiThread. The flag is cleared
     * before posting, so a second broadcast cannot open the chat twice. A null group leaves the
     * flag set.
     */
    @Override
    public void handleGroupCreated(final Group group) {
        if (group != null && mCurrentlyCreating) {
            mCurrentlyCreating = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideProgressBar();
                    // Same permission and navigation sequence as for an existing group in
                    // onUserClicked, using the topic of the newly created group.
                    if (ContextCompat.checkSelfPermission(MyApplication.Companion.getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        Dexter.withContext(MyApplication.Companion.getContext())
                                .withPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .withListener(new PermissionListener() {
                                    @Override
                                    public void onPermissionGranted(PermissionGrantedResponse response) {
                                        if (ContextCompat.checkSelfPermission(SelectCreateGroupActivty.this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                            ActivityCompat.requestPermissions(SelectCreateGroupActivty.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 42);
                                        }
                                        Intent intent = new Intent(MyApplication.Companion.getContext(), OneOnOneMessagingActivity.class);
                                        intent.putExtra("topic", group.getTopic());
                                        startActivity(intent);
                                        finish();
                                    }

                                    @Override
                                    public void onPermissionDenied(PermissionDeniedResponse response) {
                                        Toaster.showToastShort(findViewById(android.R.id.content), R.string.storage_permission_denied);
                                    }

                                    @Override
                                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                        token.continuePermissionRequest();
                                    }
                                }).check();
                    } else {
                        if (ContextCompat.checkSelfPermission(SelectCreateGroupActivty.this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(SelectCreateGroupActivty.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 42);
                        }
                        Intent intent = new Intent(MyApplication.Companion.getContext(), OneOnOneMessagingActivity.class);
                        intent.putExtra("topic", group.getTopic());
                        startActivity(intent);
                        finish();
                    }
                }
            });
        }
    }

    private void bindGroupCreatedReceiver() {
        // A fresh receiver is made on each resume and given this activity as its handler.
        mGroupCreatedRcv = new GroupCreatedReceiver();
        mGroupCreatedRcv.registerHandler(this);
        // The action name is the company prefix followed by "GROUP_CREATE_INTENT", so it must
        // match the action the sender builds with the same prefix.
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GROUP_CREATE_INTENT");
        // The filter gets IntentFilter.SYSTEM_HIGH_PRIORITY, the top priority value, before
        // registration with the ordered-capable local broadcast manager.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mGroupCreatedRcv, filter);
    }

    private void unbindGroupCreatedReceiver() {
        // The null check makes repeated calls harmless, and nulling the field lets the next
        // onResume bind a new receiver.
        if (mGroupCreatedRcv != null) {
            mGroupCreatedRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mGroupCreatedRcv);
            mGroupCreatedRcv = null;
        }
    }
}
