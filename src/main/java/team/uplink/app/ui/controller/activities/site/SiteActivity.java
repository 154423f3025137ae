/*
 * Shows one site page: its title in the toolbar, its HTML text in a WebView and a list of the
 * members for the site's tag. Title, text and tag id come from the intent extras on a fresh start,
 * or from the saved state after recreation, and the tag object is looked up in the local database.
 * A missing tag id or unknown tag ends the activity before any view is set up. The member adapter
 * starts empty and is filled by handleUsers through a UsersReceiver that is registered in onResume
 * and removed in onPause. The mOnCreateCalled flag keeps the first onResume from requesting
 * members a second time.
 */
package team.uplink.app.ui.controller.activities.site;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.NewsHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.listeners.UserClickedListener;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.db.DbTagsManager;
import team.uplink.app.model.manager.messages.UserMessagesManager;
import team.uplink.app.model.objects.CompanySettings;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.User;
import team.uplink.app.mqtt.bcreceiver.user.UsersReceiver;
import team.uplink.app.mqtt.handler.user.UsersHandler;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.activities.user.UserProfileActivity;
import team.uplink.app.ui.controller.adapters.user.MembersAdapter;

@SuppressWarnings("WeakerAccess")
public class SiteActivity extends BaseActivity implements UsersHandler, UserClickedListener {

    /**
     * Title and HTML body, read from the "title" and "text" keys and written back under the same
     * keys on save.
     */
    private String mTitle;
    private String mText;
    /**
     * Resolved from the tag id through DbTagsManager; its id is what the member request and the
     * saved state use.
     */
    private Tag mTag;

    private MembersAdapter mMembersAdapter;
    /**
     * True only between onCreate and the next onResume, so only later resumes rebuild the member
     * list.
     */
    private boolean mOnCreateCalled;

    /**
     * Non-null only between bindUsersReceiver and unbindUsersReceiver.
     */
    private UsersReceiver mUsersReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_site);
        mOnCreateCalled = true;
        String tagId = null;
        // A null bundle means a fresh launch, so values come from the intent; otherwise they come
        // from the keys written by onSaveInstanceState.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            Bundle b = intent.getExtras();
            if (b != null) {
                mTitle = b.getString("title", null);
                mText = b.getString("text", null);
                tagId = b.getString("tag", null);
            }
        }
        else {
            mTitle = savedInstanceState.getString("title", null);
            mText = savedInstanceState.getString("text", null);
            tagId = savedInstanceState.getString("tag", null);
        }

        // Finishing and returning here skips initAppBar, setText and initMembersLayout, so none of
        // them runs with a null mTag.
        if (tagId == null) {
            this.finish();
            return;
        }
        else {
            mTag = DbTagsManager.getTag(tagId);
            if (mTag == null) {
                this.finish();
                return;
            }
        }

        initAppBar();
        setText();
        initMembersLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();

        bindUsersReceiver();
        // Example: after onCreate, the first onResume only clears the flag; coming back later from
        // a profile screen rebuilds the adapter and asks for members again.
        if (!mOnCreateCalled) {
            initMembersLayout();
        }
        mOnCreateCalled = false;
    }

    @Override
    protected void onPause() {
        // The receiver is removed before super.onPause, so no user lists reach this screen while
        // it is paused.
        unbindUsersReceiver();
        super.onPause();
    }

    /**
     * Linear search of CompanySettings.EXCLUDED_PROFILE_FIELDS; true only for an exact,
     * case-sensitive match.
     */
    private boolean isExcludedField(String name) {
        String[] ps = CompanySettings.EXCLUDED_PROFILE_FIELDS;
        return Arrays.asList(ps).contains(name);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", mTitle);
        outState.putString("text", mText);
        outState.putString("tag", mTag.getId());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // The tag is looked up again from its id; when no id was saved, mTag keeps its current
        // value.
        super.onRestoreInstanceState(savedInstanceState);
        mTitle = savedInstanceState.getString("title", null);
        mText = savedInstanceState.getString("text", null);
        String tagId = savedInstanceState.getString("tag", null);
        if (tagId != null) {
            mTag = DbTagsManager.getTag(tagId);
        }
    }

    private void initAppBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(mTitle);
    }

    private void setText() {
        WebView wv = findViewById(R.id.webview);
        wv.setVisibility(View.VISIBLE);
        String text = NewsHelper.getStyledFont(mText);
        // With a null base URL the WebView treats the page as about:blank.
        wv.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);
    }

    private void initMembersLayout() {
        RecyclerView rv = findViewById(R.id.users_rv);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv.setLayoutManager(llm);
        // Placeholder group with empty strings and TAG type, and an empty member list until
        // handleUsers delivers rows.
        mMembersAdapter = new MembersAdapter(new Group("", "", GroupType.TAG), new ArrayList<>(), this);
        rv.setAdapter(mMembersAdapter);

        // The request is keyed by the tag id.
        UserMessagesManager.getUsers(null, mTag.getId());
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated, so the toolbar shows only the title and the up arrow.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The toolbar's up arrow acts the same as the back button.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void bindUsersReceiver() {
        // The null check stops a second registration if bind runs twice without an unbind in
        // between.
        if (mUsersReceiver == null) {
            mUsersReceiver = new UsersReceiver();
            mUsersReceiver.registerHandler(this);
            // The action is the company prefix plus "GET_USERS_INTENT", so it matches only
            // broadcasts sent with the same prefix.
            IntentFilter uFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() +
                    "GET_USERS_INTENT");
            uFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            OrderEnabledLocalBroadcastManager.
                    getInstance(MyApplication.Companion.getContext()).
                    registerReceiver(mUsersReceiver, uFilter);
        }
    }

    private void unbindUsersReceiver() {
        if (mUsersReceiver != null) {
            mUsersReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.
                    getInstance(MyApplication.Companion.getContext()).
                    unregisterReceiver(mUsersReceiver);
            mUsersReceiver = null;
        }
    }

    @Override
    public void handleUsers(List<User> users) {
        // An empty list is ignored, so the members already shown stay; the adapter update is moved
        // onto the UI thread.
        if (users.size() > 0) {
            runOnUiThread(() -> mMembersAdapter.updateMembers(users));
        }
    }

    @Override
    public void onUserClicked(User user) {
        // The profile screen gets only the user's id, under the "userId" extra.
        Intent intent = new Intent(this, UserProfileActivity.class);
        intent.putExtra("userId", user.getId());
        startActivity(intent);
    }



}
