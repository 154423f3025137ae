/*
 * Shows a group's profile screen. It loads the group from the local database by a "topic" string
 * taken from the intent or the saved state, then fills the tag chips, the member list, the
 * collapsing toolbar title and the group image. Tag-group members arrive later: initMembersLayout
 * sends a users request, and the reply comes back through a local broadcast receiver, bound in
 * onResume and unbound in onPause, to handleUsers, which updates the adapter on the UI thread.
 * Owners of user groups get an edit button that opens the editor for a result. A positive result
 * makes the next onResume reload the group and rebuild every view, and back navigation passes the
 * edit on to the caller.
 */
package team.uplink.app.ui.controller.activities.group;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.lujun.androidtagview.TagContainerLayout;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.GroupsHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.listeners.UserClickedListener;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.UserMessagesManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.bcreceiver.user.UsersReceiver;
import team.uplink.app.mqtt.handler.user.UsersHandler;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.activities.misc.PhotoActivity;
import team.uplink.app.ui.controller.activities.user.UserProfileActivity;
import team.uplink.app.ui.controller.adapters.user.MembersAdapter;

public class GroupProfileActivity extends BaseActivity implements View.OnClickListener, UsersHandler, UserClickedListener {

    /**
     * Request code that matches the editor's reply in onActivityResult; it must differ from the
     * 312 used in onUserClicked.
     */
    private static final int EDIT_GROUP_PROFILE_REQUEST = 634;

    /**
     * Extra key read from the editor's result and written again into this activity's own result in
     * onBackPressed, so the caller also learns of the edit.
     */
    public static final String GROUP_PROFILE_EDITED_KEY = "group_profile_edited";

    /**
     * Looked up by topic in DbManager, and replaced by a fresh copy whenever onResume reloads.
     */
    private Group mGroup;

    private FloatingActionButton mEditFab;

    /**
     * Recreated on every initMembersLayout call. It stays null for a PEER group whose member list
     * is null, and then handleUsers drops incoming users.
     */
    private MembersAdapter mMembersAdapter;

    /**
     * Non-null only between bindUsersReceiver and unbindUsersReceiver; the null check stops a
     * second registration.
     */
    private UsersReceiver mUsersReceiver;

    private TagContainerLayout mTagLayout;

    /**
     * Set here and cleared at the end of onResume. The first resume after creation therefore skips
     * a reload that onCreate has just done, and every later resume reloads from the database.
     */
    private boolean mOnCreateCalled;

    /**
     * Set by onActivityResult, which runs before the following onResume. That resume reloads the
     * group and clears the flag, and onBackPressed reads it to build the result.
     */
    private boolean mGroupEdited;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_profile);

        mOnCreateCalled = true;

        String topic = null;

        // A fresh launch reads the topic from the intent extras. A recreated activity reads the
        // copy stored by onSaveInstanceState.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                topic = extras.getString("topic", null);
            }
        } else {
            topic = savedInstanceState.getString("topic");
        }

        // With no topic, or no stored group for it, there is nothing to show. Returning here keeps
        // later setup from dereferencing a null mGroup.
        if (topic == null) {
            this.finish();
            return;
        }

        mGroup = DbManager.getInstance().getGroup(topic);

        if (mGroup == null) {
            this.finish();
            return;
        }

        initTagsLayout();
        initMembersLayout();
        initAppBar();

        // Only a PEER group owned by the current user loads its image from a trimmed topic; every
        // other case uses the full topic.
        if (mGroup.getGroupType() == GroupType.PEER && MyUserManager.getInstance().isMyUserId(mGroup.getOwnerId())) {
            // Peer topics carry the owner id as a suffix; the image is stored under the other peer's part
            String peerTopic = mGroup.getTopic().substring(0, mGroup.getTopic().length() - mGroup.getOwnerId().length() - 1);
            // The trim removes the owner id and the one character before it: topic "abc.de" with
            // owner "de" keeps 6 - 2 - 1 = 3 characters, "abc". The signature joins topic and
            // image timestamp, so a new timestamp gives Glide a new cache key and forces a
            // refetch. The transparent placeholder and error drawables leave the view blank while
            // loading or after a failure.
            GlideApp.with(MyApplication.Companion.getContext())
                    .load(MediaUtils.getGroupProfileGlideUrl(peerTopic))
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .skipMemoryCache(false)
                    .dontAnimate()
                    .error(android.R.color.transparent)
                    .placeholder(android.R.color.transparent)
                    .signature(new ObjectKey(mGroup.getTopic()+mGroup.getImageTimestamp()))
                    .into((ImageView)findViewById(R.id.group_profile_image));
            // Opens the full-screen photo viewer. The group topic is passed as both the media
            // source and the topic, typed as a group image.
            findViewById(R.id.group_profile_image).setOnClickListener(view -> {
                Intent intent = new Intent(this, PhotoActivity.class);
                intent.putExtra("media_src", mGroup.getTopic());
                intent.putExtra("topic", mGroup.getTopic());
                intent.putExtra("type", MessageType.GROUP_IMAGE.getValue());
                startActivity(intent);
            });
        } else {
            GlideApp.with(MyApplication.Companion.getContext())
                    .load(MediaUtils.getGroupProfileGlideUrl(mGroup.getTopic()))
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .skipMemoryCache(false)
                    .dontAnimate()
                    .error(android.R.color.transparent)
                    .placeholder(android.R.color.transparent)
                    .signature(new ObjectKey(mGroup.getTopic()+mGroup.getImageTimestamp()))
                    .into((ImageView)findViewById(R.id.group_profile_image));
            findViewById(R.id.group_profile_image).setOnClickListener(view -> {
                Intent intent = new Intent(this, PhotoActivity.class);
                intent.putExtra("media_src", mGroup.getTopic());
                intent.putExtra("topic", mGroup.getTopic());
                intent.putExtra("type", MessageType.GROUP_IMAGE.getValue());
                startActivity(intent);
            });
        }

        // Only the owner of a USER group gets the edit button. onClick relies on it being the only
        // view that uses this activity as its click listener.
        if (mGroup.getGroupType() == GroupType.USER && MyUserManager.getInstance().isMyUserId(mGroup.getOwnerId())) {
            mEditFab = findViewById(R.id.group_profile_fab);
            mEditFab.show();
            mEditFab.setOnClickListener(this);
        }

        initAppBar();
    }

    /**
     * TAG and PEER groups show their single tag name as a chip. Old chips are removed first, so a
     * reload does not add a duplicate. USER groups hide the tag header and its container.
     */
    private void initTagsLayout() {
        if (mGroup == null) {
            return;
        }

        switch (mGroup.getGroupType()) {
            case TAG:
            case PEER:
                if (mGroup.getTag() != null) {

                    TagContainerLayout tagLayout = findViewById(R.id.group_profile_tag_container_layout);
                    tagLayout.removeAllTags();

                    ArrayList<String> values = new ArrayList<>();
                    values.add(mGroup.getTag().getName());

                    tagLayout.setTags(values);
                }
                break;
            case USER:
                findViewById(R.id.group_profile_tags_header).setVisibility(View.GONE);
                findViewById(R.id.group_profile_tag_container_layout).setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Nested scrolling is turned off so the list scrolls with the surrounding layout instead of on
     * its own.
     */
    private void initMembersLayout() {
        final RecyclerView membersRecyclerView = findViewById(R.id.group_profile_members_rv);
        ViewCompat.setNestedScrollingEnabled(membersRecyclerView, false);
        membersRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Reset so that a reload never keeps the previous group's adapter.
        mMembersAdapter = null;

        if (mGroup != null) {
            switch (mGroup.getGroupType()) {
                case TAG:
                    // Tag groups start with an empty list and request the tag's users. The answer
                    // reaches handleUsers only while the receiver is bound.
                    mMembersAdapter = new MembersAdapter(mGroup, new ArrayList<>(), this);
                    if (mGroup.getTag() != null) {
                        UserMessagesManager.getUsers(null, mGroup .getTag().getId());
                    }
                    break;
                case USER:
                    mMembersAdapter = new MembersAdapter(mGroup, mGroup.getMembers(), this);
                    break;
                // PEER groups show their stored members plus the owner's user record, added only
                // if missing. This changes the in-memory member list of mGroup, and contains()
                // relies on User.equals.
                case PEER:
                    if (mGroup.getMembers() != null) {

                        User myUser = DbManager.getInstance().getUser(mGroup.getOwnerId());
                        if (myUser != null) {
                            if (!mGroup.getMembers().contains(myUser)) {
                                mGroup.addMember(myUser);
                            }
                        }

                        mMembersAdapter = new MembersAdapter(mGroup, mGroup.getMembers(), this);
                    }
                    break;
            }

            membersRecyclerView.setAdapter(mMembersAdapter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        bindUsersReceiver();

        // Reload when this is not the first resume after onCreate, or when an edit was reported. A
        // first launch skips it; coming back from another screen reloads.
        if (mOnCreateCalled == false || mGroupEdited) {

            Group group = DbManager.getInstance().getGroup(mGroup.getTopic());

            // The group may have been deleted while this screen was in the background. In that
            // case the activity closes instead of rebuilding.
            if (group == null) {
                this.finish();
            } else {
                mGroup = group;
                initTagsLayout();
                initMembersLayout();
                initAppBar();

                if (mGroup.getGroupType() == GroupType.PEER && MyUserManager.getInstance().isMyUserId(mGroup.getOwnerId())) {
                    String peerTopic = mGroup.getTopic().substring(0, mGroup.getTopic().length() - mGroup.getOwnerId().length() - 1);
                    GlideApp.with(MyApplication.Companion.getContext())
                            .load(MediaUtils.getGroupProfileGlideUrl(peerTopic))
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .skipMemoryCache(false)
                            .dontAnimate()
                            .error(android.R.color.transparent)
                            .placeholder(android.R.color.transparent)
                            .signature(new ObjectKey(mGroup.getTopic()+mGroup.getImageTimestamp()))
                            .into((ImageView)findViewById(R.id.group_profile_image));
                    findViewById(R.id.group_profile_image).setOnClickListener(view -> {
                        Intent intent = new Intent(this, PhotoActivity.class);
                        intent.putExtra("media_src", mGroup.getTopic());
                        intent.putExtra("topic", mGroup.getTopic());
                        intent.putExtra("type", MessageType.GROUP_IMAGE.getValue());
                        startActivity(intent);
                    });
                } else {
                    GlideApp.with(MyApplication.Companion.getContext())
                            .load(MediaUtils.getGroupProfileGlideUrl(mGroup.getTopic()))
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .skipMemoryCache(false)
                            .dontAnimate()
                            .error(android.R.color.transparent)
                            .placeholder(android.R.color.transparent)
                            .signature(new ObjectKey(mGroup.getTopic()+mGroup.getImageTimestamp()))
                            .into((ImageView)findViewById(R.id.group_profile_image));
                    findViewById(R.id.group_profile_image).setOnClickListener(view -> {
                        Intent intent = new Intent(this, PhotoActivity.class);
                        intent.putExtra("media_src", mGroup.getTopic());
                        intent.putExtra("topic", mGroup.getTopic());
                        intent.putExtra("type", MessageType.GROUP_IMAGE.getValue());
                        startActivity(intent);
                    });
                }

                if (mGroup.getGroupType() == GroupType.USER && MyUserManager.getInstance().isMyUserId(mGroup.getOwnerId())) {
                    mEditFab = findViewById(R.id.group_profile_fab);
                    mEditFab.show();
                    mEditFab.setOnClickListener(this);
                }
            }

            // Cleared even when the activity is finishing, so onBackPressed will not report the
            // edit afterwards.
            mGroupEdited = false;
        }

        mOnCreateCalled = false;
    }



    @Override
    protected void onPause() {
        // Unbound before super.onPause so no user broadcasts are handled while paused.
        unbindUsersReceiver();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the topic is saved; the group itself is read again from the database on recreation.
        if (mGroup != null) {
            outState.putString("topic", mGroup.getTopic());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored. For RESULT_OK with this request code the data intent must
        // be non-null, because it is dereferenced.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case EDIT_GROUP_PROFILE_REQUEST:
                    if (data.getBooleanExtra(GROUP_PROFILE_EDITED_KEY, false)) {
                        mGroupEdited = true;
                    }
                    break;
            }
        }
    }

    /**
     * Called again on every reload, so an edited group name shows up in the collapsing title.
     */
    private void initAppBar() {
        Toolbar toolbar = findViewById(R.id.group_profile_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (mGroup != null) {
            CollapsingToolbarLayout collapsingToolbar = findViewById(R.id.group_profile_collapsing_toolbar);
            collapsingToolbar.setTitle(GroupsHelper.getGroupTitle(mGroup));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the bar shows no menu items, only the up
        // arrow.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks.
        int id = item.getItemId();

        // Just call onBackPressed
        if (id == android.R.id.home) {
            // The up arrow goes through onBackPressed, so it sets the same result as the hardware
            // back button.
            this.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // A result is set only after an edit. Otherwise the caller gets the default cancelled
        // result.
        if (mGroupEdited) {
            Intent intent = new Intent();
            intent.putExtra(GROUP_PROFILE_EDITED_KEY, true);
            setResult(RESULT_OK, intent);
        }
        finish();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Opens the editor for the current topic and waits for its reply under
        // EDIT_GROUP_PROFILE_REQUEST.
        Intent intent = new Intent(this, EditGroupActivity.class);
        intent.putExtra("topic", mGroup.getTopic());
        startActivityForResult(intent, EDIT_GROUP_PROFILE_REQUEST);
    }

    private void bindUsersReceiver() {
        if (mUsersReceiver == null) {
            mUsersReceiver = new UsersReceiver();
            mUsersReceiver.registerHandler(this);

            // The action is the company prefix followed by GET_USERS_INTENT, matching the users
            // reply. The filter gets a priority of 1000 before registration.
            IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GET_USERS_INTENT");
            filter.setPriority(1000);

            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                    .registerReceiver(mUsersReceiver, filter);
        }
    }

    private void unbindUsersReceiver() {
        if (mUsersReceiver != null) {
            // The handler is detached and the receiver unregistered before the field is cleared,
            // so the next bindUsersReceiver registers a new one.
            mUsersReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                    .unregisterReceiver(mUsersReceiver);
            mUsersReceiver = null;
        }
    }

    @Override
    public void handleUsers(final List<User> users) {
        // An empty reply is ignored, so it never clears a list already shown.
        if (users.size() > 0) {

            // For PEER groups the current user is added if missing, and the list is sorted again
            // by User's natural order. The list passed in is changed in place before being handed
            // to the adapter.
            switch (mGroup.getGroupType()) {
                case PEER:
                    User myUser = DbManager.getInstance().getUser(MyUserManager.getInstance().getUserId());
                    if (myUser != null && !users.contains(myUser)) {
                        users.add(myUser);
                        Collections.sort(users);
                    }
                    break;
            }

            // Adapter changes are posted to the UI thread because views may only be changed there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mMembersAdapter != null) {
                        mMembersAdapter.updateMembers(users);
                    }
                }
            });
        }
    }

    @Override
    public void onUserClicked(User user) {
        Intent intent = new Intent(this, UserProfileActivity.class);
        intent.putExtra("userId", user.getId());

        // The user's own profile opens for a result with code 312. onActivityResult does not match
        // that code, so the reply has no effect. Other profiles open normally.
        if (MyUserManager.getInstance().isMyUserId(user.getId())) {
            startActivityForResult(intent, 312);
        } else {
            startActivity(intent);
        }
    }
}
