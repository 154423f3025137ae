/*
 * Runs the chat screen for a tag group. The topic comes from the launch intent or saved state and
 * the group is loaded from the local database; if either is missing, the screen finishes. Each
 * resume registers broadcast receivers, requests the tag's members, fills or tops up the message
 * list from the database and clears the topic's notification, and each pause undoes the receivers
 * and the scroll listener. Older history is paged in while scrolling, first from the database and
 * then, when that runs dry, from the server, whose chat-allocator broadcast triggers another
 * database read. Click handling dispatches on integer view tags set in onCreate and
 * onCreateOptionsMenu.
 */
package team.uplink.app.ui.controller.activities.chat;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.yalantis.contextmenu.lib.ContextMenuDialogFragment;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.GroupsHelper;
import team.uplink.app.model.helper.SoftKeyboardStateHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.ChatMessageManager;
import team.uplink.app.model.manager.messages.UserMessagesManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.chat.ChatAllocatorReceiver;
import team.uplink.app.mqtt.bcreceiver.user.UserUpdatedReceiver;
import team.uplink.app.mqtt.bcreceiver.user.UsersReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.chat.ChatAllocatorHandler;
import team.uplink.app.mqtt.handler.user.UserUpdatedHandler;
import team.uplink.app.mqtt.handler.user.UsersHandler;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.activities.group.GroupProfileActivity;
import team.uplink.app.ui.controller.activities.misc.SearchMessagesActivity;
import team.uplink.app.ui.controller.activities.user.UserProfileActivity;
import team.uplink.app.ui.controller.adapters.chat.MessengerGroupAdapter;
import team.uplink.app.ui.controller.adapters.chat.MessengerTagGroupAdapter;
import team.uplink.app.ui.controller.adapters.user.DrawerMembersAdapter;
import team.uplink.app.ui.controller.helper.ScrollingLinearLayoutManager;

/**
 * Adds tag-group behaviour on top of BaseMessagingActivity, whose shared fields (adapter, layout
 * manager, indicator, loading flags) are driven here. It also serves as the handler for its own
 * users, user-updated, chat-allocator and error receivers.
 */
public class TagGroupMessagingActivity extends BaseMessagingActivity implements View.OnClickListener, SoftKeyboardStateHelper.SoftKeyboardStateListener, UserUpdatedHandler, TextView.OnEditorActionListener, TextWatcher, ChatAllocatorHandler, UsersHandler, ErrorMessageHandler {

    /**
     * Created on the first resume and reused afterwards; it is attached in onResume and detached
     * in onPause, so it only reacts while the screen is in the foreground.
     */
    private MyOnScrollListener mOnScrollListener;

    /**
     * Looked up from DbManager by topic in onCreate; onCreate finishes the activity when it is
     * null, so the other methods read it without null checks.
     */
    private Group mGroup;

    private boolean mMessageSending;

    private boolean mLiveMessagesReached;

    /**
     * Non-null exactly while registered, so the bind and unbind methods can use null as the "not
     * registered" test.
     */
    private ChatAllocatorReceiver mChatAllocatorReceiver;

    private UsersReceiver mUsersReceiver;

    private UserUpdatedReceiver mUserUpdatedReceiver;

    private ErrorMessageReceiver mErrorRcv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messenger);

        // The screen finishes when write-storage permission has not been granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            finish();
        }

        mGroupType = GroupType.TAG;
        mRecyclerView = findViewById(R.id.messenger_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        // The true flag requests a reversed vertical layout; the scroll logic below treats
        // position 0 as the newest message.
        mLayoutManager = new ScrollingLinearLayoutManager(this, ScrollingLinearLayoutManager.VERTICAL, true);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mTopic = null;
        // A fresh launch reads the topic from the intent extras, while a recreated activity reads
        // the value stored by onSaveInstanceState under the same "topic" key.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mTopic = extras.getString("topic", null);
            }
        } else {
            mTopic = savedInstanceState.getString("topic");
        }

        if (mTopic != null) {
            mGroup = DbManager.getInstance().getGroup(mTopic);

            if (mGroup != null) {
                mNewMessageIndicator = findViewById(R.id.messenger_new_message_indicator_rl);
                mNewMessageIndicator.setOnClickListener(this);
                // Tag 11 routes clicks on the indicator to the hide branch of onClick.
                mNewMessageIndicator.setTag(11);

                Point size = new Point();
                getWindowManager().getDefaultDisplay().getSize(size);
                // Parks the indicator off-screen to the right, at one and a half screen widths (a
                // 1080-pixel-wide display gives x = 1620), until showNewMessageIndicator brings it
                // in.
                mNewMessageIndicator.setX(size.x * 1.5f);

                mNewMessageIndicatorVisible = false;

                initToolbar(GroupsHelper.getGroupTitle(mGroup));

                mInputEt = findViewById(R.id.message_prompt_et);
                mInputEt.setOnEditorActionListener(this);
                mInputEt.addTextChangedListener(this);
                // Tapping the text field while the emoji popup is open closes the popup and
                // restores the emoji button colours, so the system keyboard and the popup are not
                // shown together.
                mInputEt.setOnClickListener(v -> {
                    if (mEmojiPopup != null) {
                        if (mEmojiPopup.isShowing()) {
                            changeEmojiKeyboard(R.color.primary, R.color.grey_light);
                            mEmojiPopup.dismiss();
                        }
                    }
                });

                initQuotedView();

                mInputEnter = findViewById(R.id.message_prompt_enter);
                mInputEnter.setOnClickListener(this);
                // Tag 10 makes onClick send the field's text as a message.
                mInputEnter.setTag(10);
                mInputEnter.setBackgroundTintList(ContextCompat.getColorStateList(MyApplication.Companion.getContext(), R.color.primary));

                mEmojiBtn = findViewById(R.id.messenger_emoji_btn);
                mEmojiBtnCardView = findViewById(R.id.messenger_emoji_btn_cv);
                mEmojiBtnIv = mEmojiBtn.findViewById(R.id.messenger_emoji_btn_iv);

                mSectionTv = findViewById(R.id.section_tv);

                SoftKeyboardStateHelper softKeyboardStateHelper = new SoftKeyboardStateHelper(findViewById(R.id.activity_messenger_root));
                softKeyboardStateHelper.addSoftKeyboardStateListener(this);

                mLoadingMessages = false;

                initEmojiView();

                initDrawers();

                initMenuFragment();

                initMessageBadge();

                initVoiceRecordView();

                // Tells the next onResume to build the adapter from scratch rather than merge
                // newer messages into an existing one.
                mOnCreateCalled = true;
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void initToolbar(String title) {
        mDrawerLayout = findViewById(R.id.drawer_layout);

        Toolbar toolbar = findViewById(R.id.messenger_toolbar);
        setSupportActionBar(toolbar);

        // A null title leaves the action bar title unchanged, but the custom toolbar title view
        // below is still set to it.
        if (title != null)
            getSupportActionBar().setTitle(title);

        if (mGroup != null) {
            // Peer groups show no toolbar image; every other group type loads the group picture.
            switch (mGroup.getGroupType()) {
                case PEER: {
                    toolbar.findViewById(R.id.messenger_toolbar_image).setVisibility(View.GONE);
                    break;
                }
                default: {
                    toolbar.findViewById(R.id.messenger_toolbar_image).setVisibility(View.VISIBLE);
                    GlideApp.with(MyApplication.Companion.getContext()).load(MediaUtils.getGroupProfileGlideUrl(mGroup.getTopic()))
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .dontAnimate()
                            .error(R.drawable.group_image_placeholder)
                            .placeholder(R.drawable.group_image_placeholder)
                            .signature(new ObjectKey(mGroup.getTopic() + mGroup.getImageTimestamp()))
                            .into((ImageView) toolbar.findViewById(R.id.messenger_toolbar_image));
                    break;
                }
            }
        }

        ((TextView) toolbar.findViewById(R.id.messenger_toolbar_title)).setText(title);
        // Tapping the toolbar header opens the group profile for this topic.
        toolbar.findViewById(R.id.messenger_toolbar_layout).setOnClickListener(v -> {
            Intent intent = new Intent(this, GroupProfileActivity.class);
            intent.putExtra("topic", mGroup.getTopic());
            startActivity(intent);
        });
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mLinearInterpolator = new LinearInterpolator();

        mFadeInAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        mFadeInAnim.setInterpolator(mLinearInterpolator);

        mFadeOutAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        mFadeOutAnim.setInterpolator(mLinearInterpolator);

        toolbar.inflateMenu(R.menu.messenger);
    }

    @Override
    protected void sendTyping() {
        // Typing notifications go to this group's topic; this is called through onTypingChanged
        // when the input field switches between empty and non-empty.
        ChatMessageManager.sendTyping(null, mTopic);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // Stores the topic so a recreated activity can reload the same group in onCreate.
        savedInstanceState.putString("topic", mTopic);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mTopic = savedInstanceState.getString("topic");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Receivers are registered before the member request below so that the users reply is not
        // missed.
        bindBroadcastReceiver();

        if (mTopic != null) {
            if (mOnScrollListener == null) {
                mOnScrollListener = new MyOnScrollListener();
            }
            mRecyclerView.addOnScrollListener(mOnScrollListener);

            // The tag id is sent as the member query; the answer arrives through handleUsers and
            // fills the right drawer.
            if (mGroup.getTag() != null) {
                UserMessagesManager.getUsers(null, mGroup.getTag().getId());
            }

            int unreadCount = NotificationsManager.getInstance().getGroupNotificationCount(mTopic);
            if (mOnCreateCalled) {
                // First resume after onCreate: the adapter is built from the newest database
                // messages for the topic.
                List<CommMessage> msgs = DbChatsManager.getMessagesFromTopic(mTopic, 0, true);

                mAdapter = new MessengerTagGroupAdapter(msgs, this, new MediaClickListener(),
                        this, new OnForwardClickListener(), new OnQuoteClickListener(), this, new OnReactionsClickListener(), unreadCount - 1);
                mRecyclerView.setAdapter(mAdapter);

                // Fewer than 50 cached messages triggers a server request for older history.
                if (msgs.size() < 50) {
                    getOlderMessages();
                }
                checkSection(mLastVisibleItem);
            } else {
                // A later resume keeps the existing adapter and merges only messages that arrived
                // while the screen was paused.
                List<CommMessage> msgs = DbChatsManager.getMessagesFromTopic(mTopic, 0, true);
                long timestamp = mAdapter.getNewestTimestamp();
                List<CommMessage> topItems = new ArrayList<>();
                // The database list runs newest first, so collection stops at the first message
                // not newer than the adapter's newest. For example, with an adapter newest of 1000
                // and database timestamps 1300, 1200, 1000, 900, topItems becomes 1300 and 1200.
                if (msgs.size() > 0 && msgs.get(0).getTimestamp() != timestamp) {
                    for (CommMessage msg : msgs) {
                        if (msg.getTimestamp() > timestamp) {
                            topItems.add(msg);
                        } else {
                            break;
                        }
                    }
                }
                if (topItems.size() > 0) {
                    mAdapter.addNewerMessages(topItems);

                    // Posting defers the check until the adapter change has been laid out. A
                    // reader already at the newest position is scrolled to it; otherwise the new
                    // count grows by the merged amount and the badge and indicator are shown.
                    new Handler().post(() -> {
                        if (mLayoutManager.findFirstVisibleItemPosition() < 1) {
                            scrollToFirstPosition();
                        } else {
                            // While this flag is set, the scroll listener skips the indicator
                            // toggling and clears the badge once position 0 is reached.
                            mScrollingToFirst = true;
                            mNewMsgCount += topItems.size();
                            setMsgBadge();
                            showNewMessageIndicator();
                        }
                    });
                } else {
                    ((MessengerGroupAdapter) mAdapter).setUnreadCount(-1);
                }
                ((MessengerGroupAdapter) mAdapter).updateAllDownloadProgresses();
            }
            mOnCreateCalled = false;
            // Pending media from a share or send intent is sent only once the message list exists,
            // which is why this runs after the adapter setup.
            if (mIsSendMediaIntentReceived && mMediaRequestData != null) {
                sendMedia();
            } else if (mIsMediaIntentReceived && mMediaRequestData != null) {
                sendMediaFromIntent();
            }

            NotificationManagerCompat notificationManager =
                    NotificationManagerCompat.from(MyApplication.Companion.getContext());

            // Notifications for a topic use the topic's hash code as their id, so this removes
            // this group's notification and the stored count is reset to zero.
            notificationManager.cancel(mTopic.hashCode());
            NotificationsManager.getInstance().setGroupNotification(mTopic, 0);
        }
    }

    @Override
    protected void bindBroadcastReceiver() {
        super.bindBroadcastReceiver();
        bindUsersReceiver();
        bindChatAllocatorReceiver();
        bindUserUpdatedReceiver();
        bindErrorMessageReceiver();
    }

    @Override
    protected void onPause() {
        // Receivers are dropped before super.onPause so no handler fires after this screen stops
        // being visible.
        unbindBroadcastReceiver();

        mRecyclerView.removeOnScrollListener(mOnScrollListener);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(MyApplication.Companion.getContext());
        notificationManager.cancel(mTopic.hashCode());
        NotificationsManager.getInstance().setGroupNotification(mTopic, 0);
        ((MessengerGroupAdapter) mAdapter).setUnreadCount(-1);

        super.onPause();
    }

    @Override
    protected void unbindBroadcastReceiver() {
        super.unbindBroadcastReceiver();
        unbindChatAllocatorReceiver();
        unbindUsersReceiver();
        unbindUserUpdatedReceiver();
        unbindErrorMessageReceiver();
    }

    @Override
    public void onBackPressed() {
        // Back closes the overlays one at a time, first the member drawer, then the context menu
        // and then the emoji popup, and only leaves the screen when none of them is open.
        if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
        } else if (mMenuDialogFragment != null && mMenuDialogFragment.isAdded()) {
            mMenuDialogFragment.dismiss();
        } else if (mEmojiPopup.isShowing()) {
            mEmojiPopup.dismiss();
        } else {
            // When this is the only activity in the task, MainActivity is opened on its groups
            // page first, so back does not exit the app.
            if (this.isTaskRoot()) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("pager_position", MainActivity.MAIN_GROUPS_FRAGMENT_INDEX);
                startActivity(intent);
            }
            this.finish();
        }
    }

    private class MyOnScrollListener extends RecyclerView.OnScrollListener {

        /**
         * Set for the length of one onScrolled pass; a callback arriving while a pass is still
         * running on the same thread is ignored.
         */
        private boolean mMutex;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (!mMutex) {
                mMutex = true;
                // Glide image loading is paused while the list moves and resumed on a
                // zero-movement callback or when scrolling goes idle.
                if (Math.abs(dy) > 0) {
                    GlideApp.with(MyApplication.Companion.getContext()).pauseRequests();
                } else {
                    GlideApp.with(MyApplication.Companion.getContext()).resumeRequests();
                }
                mVisibleItemCount = mRecyclerView.getChildCount();
                mTotalItemCount = mLayoutManager.getItemCount();
                mFirstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();

                if (!mScrollingToFirst) {
                    // Away from the newest position, the new-message indicator is shown; back at
                    // position 0, it is hidden.
                    if (!mNewMessageIndicatorVisible && mFirstVisibleItem > 0) {
                        showNewMessageIndicator();
                    } else if (mNewMessageIndicatorVisible && mFirstVisibleItem == 0) {
                        hideNewMessageIndicator();
                    }
                } else {
                    if (mFirstVisibleItem == 0) {
                        mScrollingToFirst = false;

                        mNewMsgCount = 0;
                        setMsgBadge();
                    }
                }

                // A load counts as finished once the item count grows past the total recorded
                // after the previous load.
                if (mLoadingMessages && (mTotalItemCount > mMessagesPreviousTotal)) {
                    mLoadingMessages = false;
                    mMessagesPreviousTotal = mTotalItemCount;
                }

                // Loading starts when at most 10 items lie beyond the visible ones toward the
                // oldest end. For example, with 60 items, 12 visible and a first visible position
                // of 38, 60 - 12 = 48 and 38 + 10 = 48, so a load begins.
                if (!mLoadingMessages && (mTotalItemCount - mVisibleItemCount) <= (mFirstVisibleItem + 10) && !mEndReached) {
                    mLoadingMessages = true;

                    // The database is read from an offset equal to the adapter's current size; an
                    // empty result falls back to a server request, whose reply reads the database
                    // again from the same offset.
                    List<CommMessage> olderMsgs = DbChatsManager.getMessagesFromTopic(mTopic, mAdapter.getItemCount(), false);
                    if (olderMsgs != null && olderMsgs.size() > 0) {
                        mAdapter.addOlderMessages(olderMsgs);
                    } else {
                        Log.d("get messages", "get messages");
                        getOlderMessages();
                    }
                }

                // The section label follows the last visible position, which is the oldest message
                // on screen in this layout.
                checkSection(mLayoutManager.findLastVisibleItemPosition());

                mMutex = false;
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                GlideApp.with(MyApplication.Companion.getContext()).resumeRequests();
            }
        }
    }

    private void initDrawers() {
        mDrawerLayout = findViewById(R.id.drawer_layout);

        mRightDrawer = findViewById(R.id.messenger_nav_view_right);
        mDrawerRv = mRightDrawer.findViewById(R.id.messenger_members_rv);
        mDrawerRv.setHasFixedSize(true);
        mMembersLayoutManager = new LinearLayoutManager(this);
        mDrawerRv.setLayoutManager(mMembersLayoutManager);
        mDrawerRv.setItemAnimator(null);
        // Each member row carries its user id as the view tag; tapping a row opens that user's
        // profile.
        mDrawerMembersAdapter = new DrawerMembersAdapter(new ArrayList<User>(), mTopic, v -> {
            String userId = (String) v.getTag();
            Intent intent = new Intent(this, UserProfileActivity.class);
            intent.putExtra("userId", userId);
            startActivity(intent);
        });
        mDrawerRv.setAdapter(mDrawerMembersAdapter);

        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                // Only the right drawer changes state. Opening it rebuilds the options menu to
                // swap icons and hides the soft keyboard.
                if (drawerView == mRightDrawer) {
                    mRightDrawerState = DrawerState.VISIBLE;
                    invalidateOptionsMenu();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);
                }
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                if (drawerView == mRightDrawer) {
                    mRightDrawerState = DrawerState.INVISIBLE;
                    invalidateOptionsMenu();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.messenger, menu);

        MenuItem search = menu.findItem(R.id.messenger_menu_item_search);
        // These tags (18 search, 16 close, 13 members, 12 attachment) are the keys onClick
        // switches on.
        search.getActionView().setTag(18);
        search.getActionView().setOnClickListener(this);

        MenuItem close = menu.findItem(R.id.messenger_menu_item_close);
        close.getActionView().setTag(16);
        close.getActionView().setOnClickListener(this);

        MenuItem members = menu.findItem(R.id.messenger_menu_item_members);
        members.getActionView().setTag(13);
        members.getActionView().setOnClickListener(this);

        MenuItem attachment = menu.findItem(R.id.messenger_menu_item_attachment);
        attachment.getActionView().setTag(12);
        attachment.getActionView().setOnClickListener(this);

        // Before the drawer has ever opened or closed, the state is INIT and the menu keeps the
        // visibility from its resource. Afterwards, an open drawer shows only close and a closed
        // drawer shows members and attachment, with fades between them.
        if (mRightDrawerState != DrawerState.INIT) {
            boolean isVisible = mRightDrawerState == DrawerState.VISIBLE;
            close.setVisible(isVisible);
            members.setVisible(!isVisible);
            attachment.setVisible(!isVisible);

            if (isVisible) {
                members.getActionView().startAnimation(mFadeOutAnim);
                attachment.getActionView().startAnimation(mFadeOutAnim);
                close.getActionView().startAnimation(mFadeInAnim);
            } else {
                close.getActionView().startAnimation(mFadeOutAnim);
                members.getActionView().startAnimation(mFadeInAnim);
                attachment.getActionView().startAnimation(mFadeInAnim);
            }
        }
        return true;
    }

    private void bindChatAllocatorReceiver() {
        // Registers only when no receiver exists yet, so repeated binds do not stack receivers.
        if (mChatAllocatorReceiver == null) {
            mChatAllocatorReceiver = new ChatAllocatorReceiver();
            mChatAllocatorReceiver.registerHandler(this);
            // The action name is the company prefix plus a fixed suffix, so only broadcasts built
            // with the same prefix reach this screen. Priority 1000 is set on the filter used with
            // the ordered local broadcast manager.
            IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "CHAT_ALLOCATOR_INTENT");
            intentFilter.setPriority(1000);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mChatAllocatorReceiver, intentFilter);
        }
    }

    private void unbindChatAllocatorReceiver() {
        if (mChatAllocatorReceiver != null) {
            mChatAllocatorReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mChatAllocatorReceiver);
            mChatAllocatorReceiver = null;
        }
    }

    private void bindUsersReceiver() {
        if (mUsersReceiver == null) {
            mUsersReceiver = new UsersReceiver();
            mUsersReceiver.registerHandler(this);
            IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GET_USERS_INTENT");
            intentFilter.setPriority(1000);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mUsersReceiver, intentFilter);
        }
    }

    private void unbindUsersReceiver() {
        if (mUsersReceiver != null) {
            mUsersReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mUsersReceiver);
            mUsersReceiver = null;
        }
    }

    private void bindUserUpdatedReceiver() {
        // Unlike the two receivers above, this one is created anew on each bind with no
        // existing-receiver check.
        mUserUpdatedReceiver = new UserUpdatedReceiver();
        mUserUpdatedReceiver.registerHandler(this);
        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "UPDATEUSER_ADMIN_INTENT");
        intentFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mUserUpdatedReceiver, intentFilter);
    }

    private void unbindUserUpdatedReceiver() {
        if (mUserUpdatedReceiver != null) {
            mUserUpdatedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mUserUpdatedReceiver);
            mUserUpdatedReceiver = null;
        }
    }

    /**
     * Error receiver registration, built each bind with the same prefix-and-priority pattern as
     * the other receivers.
     */
    private void bindErrorMessageReceiver() {
        mErrorRcv = new ErrorMessageReceiver();
        mErrorRcv.registerHandler(this);
        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT");
        intentFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mErrorRcv, intentFilter);
    }

    private void unbindErrorMessageReceiver() {
        if (mErrorRcv != null) {
            mErrorRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mErrorRcv);
            mErrorRcv = null;
        }
    }

    @Override
    public void handleChatAllocatorMessage(String topic, int offset) {
        // Replies for other topics are ignored.
        if (topic == null || !topic.equals(mTopic)) {
            return;
        }
        // Adapter changes are posted to the UI thread because this handler is called from the
        // receiver.
        runOnUiThread(() -> {
            final List<CommMessage> messages = DbChatsManager.getMessagesFromTopic(topic, mAdapter.getItemCount(), false);
            Log.d("messages size", "messages size: " + messages.size());
            // A reply yielding fewer than 50 messages marks the end of history, which stops the
            // scroll listener from requesting more.
            if (messages.size() < 50) {
                mEndReached = true;
            }
            if (messages.size() > 0) {
                mAdapter.addOlderMessages(messages);
            }
        });
    }

    @Override
    public void handleUsers(List<User> users) {
        // An empty member list leaves the drawer unchanged.
        if (users.size() > 0) {
            runOnUiThread(() -> {
                mDrawerMembersAdapter.updateMembers(users);
            });
        }
    }

    @Override
    public void handleUserUpdated(String userId) {
        runOnUiThread(() -> {
            // Refreshes the single drawer row for the updated user on the UI thread.
            mDrawerMembersAdapter.updateMember(userId);
        });
    }

    @Override
    public void handleErrorMessage(StatusCode statusCode, MessageType messageType) {
        // A lost connection is shown only for user reports; for any other status, the listed
        // message types make the send button visible again and show the error.
        if (statusCode == StatusCode.NO_CONNECTION) {
            if (messageType == MessageType.REPORT_USER) {
                ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), statusCode, messageType);
            }
        } else {
            switch (messageType) {
                case TEXT:
                case IMAGE:
                case VIDEO:
                case FILE:
                case CHAT_ALLOCATOR:
                case USERS:
                case REPORT_USER:
                    mInputEnter.setVisibility(View.VISIBLE);
                    ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), statusCode, messageType);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each view wired to this listener sets an Integer tag, so the unboxing cast holds; a view
        // without a tag would throw here.
        int tag = (int) v.getTag();
        switch (tag) {
            case 10: {
                sendMqttTextMessage(mInputEt.getText().toString());
                break;
            }
            case 11: {
                hideNewMessageIndicator();
                break;
            }
            case 13: {
                if (!mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    mDrawerLayout.openDrawer(Gravity.RIGHT);
                }
                break;
            }
            case 16: {
                if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    mDrawerLayout.closeDrawer(Gravity.RIGHT);
                }
                break;
            }
            case 12: {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(ContextMenuDialogFragment.TAG);
                // The context menu is shown only if no fragment with its tag is already attached,
                // so a double tap does not open it twice.
                if (fragment == null) {
                    mMenuDialogFragment.show(getSupportFragmentManager(), ContextMenuDialogFragment.TAG);
                }
                break;
            }
            case 18: {
                startActivity(new Intent(this, SearchMessagesActivity.class));
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyboard's Done action sends the text and consumes the event; other actions return
        // false so the default handling runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            sendMqttTextMessage(mInputEt.getText().toString());
            return true;
        }
        return false;
    }


    @Override
    public void onSoftKeyboardOpened(int keyboardHeightInPx) {

    }

    @Override
    public void onSoftKeyboardClosed() {

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Typing state changes only when the field switches between empty and non-empty, so
        // onTypingChanged fires once per switch rather than on every keystroke.
        if (editable.length() > 0) {
            if (!mTyping) {
                onTypingChanged(true);
            }
        } else {
            if (mTyping) {
                onTypingChanged(false);
            }
        }
    }

    private void getOlderMessages() {
        // Sets the loading flag before the request so the scroll listener does not issue a second
        // one; the server is asked for messages older than the adapter's oldest timestamp, and the
        // reply arrives through handleChatAllocatorMessage.
        mLoadingMessages = true;

        ChatMessageManager.allocateChatMessages(null, mTopic, mAdapter.getOldestTimestamp(), false);
    }

    protected class OnReactionsClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The clicked view's tag holds the message id.
            String messageId = (String) v.getTag();
            // The reaction candidates are the drawer's current members plus the local user when
            // not already among them. No dialog opens if the list is null or empty.
            List<User> reactionUsers = mDrawerMembersAdapter.getMembers();
            User myUser = DbManager.getInstance().getUser(MyUserManager.getInstance().getUserId());
            if (reactionUsers != null && myUser != null && !reactionUsers.contains(myUser)) {
                reactionUsers.add(myUser);
            }

            if (reactionUsers != null && reactionUsers.size() > 0) {
                showReactionsDialog(messageId, reactionUsers);
            }
        }
    }
}
