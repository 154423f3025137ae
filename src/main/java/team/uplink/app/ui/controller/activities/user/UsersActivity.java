/*
 * Shows a searchable list of USER-role users and opens a user's profile when a row is tapped. The
 * adapter is refreshed in two ways: a UsersReceiver broadcast, which only triggers
 * adapter.update(), and the search box. The search text goes to DbManager.queryUsers, and the
 * results are filtered against excluded custom fields before updateUsers. The receiver and scroll
 * listener are attached in onResume and detached in onPause, so updates and image-load throttling
 * happen only while the activity is in the foreground.
 */
package team.uplink.app.ui.controller.activities.user;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;

import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.listeners.UserClickedListener;
import team.uplink.app.model.listeners.UserLongClickedListener;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.CompanySettings;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.UserRole;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.user.UsersReceiver;
import team.uplink.app.mqtt.handler.user.UsersHandler;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.adapters.user.UsersAdapter;
import team.uplink.app.ui.objects.views.WrapContentLinearLayoutManager;

public class UsersActivity extends BaseActivity implements UsersHandler, UserClickedListener, UserLongClickedListener, SearchView.OnQueryTextListener {
    private ErrorMessageReceiver mErrorMsgRcv;
    private MyScrollListener mOnScrollListener;
    RecyclerView mRecyclerView;
    /**
     * Holds the latest query text, which doSearch and getFilteredUsers both read, so both query
     * callbacks set it before searching.
     */
    private String mSearchQueryString;
    private SearchView mSearchView;
    private UsersAdapter mUsersAdapter;
    private UsersReceiver mUsersReceiver;

    @Override // team.uplink.app.model.listeners.UserLongClickedListener
    public void onUserLongClicked(User user) {
    }

    @Override // android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users_overview);
        this.mUsersAdapter = new UsersAdapter(this, this);
        this.mRecyclerView = (RecyclerView) findViewById(R.id.users_overview_recycler_view);
        this.mRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(MyApplication.Companion.getContext()));
        this.mRecyclerView.setItemAnimator(null);
        this.mRecyclerView.setAdapter(this.mUsersAdapter);
        this.mSearchView = (SearchView) findViewById(R.id.users_search_sv);
        // Starts as an empty string rather than null, so doSearch's null check passes once the
        // user types.
        this.mSearchQueryString = "";
        this.mSearchView.setIconifiedByDefault(false);
        this.mSearchView.setFocusable(true);
        this.mSearchView.setOnQueryTextListener(this);
        this.mSearchView.clearFocus();
        getWindow().setSoftInputMode(3);
        initAppBar();
    }

    @Override // android.app.Activity
    protected void onResume() {
        super.onResume();
        bindUsersReceiver();
        // The listener is created once and reused; onPause removes it, so adding it again on every
        // resume never registers it twice.
        if (this.mOnScrollListener == null) {
            this.mOnScrollListener = new MyScrollListener();
        }
        this.mRecyclerView.addOnScrollListener(this.mOnScrollListener);
    }

    @Override // android.app.Activity
    protected void onPause() {
        // Each pause drops the receiver, and the next resume builds and registers a fresh one.
        unbindUsersReceiver();
        this.mRecyclerView.removeOnScrollListener(this.mOnScrollListener);
        super.onPause();
    }

    @Override // android.app.Activity
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.empty_menu, menu);
        getSupportActionBar().setTitle(R.string.users);
        return true;
    }

    private void initAppBar() {
        setSupportActionBar((Toolbar) findViewById(R.id.users_overview_toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.users);
    }

    @Override // android.app.Activity
    public void onBackPressed() {
        finish();
    }

    private void bindUsersReceiver() {
        this.mUsersReceiver = new UsersReceiver();
        this.mUsersReceiver.registerHandler(this);
        String prefix = MyCompanyManager.getInstance().getPrefix();
        // The action is MyCompanyManager's prefix plus GET_USERS_INTENT, so only broadcasts
        // carrying the current company prefix reach this receiver.
        IntentFilter filter = new IntentFilter(prefix + "GET_USERS_INTENT");
        filter.setPriority(1000);
        // The permission argument limits delivery to senders that hold it; the null scheduler
        // handler makes onReceive run on the main thread.
        registerReceiver(this.mUsersReceiver, filter, "team.uplink.app.zwettler.RECEIVE_BROADCAST", null);
    }

    private void unbindUsersReceiver() {
        // The null check makes an unbind with no prior bind, or a second unbind, do nothing;
        // clearing the field afterwards keeps it that way.
        UsersReceiver usersReceiver = this.mUsersReceiver;
        if (usersReceiver != null) {
            usersReceiver.unregisterHandler(this);
            unregisterReceiver(this.mUsersReceiver);
            this.mUsersReceiver = null;
        }
    }

    @Override // team.uplink.app.mqtt.handler.user.UsersHandler
    public void handleUsers(List<User> users) {
        // The users argument is ignored and the adapter reloads itself through update(); posting
        // to the UI thread keeps the adapter change there whatever thread calls this handler.
        runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                UsersActivity.this.mUsersAdapter.update();
            }
        });
    }

    private void hideSofKeyboard(IBinder windowToken) {
        ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(windowToken, 0);
    }

    private void doSearch() {
        if (this.mSearchQueryString != null) {
            // Results are filtered by role and query in the database, then pass through
            // getFilteredUsers, which may remove entries from the returned list in place.
            List<User> users = getFilteredUsers(DbManager.getInstance().queryUsers(UserRole.USER, this.mSearchQueryString));
            this.mUsersAdapter.updateUsers(users);
        }
    }

    // Drops users whose match comes from one of the excluded custom fields.
    private List<User> getFilteredUsers(List<User> users) {
        // Trace: with users [A, B, C] and a match in B's excluded field, B is removed at i = 1, i
        // drops to 0, and the loop's i++ brings it back to 1, where C now sits, so no user is
        // skipped.
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).getCustomFields() != null) {
                String[] excludedFields = CompanySettings.EXCLUDED_USER_SEARCH_FIELDS;
                int fieldCount = excludedFields.length;
                int j = 0;
                while (true) {
                    if (j >= fieldCount) {
                        break;
                    }
                    String key = excludedFields[j];
                    // A key missing from customFields yields null, and the loop moves on to the
                    // next excluded field; users with no customFields are kept unchanged.
                    JsonElement jsonElement = users.get(i).getCustomFields().get(key);
                    // String.contains is case-sensitive, so the query "ann" does not drop a field
                    // holding "Ann".
                    if (jsonElement != null && jsonElement.isJsonPrimitive() && jsonElement.getAsString() != null && jsonElement.getAsString().contains(this.mSearchQueryString)) {
                        users.remove(i);
                        i--;
                        break;
                    }
                    j++;
                }
            }
        }
        return users;
    }

    @Override // android.widget.SearchView.OnQueryTextListener
    public boolean onQueryTextSubmit(String query) {
        this.mSearchQueryString = query;
        // A non-empty submit searches immediately; an empty submit resets the hint and reloads the
        // whole adapter through update() instead of querying.
        if (query.length() > 0) {
            doSearch();
        } else {
            this.mSearchView.setQueryHint(MyApplication.Companion.getContext().getString(R.string.search_members));
            this.mUsersAdapter.update();
        }
        hideSofKeyboard(this.mSearchView.getWindowToken());
        return true;
    }

    @Override // android.widget.SearchView.OnQueryTextListener
    public boolean onQueryTextChange(String newText) {
        this.mSearchQueryString = newText;
        if (newText.length() > 0) {
            doSearch();
        } else {
            this.mSearchView.setQueryHint(MyApplication.Companion.getContext().getString(R.string.search_members));
            // Clearing the text passes the empty query straight to queryUsers and skips the
            // excluded-field filter that doSearch applies.
            this.mUsersAdapter.updateUsers(DbManager.getInstance().queryUsers(UserRole.USER, this.mSearchQueryString));
        }
        return true;
    }

    public void onQueryFocusChanged(View v, boolean hasFocus) {
    }

    @Override // team.uplink.app.model.listeners.UserClickedListener
    public void onUserClicked(User user) {
        if (user != null) {
            Intent intent = new Intent(this, UserProfileActivity.class);
            // The profile screen receives only the user id, under the key userId.
            intent.putExtra("userId", user.getId());
            startActivity(intent);
        }
    }

    /**
     * Pauses Glide image loading while the list moves and resumes it when movement stops, so
     * images are not fetched for rows that only scroll past.
     */
    public class MyScrollListener extends RecyclerView.OnScrollListener {
        public MyScrollListener() {
        }

        @Override // androidx.recyclerview.widget.RecyclerView.OnScrollListener
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Any vertical movement pauses requests; a callback with dy of 0 resumes them.
            if (Math.abs(dy) > 0) {
                GlideApp.with(MyApplication.Companion.getContext()).pauseRequests();
            } else {
                GlideApp.with(MyApplication.Companion.getContext()).resumeRequests();
            }
        }

        @Override // androidx.recyclerview.widget.RecyclerView.OnScrollListener
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // State 0 is a second point where requests resume, so loading restarts when the scroll
            // settles even if no zero-dy onScrolled call follows.
            if (newState == 0) {
                GlideApp.with(MyApplication.Companion.getContext()).resumeRequests();
            }
        }
    }
}
