/*
 * Screen listing the members of one peer group, built from the local database and kept current by
 * message and user-update broadcasts. onCreate loads the group and its entries, drops the current
 * user's entry and puts a synthetic "all" overview entry first; onResume, handleMessage and
 * handleUserUpdated rebuild or patch that master list (mAllEntries) and push it to the adapter.
 * Search filters a copy of the master list by user name. Tapping a row opens the group chat after
 * the storage permissions are checked, and tapping a row image opens that user's profile.
 * Receivers and the scroll listener are attached in onResume and removed in onPause.
 */
package team.uplink.app.ui.controller.activities.group;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.PeerGroup;
import team.uplink.app.model.objects.PeerGroupEntry;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.UserRole;
import team.uplink.app.model.objects.enums.UserState;
import team.uplink.app.model.objects.enums.UserType;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.chat.MessageReceiver;
import team.uplink.app.mqtt.bcreceiver.user.UserUpdatedReceiver;
import team.uplink.app.mqtt.handler.chat.MessageHandler;
import team.uplink.app.mqtt.handler.user.UserUpdatedHandler;
import team.uplink.app.mqtt.objects.AdminPeerGroupDetail;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.activities.chat.PeerGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.PeerGroupMessagingOverviewActivity;
import team.uplink.app.ui.controller.activities.misc.MultiSelectUsersActivty;
import team.uplink.app.ui.controller.activities.user.UserProfileActivity;
import team.uplink.app.ui.controller.adapters.group.PeerGroupsAdapter;
import team.uplink.app.ui.controller.helper.Toaster;
import team.uplink.app.ui.objects.views.WrapContentLinearLayoutManager;

public class PeerGroupsActivity extends BaseActivity implements MessageHandler, UserUpdatedHandler, View.OnClickListener, SearchView.OnQueryTextListener {

    /**
     * Group loaded once in onCreate and used only for the toolbar title; stays null if the
     * database has no such group, and then no title is set.
     */
    private PeerGroup mPeerGroup;
    private PeerGroupsAdapter mGroupsAdapter;
    /**
     * Group id from the "topic" extra or saved state; it keys every database query here and is
     * passed on to the activities started from this screen.
     */
    private String mPeerGroupId;
    /**
     * Created once and reused so that onPause removes the same instance that onResume added.
     */
    private MyScrollListener mOnScrollListener;
    /**
     * Unfiltered master list, with the "all" entry at index 0 when it is non-empty; search results
     * are always derived from it and the adapter only ever receives copies or filtered lists.
     */
    private List<PeerGroupEntry> mAllEntries;
    private ErrorMessageReceiver mErrorMsgRcv;
    private MessageReceiver mMsgReceiver;
    private UserUpdatedReceiver mUserUpdatedReceiver;
    private String mSearchQueryString;
    /**
     * True only between onCreate and the first onResume, so that resume does not reload data that
     * onCreate has just loaded.
     */
    private boolean mOnCreateCalled;
    RecyclerView mRecyclerView;

    private SearchView mSearchView;

    /**
     * Saved state takes priority over the launch intent, so a recreated activity keeps its group.
     * Without a group id the activity finishes at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // set content view
        setContentView(R.layout.activity_peer_groups_overview);

        // extract information from bundle
        mPeerGroupId = null;
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mPeerGroupId = extras.getString("topic", null);
            }
        } else {
            mPeerGroupId = savedInstanceState.getString("topic");
        }

        if (mPeerGroupId == null) {
            finish();
            return;
        }

        // get peer group data from db
        mPeerGroup = DbManager.getInstance().getAdminPeerGroup(mPeerGroupId);
        mAllEntries = DbManager.getInstance().getPeerGroupEntries(mPeerGroupId);

        // Only the first entry whose user is the current user is removed, and the loop stops there
        // to avoid skipping an index after removal.
        for (int i = 0; i < mAllEntries.size(); i++) {
            if (MyUserManager.getInstance().isMyUserId(mAllEntries.get(i).getUser().getId())) {
                mAllEntries.remove(i);
                break;
            }
        }

        // add "all" item to beginning of list if not only my user
        if (mAllEntries.size() > 0) {
            mAllEntries.add(0, new PeerGroupEntry(new AdminPeerGroupDetail(mPeerGroupId, "all"),
                    mAllEntries.get(0).getGroup(), new User("all", MyApplication.Companion.getContext().getString(R.string.overview),
                    null, null, null, UserType.USER,
                    -1L, UserRole.USER, "", "", UserState.ABSENT, null, null)));
        }


        // init recycler view
        mRecyclerView = findViewById(R.id.peer_groups_overview_recycler_view);
        mRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this));
        // With no item animator, adapter updates redraw rows without change animations.
        mRecyclerView.setItemAnimator(null);
        // The adapter gets a copy, so later filtered updates never alter mAllEntries.
        mGroupsAdapter = new PeerGroupsAdapter(mPeerGroupId, new ArrayList<>(mAllEntries), this, new OnImageClickedListener());
        mRecyclerView.setAdapter(mGroupsAdapter);

        // search view
        mSearchView = findViewById(R.id.peer_groups_search_sv);

        mSearchQueryString = "";
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setFocusable(true);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.clearFocus();

        // Keeps the keyboard closed when the screen opens even though the search view is
        // focusable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // app bar
        initAppBar();

        // Must stay the last step, so onResume can tell that this is the first resume after
        // creation.
        mOnCreateCalled = true;
    }

    /**
     * Registers both receivers and the scroll listener on every resume. On later resumes it
     * reloads entries from the database with the same own-user removal and "all" insertion as
     * onCreate, so changes made while paused appear.
     */
    @Override
    protected void onResume() {

        super.onResume();

        // register the message and user updated receivers
        bindMessageReceiver();
        bindUserUpdatedReceiver();

        // attach the scroll listener to the recycler view
        if (mOnScrollListener == null) {
            mOnScrollListener = new MyScrollListener();
        }

        mRecyclerView.addOnScrollListener(mOnScrollListener);

        // refresh data
        if (!mOnCreateCalled) {
            mAllEntries = DbManager.getInstance().getPeerGroupEntries(mPeerGroupId);

            for (int i = 0; i < mAllEntries.size(); i++) {
                if (MyUserManager.getInstance().isMyUserId(mAllEntries.get(i).getUser().getId())) {
                    mAllEntries.remove(i);
                    break;
                }
            }

            // add "all" item to beginning of list if not only my user
            if (mAllEntries.size() > 0) {
                mAllEntries.add(0, new PeerGroupEntry(new AdminPeerGroupDetail(mPeerGroupId, "all"),
                        mAllEntries.get(0).getGroup(), new User("all", MyApplication.Companion.getContext().getString(R.string.overview),
                        null, null, null, UserType.USER,
                        -1L, UserRole.USER, "", "", null, null)));
            }

            // mAllEntries itself is passed here, not a copy as in the other update paths.
            mGroupsAdapter.update(mAllEntries);
        }

        // Reset so every later resume reloads from the database.
        mOnCreateCalled = false;
    }

    /**
     * Mirrors onResume so that broadcasts and scroll callbacks are only handled while the screen
     * is in the foreground.
     */
    @Override
    protected void onPause() {

        // unbind message receiver
        unbindMessageReceiver();

        // unbind user updated receiver
        unbindUserUpdatedReceiver();

        // remove scroll listener from the recycler view
        mRecyclerView.removeOnScrollListener(mOnScrollListener);

        super.onPause();
    }

    /**
     * Stores the group id under the same "topic" key that onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("topic", mPeerGroupId);
    }

    /**
     * A new receiver is created on each bind. The action name is scoped by the company prefix, and
     * the permission string means only senders holding that permission can deliver. Priority 1000
     * places it early among ordered-broadcast receivers.
     */
    private void bindMessageReceiver() {
        // create the broadcast receiver
        mMsgReceiver = new MessageReceiver();
        mMsgReceiver.registerHandler(this);
        IntentFilter iFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MSG_REC");
        // set priority
        iFilter.setPriority(1000);
        registerReceiver(mMsgReceiver, iFilter, "team.uplink.app.zwettler.RECEIVE_BROADCAST", null);
    }

    /**
     * Detaches the handler before unregistering and clears the field, so calling it again does
     * nothing.
     */
    private void unbindMessageReceiver() {
        if (mMsgReceiver != null) {
            mMsgReceiver.unregisterHandler(this);
            unregisterReceiver(mMsgReceiver);
            mMsgReceiver = null;
        }
    }

    /**
     * Same pattern as the message receiver but registered with the app-local, order-enabled
     * broadcast manager instead of the system, so the priority applies within that manager.
     */
    private void bindUserUpdatedReceiver() {
        // create the broadcast receiver
        mUserUpdatedReceiver = new UserUpdatedReceiver();
        // register handler
        mUserUpdatedReceiver.registerHandler(this);
        IntentFilter iFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "UPDATEUSER_ADMIN_INTENT");
        // set priority
        iFilter.setPriority(1000);

        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mUserUpdatedReceiver, iFilter);
    }

    private void unbindUserUpdatedReceiver() {
        if (mUserUpdatedReceiver != null) {
            mUserUpdatedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mUserUpdatedReceiver);
            mUserUpdatedReceiver = null;
        }
    }

    /**
     * Sets the title again once the action bar exists, in addition to initAppBar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.peer_groups, menu);

        // set title from peer group
        if (mPeerGroup != null) {
            getSupportActionBar().setTitle(mPeerGroup.getTitle());
        }

        return true;
    }

    /**
     * Starting a new broadcast hands the group id to the multi-select screen and finishes this
     * one, so returning from there does not come back here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here.
        int id = item.getItemId();
        Intent intent;

        switch (id) {
            case R.id.action_new_broadcast:

                // go to select contacts activity
                intent = new Intent(this, MultiSelectUsersActivty.class);
                intent.putExtra("topic", mPeerGroupId);

                startActivity(intent);
                finish();

                return true;

            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void initAppBar() {

        // set the selected toolbar
        Toolbar toolbar = findViewById(R.id.peer_groups_overview_toolbar);
        setSupportActionBar(toolbar);

        // app bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // title
        if (mPeerGroup != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(mPeerGroup.getTitle());
        }
    }

    /**
     * When this activity is the only one in its task, the main screen is opened on the groups tab
     * first, so leaving this screen does not exit the app.
     */
    @Override
    public void onBackPressed() {

        if (isTaskRoot()) {

            // go to main activity fragments
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("pager_position", MainActivity.MAIN_GROUPS_FRAGMENT_INDEX);
            startActivity(intent);
        }

        finish();
    }

    private void hideSofKeyboard(IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

    /**
     * Only filters when a query string and the adapter exist; the adapter receives a freshly built
     * filtered list.
     */
    private void doSearch() {

        if (mSearchQueryString != null && mGroupsAdapter != null) {
            mGroupsAdapter.update(queryPeerGroupEntries());
        }
    }

    /**
     * A non-empty submit filters and then clears the text with the listener detached; otherwise
     * setQuery("") would fire onQueryTextChange with an empty string and immediately restore the
     * full list. The filtered results therefore stay visible while the box is empty. An empty
     * submit restores the hint and a copy of the full list.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {

        if (query != null) {
            mSearchQueryString = query;

            if (query.length() > 0) {
                doSearch();
                mSearchView.setOnQueryTextListener(null);
                mSearchView.setQuery("", false);
                mSearchView.setOnQueryTextListener(this);

            } else {
                mSearchView.setQueryHint(MyApplication.Companion.getContext().getString(R.string.search_peer_groups));
                mGroupsAdapter.update(new ArrayList<>(mAllEntries));
            }

            hideSofKeyboard(mSearchView.getWindowToken());
        }

        return true;
    }

    /**
     * Filters live on each keystroke; clearing the text restores a copy of the full list.
     */
    @Override
    public boolean onQueryTextChange(String newText) {

        if (newText != null) {
            mSearchQueryString = newText;

            if (newText.length() > 0) {
                doSearch();

            } else {
                mSearchView.setQueryHint(MyApplication.Companion.getContext().getString(R.string.search_peer_groups));
                mGroupsAdapter.update(new ArrayList<>(mAllEntries));
            }
        }

        return true;
    }


    /**
     * Case-insensitive substring match on the user's name. For example, query "AB" matches a name
     * "xabc" because both sides are lowercased. Entries with no user or name, and the "all" entry
     * (owner id "all"), are always left out.
     */
    private List<PeerGroupEntry> queryPeerGroupEntries() {

        List<PeerGroupEntry> peerGroupEntries = new ArrayList<>();

        for (PeerGroupEntry entry : mAllEntries) {
            if (mSearchQueryString != null && entry.getUser() != null && entry.getUser().getName() != null &&
                    entry.getUser().getName().toLowerCase().contains(mSearchQueryString.toLowerCase()) && !entry.getDetail().getOwnerId().equals("all")) {
                peerGroupEntries.add(entry);
            }
        }

        return peerGroupEntries;
    }

    public void onQueryFocusChanged(View view, boolean hasFocus) {

    }


    // open the clicked peer group after making sure storage permissions are granted
    @Override
    public void onClick(final View v) {

        // check for permission
        if (ContextCompat.checkSelfPermission(MyApplication.Companion.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // instantly ask for the WRITE_EXTERNAL_STORAGE permission
            Dexter.withContext(MyApplication.Companion.getContext())
                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {

                            // check if we have the READ_EXTERNAL_STORAGE permission, too
                            if (ContextCompat.checkSelfPermission(MyApplication.Companion.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(PeerGroupsActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                        42);
                            }

                            // The clicked view's tag is read as the group id to open.
                            String groupId = (String) v.getTag();
                            goToGroupActivity(groupId);
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {

                            Toaster.showToastShort(findViewById(android.R.id.content), R.string.storage_permission_denied);
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            // just continue with the permission request
                            token.continuePermissionRequest();
                        }
                    }).check();

        } else {
            // we already have the WRITE_EXTERNAL_STORAGE permission, check if we have the READ_EXTERNAL_STORAGE permission, too
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        42);
            }

            String groupId = (String) v.getTag();
            goToGroupActivity(groupId);
        }
    }


    /**
     * Chooses the target by the group's owner in the database: no owner opens the group messaging
     * overview, and another user as owner opens that group's chat. If the current user is the
     * owner, nothing is started.
     */
    private void goToGroupActivity(String groupId) {

        String ownerId = DbManager.getInstance().getPeerGroupOwner(groupId);
        Intent intent;

        if (ownerId == null) {

            // go to peer group overview messaging activity
            intent = new Intent(MyApplication.Companion.getContext(), PeerGroupMessagingOverviewActivity.class);
            intent.putExtra("topic", groupId);
            startActivity(intent);

        } else {

            if (!MyUserManager.getInstance().isMyUserId(ownerId)) {

                // go to peer group messaging activity
                intent = new Intent(MyApplication.Companion.getContext(), PeerGroupMessagingActivity.class);
                intent.putExtra("topic", groupId);
                startActivity(intent);
            }
        }
    }


    /**
     * Triggered by the message receiver. It rebuilds the master list the same way onCreate does,
     * then posts a copy to the adapter on the UI thread, since adapter changes must run there.
     */
    @Override
    public void handleMessage(CommMessage msg) {

        if (mPeerGroupId == null) {
            return;
        }

        mAllEntries = DbManager.getInstance().getPeerGroupEntries(mPeerGroupId);

        for (int i = 0; i < mAllEntries.size(); i++) {
            if (MyUserManager.getInstance().isMyUserId(mAllEntries.get(i).getUser().getId())) {
                mAllEntries.remove(i);
                break;
            }
        }

        // add "all" item to beginning of list if not only my user
        if (mAllEntries.size() > 0) {
            mAllEntries.add(0, new PeerGroupEntry(new AdminPeerGroupDetail(mPeerGroupId, "all"),
                    mAllEntries.get(0).getGroup(), new User("all", MyApplication.Companion.getContext().getString(R.string.overview),
                    null, null, null, UserType.USER,
                    -1L, UserRole.USER, "", "", null, null)));
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mGroupsAdapter.update(new ArrayList<>(mAllEntries));
            }
        });
    }

    /**
     * Replaces the first entry whose user id matches with a fresh copy from the database and
     * updates only that user in the adapter on the UI thread. The "all" entry matches only an id
     * of "all". The list is not reordered and an unknown id changes nothing.
     */
    @Override
    public void handleUserUpdated(final String userId) {

        // loop to find user in chat list
        User userEntry;

        for (int i = 0; i < mAllEntries.size(); i++) {
            userEntry = mAllEntries.get(i).getUser();

            // The null check skips entries with no user before the id is compared.
            if (userEntry != null && userId.equals(mAllEntries.get(i).getUser().getId())) {
                userEntry = DbManager.getInstance().getUser(userId);
                mAllEntries.get(i).setUser(userEntry);

                final User finalUserEntry = userEntry;
                runOnUiThread(() -> mGroupsAdapter.updateUser(finalUserEntry));

                break;
            }
        }
    }


    /**
     * Pauses Glide image requests while the list moves and resumes them when a callback reports no
     * vertical movement or the list goes idle, so images load once scrolling ends.
     */
    public class MyScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (Math.abs(dy) > 0) {
                // when the list has at least 1 pixel up or down scrolling
                // pause loading in-app group images
                GlideApp.with(MyApplication.Companion.getContext()).pauseRequests();
            } else {
                // allow loading in- app group images
                GlideApp.with(MyApplication.Companion.getContext()).resumeRequests();
            }
        }

        /**
         * Idle is the state that always resumes loading, since a fling can end without an
         * onScrolled call with dy equal to 0.
         */
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            // kep allowing loading of in-app group images when the user has stopped scrolling
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // allow loading in-app group images
                GlideApp.with(MyApplication.Companion.getContext()).resumeRequests();
            }
        }
    }

    // on click listener class for peer group images (inside group messaging overview)
    public class OnImageClickedListener implements View.OnClickListener {
        /**
         * The user id is stored under the R.string.group_image_tag key, separate from the group-id
         * tag used by the row click. Views without that tag do nothing.
         */
        @Override
        public void onClick(View v) {
            // user id should be the tag
            String userId = (String) v.getTag(R.string.group_image_tag);
            if (userId != null) {
                // load data into the user details activity
                Intent intent = new Intent(PeerGroupsActivity.this, UserProfileActivity.class);
                // Only the user id is passed, under the "userId" key.
                intent.putExtra("userId", userId);
                startActivity(intent);
            }
        }
    }
}
