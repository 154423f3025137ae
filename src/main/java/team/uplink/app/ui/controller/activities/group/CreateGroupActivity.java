/*
 * Drives a two-page group creation screen: a basic-details fragment, then a member-picking
 * fragment, with the toolbar title following the current page. The pending group lives in the
 * CreateGroupManager singleton, which is reset on open, on back and after success. Submitting
 * registers a local broadcast receiver for the group-created event and then asks the manager to
 * create the group. A matching group either starts a profile image upload, whose completion
 * broadcast finishes the screen with a result, or opens the new group's chat. Receivers are
 * dropped in onPause and re-registered in onResume only while a creation is in flight.
 */
package team.uplink.app.ui.controller.activities.group;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.ArrayList;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.bcreceiver.FileUploadedReceiver;
import team.uplink.app.model.handler.FileUploadedHandler;
import team.uplink.app.model.handler.SnackBarMessageHandler;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.SoftKeyboardStateHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.CreateGroupManager;
import team.uplink.app.model.manager.MediaManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.mqtt.bcreceiver.group.GroupCreatedReceiver;
import team.uplink.app.mqtt.handler.group.GroupCreatedHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.controller.activities.chat.TagGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.UserGroupMessagingActivity;
import team.uplink.app.ui.controller.fragments.group.CreateGroupBasicFragment;
import team.uplink.app.ui.controller.fragments.group.CreateGroupMembersFragment;
import team.uplink.app.ui.controller.helper.Toaster;

public class CreateGroupActivity extends BaseEditGroupActivity implements FileUploadedHandler, GroupCreatedHandler,
        SnackBarMessageHandler {

    /**
     * Non-null only between bindFileUploadReceiver and unbindFileUploadReceiver, which nulls it so
     * that later unbinds do nothing.
     */
    private FileUploadedReceiver mFileUploadedReceiver;
    /**
     * Non-null only between bindGroupCreatedReceiver and unbindGroupCreatedReceiver, which nulls
     * it.
     */
    private GroupCreatedReceiver mGroupCreatedRcv;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group);
        // Clears whatever an earlier session left in the singleton before a preselected member is
        // added. On a restore the singleton still holds this session's title and members.
        if (savedInstanceState == null) {
            CreateGroupManager.getInstance().reset();
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                String userId = extras.getString("userId", null);
                if (userId != null) {
                    CreateGroupManager.getInstance().addMember(DbManager.getInstance().getUser(userId));
                }
            }
        }
        mProgressBar = findViewById(R.id.create_group_progress_bar);
        mProgressBarInterceptor = findViewById(R.id.create_group_progress_bar_interceptor);
        // Must run before initViewPager, because the adapter's getItem writes into mFragments by
        // index and set() on an empty list would throw.
        initFragments();
        initViewPager();
        initSwitchingButtons();
        initAppBar();
        // Registers this activity as the keyboard listener; its two callbacks at the end are
        // empty.
        new SoftKeyboardStateHelper(findViewById(R.id.create_group_viewpager))
                .addSoftKeyboardStateListener(this);
    }

    @Override
    protected void onResume() {
        // onPause always unregisters both receivers, so an in-flight creation needs them back.
        // Both are bound here even when no image was chosen.
        if (mCurrentlyCreating) {
            bindGroupCreatedReceiver();
            bindFileUploadReceiver();
        }
        super.onResume();
    }

    private void initViewPager() {
        mPager = findViewById(R.id.create_group_viewpager);
        mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.setCurrentItem(mCurrentPage);
        // Swiping is turned off; pages change only through onClick.
        mPager.setPagingEnabled(false);
        mPager.addOnPageChangeListener(new OnPageChangeListener());
    }

    private void initFragments() {
        // Index 0 and 1 must match the pager positions, since the query callbacks cast index 1 to
        // the members fragment.
        mFragments = new ArrayList<>();
        mFragments.add(CreateGroupBasicFragment.newInstance());
        mFragments.add(CreateGroupMembersFragment.newInstance());
    }

    @Override
    protected void onPause() {
        unbindGroupCreatedReceiver();
        unbindFileUploadReceiver();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.create_group, menu);
        // Any page other than 0 or 1 leaves the title that initAppBar set.
        switch (mCurrentPage) {
            case 0:
                getSupportActionBar().setTitle(R.string.create_group);
                break;
            case 1:
                getSupportActionBar().setTitle(R.string.add_members);
                break;
        }
        return true;
    }

    @Override
    protected void initAppBar() {
        Toolbar toolbar = findViewById(R.id.create_group_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.create_group);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        ((CreateGroupMembersFragment) mFragments.get(1)).onQueryTextSubmit(query);
        closeSoftKeyboard();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        ((CreateGroupMembersFragment) mFragments.get(1)).onQueryTextChange(newText);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow goes through onBackPressed, so it also resets the pending group.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Creates a fresh receiver on each call, for the action formed from the company prefix plus
     * "GROUP_CREATE_INTENT". Calls are paired with unbindGroupCreatedReceiver through
     * onPause/onResume and the handlers.
     */
    private void bindGroupCreatedReceiver() {
        mGroupCreatedRcv = new GroupCreatedReceiver();
        mGroupCreatedRcv.registerHandler(this);
        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance()
                .getPrefix() + "GROUP_CREATE_INTENT");
        // In an ordered broadcast manager a higher priority is served first; 1000 places this
        // receiver ahead of lower-priority ones for the same action.
        intentFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                .registerReceiver(mGroupCreatedRcv, intentFilter);
    }

    private void unbindGroupCreatedReceiver() {
        if (mGroupCreatedRcv != null) {
            mGroupCreatedRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                    .unregisterReceiver(mGroupCreatedRcv);
            mGroupCreatedRcv = null;
        }
    }

    /**
     * Same pattern as bindGroupCreatedReceiver, for the prefix plus "FILE_UPLOADED_INTENT".
     */
    private void bindFileUploadReceiver() {
        mFileUploadedReceiver = new FileUploadedReceiver();
        mFileUploadedReceiver.registerHandler(this);
        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance()
                .getPrefix() + "FILE_UPLOADED_INTENT");
        intentFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                .registerReceiver(mFileUploadedReceiver, intentFilter);
    }

    private void unbindFileUploadReceiver() {
        if (mFileUploadedReceiver != null) {
            mFileUploadedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                    .unregisterReceiver(mFileUploadedReceiver);
            mFileUploadedReceiver = null;
        }
    }

    /**
     * Last step when an image was set. The arguments are not checked, so any file-uploaded
     * broadcast received while bound ends the screen, returning RESULT_OK with
     * "group_profile_edited" set to true.
     */
    @Override
    public void handleFileUploaded(String topic, String senderId, String id) {
        mCurrentlyCreating = false;
        CreateGroupManager.getInstance().reset();
        Intent intent = new Intent();
        intent.putExtra("group_profile_edited", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * A group counts only if it is non-null, owned by the current user and titled exactly as the
     * pending title. Anything else is ignored and the receiver stays bound, for example a group
     * another user created at the same moment. The receiver is unbound first so that a second
     * matching broadcast cannot repeat the work.
     */
    @Override
    public void handleGroupCreated(final Group group) {
        if (group != null
                && MyUserManager.getInstance().isMyUserId(group.getOwnerId())
                && group.getTitle().equals(CreateGroupManager.getInstance().getGroupTitle())) {
            unbindGroupCreatedReceiver();
            if (mImgSet) {
                bindFileUploadReceiver();
                // The upload targets the new group's topic; the screen stays open until
                // handleFileUploaded runs.
                MediaManager.getInstance().uploadGroupProfileImg(group.getTopic(), mImgFilepath);
            } else {
                mCurrentlyCreating = false;
                // The reset happens before the UI work, so the group values are gone once the chat
                // opens.
                CreateGroupManager.getInstance().reset();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Without write storage permission, Dexter asks for it and the chat opens
                        // only on grant. With it, the chat opens at once. In both paths read
                        // storage is requested with code 42 if missing, and the chat starts
                        // without waiting for that answer.
                        if (ContextCompat.checkSelfPermission(MyApplication.Companion.getContext(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            Dexter.withContext(MyApplication.Companion.getContext())
                                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    .withListener(new PermissionListener() {
                                        @Override
                                        public void onPermissionGranted(PermissionGrantedResponse response) {
                                            if (ContextCompat.checkSelfPermission(CreateGroupActivity.this,
                                                    Manifest.permission.READ_EXTERNAL_STORAGE)
                                                    != PackageManager.PERMISSION_GRANTED) {
                                                ActivityCompat.requestPermissions(CreateGroupActivity.this,
                                                        new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                                                        42);
                                            }
                                            Intent intent = new Intent(MyApplication.Companion.getContext(),
                                                    UserGroupMessagingActivity.class);
                                            intent.putExtra("topic", group.getTopic());
                                            startActivity(intent);
                                        }

                                        @Override
                                        public void onPermissionDenied(PermissionDeniedResponse response) {
                                            // On denial only a toast is shown and no chat is
                                            // opened.
                                            Toaster.showToastShort(findViewById(android.R.id.content),
                                                    R.string.storage_permission_denied);
                                        }

                                        @Override
                                        public void onPermissionRationaleShouldBeShown(PermissionRequest request, PermissionToken token) {
                                            // Continues straight to the system prompt without
                                            // showing a custom rationale.
                                            token.continuePermissionRequest();
                                        }
                                    }).check();
                        } else {
                            if (ContextCompat.checkSelfPermission(CreateGroupActivity.this,
                                    Manifest.permission.READ_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(CreateGroupActivity.this,
                                        new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                                        42);
                            }
                            Intent intent = new Intent(MyApplication.Companion.getContext(),
                                    UserGroupMessagingActivity.class);
                            intent.putExtra("topic", group.getTopic());
                            startActivity(intent);
                        }
                        // Runs right after the request is dispatched or the chat is started, not
                        // after a Dexter callback.
                        finish();
                    }
                });
            }
        }
    }

    /**
     * Picks the chat screen from the stored group's type. If the group is not in the database, or
     * its type is neither USER nor TAG, nothing happens.
     */
    private void goToGroupActivity(String groupId) {
        Group group = DbManager.getInstance().getGroup(groupId);
        if (group != null) {
            switch (group.getGroupType()) {
                case USER:
                    Intent i = new Intent(MyApplication.Companion.getContext(), UserGroupMessagingActivity.class);
                    i.putExtra("topic", group.getTopic());
                    startActivity(i);
                    break;
                case TAG:
                    Intent intent = new Intent(MyApplication.Companion.getContext(), TagGroupMessagingActivity.class);
                    intent.putExtra("topic", group.getTopic());
                    startActivity(intent);
                    break;
            }
        }
    }

    @Override
    public void handleErrorMessage(final StatusCode error, final MessageType type) {
        // Errors for other message types are ignored. The pending title and members stay in the
        // manager, so the user can submit again.
        if (type == MessageType.CREATE_GROUP) {
            mCurrentlyCreating = false;
            // Stops listening so that a late group-created broadcast is not taken as a success
            // after the error.
            unbindGroupCreatedReceiver();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), error, type);
                    mProgressBar.setVisibility(View.GONE);
                    mProgressBarInterceptor.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        // The clicked view's tag must be an Integer. Tag 0 means back and tag 1 means forward or
        // submit; a null or non-Integer tag makes the cast throw.
        switch ((int) view.getTag()) {
            case 0:
                if (mCurrentPage > 0) {
                    mPager.setCurrentItem(0, true);
                }
                break;
            case 1:
                // On page 0, tag 1 advances only when mPager.isPagingEnabled() is true, the flag
                // initViewPager sets to false. On page 1 it submits.
                if (mCurrentPage == 0) {
                    if (mPager.isPagingEnabled()) {
                        mPager.setCurrentItem(1, true);
                    }
                } else {
                    updateGroup();
                }
                break;
        }
    }

    private void updateGroup() {
        // With no members selected the click does nothing and gives no feedback.
        if (CreateGroupManager.getInstance().getMembers().size() > 0) {
            // The flag and receiver are set up before createNewGroup, so a quick reply cannot
            // arrive before the receiver exists, and onResume knows to rebind.
            mCurrentlyCreating = true;
            showProgressBar();
            bindGroupCreatedReceiver();
            CreateGroupManager.getInstance().createNewGroup();
        }
    }

    @Override
    public void onBackPressed() {
        // Ends without setResult, so the caller gets the default cancelled result.
        CreateGroupManager.getInstance().reset();
        finish();
    }

    /**
     * FragmentPagerAdapter calls getItem only when its fragment manager holds no fragment for a
     * position.
     */
    public class PagerAdapter extends FragmentPagerAdapter {
        public PagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // Each call builds a new instance and stores it in mFragments, so the list
                    // points at the fragment the pager actually shows rather than the one
                    // initFragments made.
                    CreateGroupBasicFragment basicFragment = CreateGroupBasicFragment.newInstance();
                    mFragments.set(position, basicFragment);
                    break;
                case 1:
                    CreateGroupMembersFragment membersFragment = CreateGroupMembersFragment.newInstance();
                    mFragments.set(position, membersFragment);
                    break;
            }
            return mFragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions outside 0 and 1 have no title.
            switch (position) {
                case 0:
                    return "1";
                case 1:
                    return "2";
                default:
                    return null;
            }
        }
    }

    /**
     * Left empty, so the add-image callback has no effect on this screen.
     */
    @Override
    public void showAddImageDialog() {
    }

    /**
     * Keyboard changes do not affect this screen; both callbacks are empty.
     */
    @Override
    public void onSoftKeyboardOpened(int keyboardHeight) {
    }

    @Override
    public void onSoftKeyboardClosed() {
    }
}
