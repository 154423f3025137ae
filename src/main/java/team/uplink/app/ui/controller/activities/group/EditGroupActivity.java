/*
 * Edits an existing user-created group in a two-page pager, with basic details on the first page
 * and members on the second. The group is loaded from the local database by topic and placed in
 * the shared CreateGroupManager, where the fragments edit it. When the user confirms on the
 * members page, updateGroup compares the edited group with the starting one and then sends an
 * update, uploads a new profile image, or finishes with no change. Replies arrive as local
 * broadcasts whose receivers exist only between onResume and onPause. The mCurrentlyCreating flag
 * ties those callbacks to a pending request, and the activity ends with RESULT_OK when the request
 * succeeds.
 */
package team.uplink.app.ui.controller.activities.group;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.bcreceiver.FileUploadErrorReceiver;
import team.uplink.app.model.bcreceiver.FileUploadedReceiver;
import team.uplink.app.model.handler.FileUploadErrorHandler;
import team.uplink.app.model.handler.FileUploadedHandler;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.SoftKeyboardStateHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.CreateGroupManager;
import team.uplink.app.model.manager.MediaManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.GroupsManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.User;
import team.uplink.app.mqtt.bcreceiver.group.GroupUpdatedReceiver;
import team.uplink.app.mqtt.handler.group.GroupUpdatedHandler;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.controller.fragments.group.CreateGroupBasicFragment;
import team.uplink.app.ui.controller.fragments.group.EditGroupMembersFragment;
import team.uplink.app.ui.controller.helper.Toaster;

public class EditGroupActivity extends BaseEditGroupActivity implements
        GroupUpdatedHandler,
        FileUploadedHandler,
        FileUploadErrorHandler {

    /**
     * Group as read at startup, kept as the baseline that updateGroup compares against the
     * editable group held by CreateGroupManager.
     */
    private Group mStartingGroup;
    private List<User> mCurrentMembers;

    /**
     * Each receiver is non-null only while the activity is resumed, so each unbind call does
     * nothing when there is nothing to remove.
     */
    private GroupUpdatedReceiver mGroupUpdatedReceiver;
    private FileUploadedReceiver mFileUploadedReceiver;
    private FileUploadErrorReceiver mFileUploadErrorReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On first launch the topic comes from the intent extras; after recreation it comes from
        // the saved state under the same "topic" key.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null)
                mTopic = extras.getString("topic", null);
        } else {
            mTopic = savedInstanceState.getString("topic");
        }

        // Without a topic there is nothing to edit, so the activity closes before any layout is
        // set, and the return skips the rest of setup.
        if (mTopic == null) {
            finish();
            return;
        }

        mStartingGroup = DbManager.getInstance().getGroup(mTopic);
        // Only groups of type USER can be edited here; a missing group or any other type closes
        // the activity.
        if (mStartingGroup == null || mStartingGroup.getGroupType() != GroupType.USER) {
            finish();
            return;
        }

        // Clears leftover state in the shared singleton before loading this group, because the
        // fragments read from and write to that shared state.
        CreateGroupManager.getInstance().reset();
        CreateGroupManager.getInstance().setGroup(DbManager.getInstance().getGroup(mTopic));
        setContentView(R.layout.activity_create_group);

        mProgressBar = findViewById(R.id.create_group_progress_bar);
        mProgressBarInterceptor = findViewById(R.id.create_group_progress_bar_interceptor);

        // The fragment list must be built before initViewPager, because the adapter stores into it
        // and returns from it by index.
        initFragments();
        initViewPager();
        initSwitchingButtons();
        initAppBar();

        new SoftKeyboardStateHelper(findViewById(R.id.create_group_viewpager))
                .addSoftKeyboardStateListener(this);
    }

    @Override
    protected void onResume() {
        // Receivers are registered before the resumed update below runs, so replies to that
        // request can reach this activity.
        bindGroupUpdatedReceiver();
        bindFileUploadReceiver();
        bindFileUploadErrorReceiver();

        // Resume an update that was in progress when the activity was paused
        if (mCurrentlyCreating) {
            updateGroup();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // While paused no receiver is registered, so any reply broadcast during that time is not
        // delivered here; onResume calls updateGroup again if a request was pending.
        unbindGroupUpdatedReceiver();
        unbindFileUploadReceiver();
        unbindFileUploadErrorReceiver();

        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("topic", mTopic);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.create_group, menu);

        // Page 0 shows change_group and page 1 shows change_members; any other page keeps the
        // title set in initAppBar.
        switch (mCurrentPage) {
            case 0:
                getSupportActionBar().setTitle(R.string.change_group);
                break;
            case 1:
                getSupportActionBar().setTitle(R.string.change_members);
                break;
        }

        return true;
    }

    private void initViewPager() {
        mPager = findViewById(R.id.create_group_viewpager);
        mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.setCurrentItem(mCurrentPage);
        // Swiping is turned off, so page changes happen only through the buttons handled in
        // onClick.
        mPager.setPagingEnabled(false);
        mPager.addOnPageChangeListener(new OnPageChangeListener());
    }

    private void initFragments() {
        mFragments = new ArrayList<>();
        mFragments.add(CreateGroupBasicFragment.newInstance());
        mFragments.add(EditGroupMembersFragment.newInstance());
    }

    @Override
    protected void initAppBar() {
        setSupportActionBar((Toolbar) findViewById(R.id.create_group_toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.edit_group);
    }

    /**
     * A fresh receiver is created on each resume. Its action name is built from the company
     * prefix, and the high priority puts it ahead of lower-priority receivers in the ordered local
     * broadcast manager.
     */
    private void bindGroupUpdatedReceiver() {
        mGroupUpdatedReceiver = new GroupUpdatedReceiver();
        mGroupUpdatedReceiver.registerHandler(this);

        IntentFilter intentFilter = new IntentFilter(
                MyCompanyManager.getInstance().getPrefix() + "GROUP_UPDATE_INTENT");
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);

        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                .registerReceiver(mGroupUpdatedReceiver, intentFilter);
    }

    private void unbindGroupUpdatedReceiver() {
        if (mGroupUpdatedReceiver != null) {
            mGroupUpdatedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                    .unregisterReceiver(mGroupUpdatedReceiver);
            mGroupUpdatedReceiver = null;
        }
    }

    private void bindFileUploadReceiver() {
        mFileUploadedReceiver = new FileUploadedReceiver();
        mFileUploadedReceiver.registerHandler(this);

        IntentFilter intentFilter = new IntentFilter(
                MyCompanyManager.getInstance().getPrefix() + "FILE_UPLOADED_INTENT");
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);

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

    private void bindFileUploadErrorReceiver() {
        mFileUploadErrorReceiver = new FileUploadErrorReceiver();
        mFileUploadErrorReceiver.registerHandler(this);

        IntentFilter intentFilter = new IntentFilter(
                MyCompanyManager.getInstance().getPrefix() + "FILE_UPLOAD_ERROR_INTENT");
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);

        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                .registerReceiver(mFileUploadErrorReceiver, intentFilter);
    }

    private void unbindFileUploadErrorReceiver() {
        if (mFileUploadErrorReceiver != null) {
            mFileUploadErrorReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                    .unregisterReceiver(mFileUploadErrorReceiver);
            mFileUploadErrorReceiver = null;
        }
    }

    @Override
    public void onClick(View view) {
        // Each clicked view must carry an Integer tag: 0 goes back to the first page, and 1 goes
        // forward or, on the last page, submits.
        int tag = (Integer) view.getTag();

        switch (tag) {
            case 0:
                if (mCurrentPage > 0) mPager.setCurrentItem(0, true);
                break;
            case 1:
                // From page 0 the pager moves forward only if it reports paging enabled. On page 1
                // the same button submits the edit.
                if (mCurrentPage == 0) {
                    if (mPager.isPagingEnabled()) mPager.setCurrentItem(1, true);
                } else {
                    updateGroup();
                }
                break;
        }
    }

    private void updateGroup() {
        Group editableGroup = CreateGroupManager.getInstance().getGroup(),
                group = mStartingGroup;

        // If the editable group now has a different topic from the starting group, nothing
        // happens: no flag is set and no progress bar is shown.
        if (!group.getTopic().equals(editableGroup.getTopic())) return;

        // A change to the title or membership sends a group update, but only when at least one
        // member remains. With zero members the click does nothing. The topic is recorded in
        // CreateGroupManager after the update is sent.
        if (groupChanged(group, editableGroup)) {
            if (CreateGroupManager.getInstance().getMembers().size() > 0) {
                mCurrentlyCreating = true;
                showProgressBar();
                GroupsManager.updateGroup(null,
                        CreateGroupManager.getInstance().getGroup());
                CreateGroupManager.getInstance().setUpdateTopic(mTopic);
            }
        } else if (mImgSet) {
            mCurrentlyCreating = true;
            showProgressBar();
            MediaManager.getInstance().uploadGroupProfileImg(editableGroup.getTopic(), mImgFilepath);
        } else {
            // Nothing changed, so the shared state is cleared and the activity closes without
            // setting a result.
            mCurrentlyCreating = false;
            CreateGroupManager.getInstance().reset();
            finish();
        }
    }

    /**
     * Compares the titles, then the member counts, then the member ids position by position after
     * sorting both lists in place. For example, equal titles with 3 and 2 members return true at
     * the count check, before any sorting. The sort order comes from User's comparison.
     */
    private boolean groupChanged(Group group1, Group group2) {
        if (!group1.getTitle().equals(group2.getTitle())) {
            return true;
        }

        if (group1.getMembers().size() != group2.getMembers().size()) {
            return true;
        }

        Collections.sort(group1.getMembers());
        Collections.sort(group2.getMembers());

        for (int i = 0; i < group1.getMembers().size(); i++) {
            if (!group1.getMembers().get(i).getId()
                .equals(group2.getMembers().get(i).getId())) return true;
        }

        return false;
    }

    @Override
    public void handleErrorMessage(final StatusCode error, final MessageType type) {
        // Only CREATE_GROUP and IMAGE errors are handled; errors of other types are ignored. UI
        // work is posted to the main thread.
        if (type == MessageType.CREATE_GROUP || type == MessageType.IMAGE) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideProgressBar();
                    ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), error,
                            type);
                    mCurrentlyCreating = false;
                }
            });
        }
    }

    @Override
    public void handleFileUploaded(String topic, String senderId, String id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Ignores uploads that do not belong to a pending image upload for this group's
                // topic.
                if (!mCurrentlyCreating || !mImgSet || !mTopic.equals(topic)) return;
                mCurrentlyCreating = false;
                CreateGroupManager.getInstance().reset();
                Intent intent = new Intent();
                intent.putExtra("group_profile_edited", true);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void handleFileUploadError(String topic, String senderId) {
        // Unlike the success handler, this does not check the topic or the pending flag, so any
        // upload error hides the progress bar and clears the flag.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressBar();
                Toaster.showToastShort(findViewById(android.R.id.content),
                        R.string.file_upload_error);
                mCurrentlyCreating = false;
            }
        });
    }

    @Override
    public void handleGroupUpdated(Group group) {
        // All four checks must pass for the update to count as this activity's request: one is
        // pending, the topic matches, the current user owns the group, and the title equals the
        // edited title.
        if (mCurrentlyCreating && mTopic.equals(group.getTopic()) &&
            MyUserManager.getInstance().isMyUserId(group.getOwnerId()) &&
            group.getTitle().equals(CreateGroupManager.getInstance().getGroupTitle())) {
            // When an image was also chosen, the upload is chained after the update.
            // handleFileUploaded finishes the activity once the upload completes.
            if (mImgSet) {
                MediaManager.getInstance().uploadGroupProfileImg(group.getTopic(), mImgFilepath);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCurrentlyCreating = false;
                        CreateGroupManager.getInstance().reset();
                        Intent intent = new Intent();
                        intent.putExtra("group_profile_edited", true);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            }
        }
    }

    /**
     * getItem creates a new fragment and stores it at the same index in mFragments, so the list
     * holds the instance the pager actually uses. FragmentPagerAdapter calls getItem only when the
     * fragment is not already in the fragment manager.
     */
    public class PagerAdapter extends FragmentPagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            switch (i) {
                case 0:
                    CreateGroupBasicFragment basic = CreateGroupBasicFragment.newInstance();
                    mFragments.set(i, basic);
                    break;
                case 1:
                    EditGroupMembersFragment members = EditGroupMembersFragment.newInstance();
                    mFragments.set(i, members);
                    break;
            }

            return mFragments.get(i);
        }

        @Override
        public int getCount() {
            // Fixed at two pages, matching the two entries that initFragments creates.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The page titles are the step numbers; any position other than 0 or 1 has no title.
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
}
