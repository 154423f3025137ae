/*
 * Runs the chat screen for a user group identified by a "topic" string, loading its group and
 * messages from local database managers and showing them newest-first in a reversed RecyclerView.
 * onCreate builds the views once, and each onResume either creates the adapter (first resume after
 * onCreate, tracked by mOnCreateCalled) or appends only messages newer than those already shown.
 * Older history is paged in as the user scrolls, first from the database and then, once the
 * database runs dry, through ChatMessageManager.allocateChatMessages, whose answer comes back as a
 * broadcast to handleChatAllocatorMessage. Five local broadcast receivers are registered in
 * onResume and unregistered in onPause, so group, member and error events reach this screen only
 * while it is in the foreground. A right drawer lists the other members, and its open or closed
 * state drives which toolbar actions onCreateOptionsMenu shows.
 */
package team.uplink.app.ui.controller.activities.chat;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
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

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.mikepenz.iconics.IconicsColor;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.IconicsSize;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.yalantis.contextmenu.lib.ContextMenuDialogFragment;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.SoftKeyboardStateHelper;
import team.uplink.app.model.helper.UsersHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.listeners.LongClickedOnMessageListener;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.ChatMessageManager;
import team.uplink.app.model.manager.messages.GroupsManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.chat.ChatAllocatorReceiver;
import team.uplink.app.mqtt.bcreceiver.group.GroupCreatedReceiver;
import team.uplink.app.mqtt.bcreceiver.group.RemovedUsersFromGroupReceiver;
import team.uplink.app.mqtt.bcreceiver.user.UserUpdatedReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.chat.ChatAllocatorHandler;
import team.uplink.app.mqtt.handler.group.GroupCreatedHandler;
import team.uplink.app.mqtt.handler.group.RemovedUsersFromGroupHandler;
import team.uplink.app.mqtt.handler.user.UserUpdatedHandler;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.activities.group.GroupProfileActivity;
import team.uplink.app.ui.controller.activities.misc.SearchMessagesActivity;
import team.uplink.app.ui.controller.activities.user.UserProfileActivity;
import team.uplink.app.ui.controller.adapters.chat.MessengerGroupAdapter;
import team.uplink.app.ui.controller.adapters.chat.MessengerUserGroupAdapter;
import team.uplink.app.ui.controller.adapters.user.DrawerMembersAdapter;
import team.uplink.app.ui.controller.helper.ScrollingLinearLayoutManager;

public class UserGroupMessagingActivity extends BaseMessagingActivity implements ChatAllocatorHandler, GroupCreatedHandler, View.OnClickListener, SoftKeyboardStateHelper.SoftKeyboardStateListener, TextView.OnEditorActionListener, TextWatcher, RemovedUsersFromGroupHandler, UserUpdatedHandler, LongClickedOnMessageListener, ErrorMessageHandler {

    /**
     * Each receiver field is non-null only between its bind and unbind call, and each unbind
     * method sets its field back to null.
     */
    private ErrorMessageReceiver mErrorRcv;
    private ChatAllocatorReceiver mChatAllocatorReceiver;
    private GroupCreatedReceiver mGroupCreatedRcv;
    private UserUpdatedReceiver mUserUpdatedReceiver;
    private RemovedUsersFromGroupReceiver mRemoveUsersFromGroupRcv;
    /**
     * Created once on the first resume, then added to the RecyclerView in onResume and removed in
     * onPause, so only one instance is ever attached.
     */
    private MyOnScrollListener mOnScrollListener;
    /**
     * The group for mTopic, with the current user taken out of its member list, so the drawer, the
     * adapter and the delete-or-leave check in onClick all see only the other members.
     */
    private Group mGroup;
    /**
     * Kept so initDrawers can remove the previous listener before adding a new one when it runs
     * again from onResume or later calls.
     */
    private DrawerLayout.DrawerListener mDrawerListener;


    /**
     * Builds the views once, reading the topic from the launch intent on a fresh start or from the
     * saved bundle after recreation. A missing topic or a group not found in DbManager finishes
     * the activity without building the rest.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messenger);

        // check if we have storage permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // finish activity
            finish();
        }

        // The right drawer starts in INIT so the first onCreateOptionsMenu leaves the menu items
        // as the menu resource defines them.
        mGroupType = GroupType.USER;
        mRightDrawerState = DrawerState.INIT;

        mRecyclerView = (RecyclerView) findViewById(R.id.messenger_recycler_view);
        mRecyclerView.setHasFixedSize(true);

        // The layout manager is reversed (last argument true), so position 0 is the newest message
        // at the bottom and larger positions are older ones.
        mLayoutManager = new ScrollingLinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
        mRecyclerView.setLayoutManager(mLayoutManager);

        String topic = null;
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                topic = extras.getString("topic", null);
            }
        } else {
            topic = savedInstanceState.getString("topic");
        }

        if (topic != null) {

            mTopic = topic;
            mNewMessageIndicator = findViewById(R.id.messenger_new_message_indicator_rl);

            mNewMessageIndicator.setOnClickListener(this);
            mNewMessageIndicator.setTag(11);
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
            // Parks the indicator one half screen width past the right edge, e.g. 1620 px on a
            // 1080 px wide display, so it starts off-screen until showNewMessageIndicator brings
            // it in.
            mNewMessageIndicator.setX(size.x * 1.5f);
            mNewMessageIndicatorVisible = false;

            mGroup = DbManager.getInstance().getGroup(topic);

            if (mGroup != null) {

                // remove self from grp drawer list
                int itr = 0;
                // The loop breaks at once after removing by index, which is what keeps the
                // for-each from throwing ConcurrentModificationException; only the first entry
                // matching the current user is removed.
                for (User user : mGroup.getMembers()) {
                    if (MyUserManager.getInstance().isMyUserId(user.getId())) {
                        mGroup.getMembers().remove(itr);
                        break;
                    }
                    itr++;
                }

                // initialize toolbar
                initToolbar(mGroup.getTitle());

                mInputEt = findViewById(R.id.message_prompt_et);
                mInputEt.setOnEditorActionListener(this);
                mInputEt.addTextChangedListener(this);
                // Tapping the text field while the emoji popup is open closes the popup and resets
                // the emoji button colours, so the normal keyboard can take over.
                mInputEt.setOnClickListener(v -> {
                    if (mEmojiPopup.isShowing()) {
                        changeEmojiKeyboard(R.color.primary, R.color.grey_light);
                        mEmojiPopup.dismiss();
                    }
                });
                initQuotedView();

                mInputEnter = findViewById(R.id.message_prompt_enter);
                mInputEnter.setOnClickListener(this);
                // Click tags are ints read back in onClick: 10 sends, 11 hides the new-message
                // indicator, 12 to 18 belong to toolbar menu actions.
                mInputEnter.setTag(10);
                mInputEnter.setBackgroundTintList(ContextCompat.getColorStateList(MyApplication.Companion.getContext(), R.color.primary));

                mEmojiBtn = findViewById(R.id.messenger_emoji_btn);
                mEmojiBtnCardView = findViewById(R.id.messenger_emoji_btn_cv);
                mEmojiBtnIv = mEmojiBtn.findViewById(R.id.messenger_emoji_btn_iv);
                mEmojiBtnIv.setIcon(new IconicsDrawable(MyApplication.Companion.getContext()).icon(CommunityMaterial.Icon.cmd_emoticon_happy_outline).color(IconicsColor.colorRes(R.color.primary)).size(IconicsSize.dp(20)));
                mSectionTv = findViewById(R.id.section_tv);

                SoftKeyboardStateHelper softKeyboardStateHelper = new SoftKeyboardStateHelper(findViewById(R.id.activity_messenger_root));
                softKeyboardStateHelper.addSoftKeyboardStateListener(this);

                initEmojiView();

                // init right drawer
                initDrawers();

                initMenuFragment();
                initMessageBadge();
                initVoiceRecordView();

                // Tells the next onResume to build the adapter from scratch rather than merge only
                // newer messages into an existing one.
                mOnCreateCalled = true;
            } else {
                // finish activity
                finish();
            }

        } else {
            // finish activity
            finish();
        }
    }

    /**
     * Sets the action bar title and custom toolbar views, loads the group picture, and prepares
     * the fade animations that onCreateOptionsMenu runs when it swaps toolbar actions.
     */
    @Override
    protected void initToolbar(String title) {

        mDrawerLayout = findViewById(R.id.drawer_layout);
        Toolbar toolbar = findViewById(R.id.messenger_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(title);

        if (mGroup != null) {
            // The Glide signature combines topic and image timestamp, so a new group image (new
            // timestamp) gets a new cache key and is fetched again instead of served from cache.
            GlideApp.with(MyApplication.Companion.getContext())
                    .load(MediaUtils.getGroupProfileGlideUrl(mGroup.getTopic()))
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .dontAnimate()
                    .error(R.drawable.group_image_placeholder)
                    .placeholder(R.drawable.group_image_placeholder)
                    .signature(new ObjectKey(mGroup.getTopic() + mGroup.getImageTimestamp()))
                    .into(((ImageView) toolbar.findViewById(R.id.messenger_toolbar_image)));
        }
        ((TextView) toolbar.findViewById(R.id.messenger_toolbar_title)).setText(title);

        final View toolbarLayout = toolbar.findViewById(R.id.messenger_toolbar_layout);
        if (mGroup != null) {
            // Tapping the toolbar header opens the group profile for this topic.
            toolbarLayout.setOnClickListener(v -> {
                Intent intent = new Intent(UserGroupMessagingActivity.this, GroupProfileActivity.class);
                intent.putExtra("topic", mGroup.getTopic());
                startActivity(intent);
            });
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // fade anim
        mLinearInterpolator = new LinearInterpolator();
        mFadeInAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        mFadeInAnim.setInterpolator(mLinearInterpolator);
        mFadeOutAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        mFadeOutAnim.setInterpolator(mLinearInterpolator);

        toolbar.inflateMenu(R.menu.messenger);
    }

    @Override
    protected void sendTyping() {
        // Sends a typing notice on this group's topic; the null first argument is passed through
        // to ChatMessageManager as given.
        ChatMessageManager.sendTyping(null, mTopic);
    }

    /**
     * Registers receivers first, then either creates the adapter (first resume after onCreate) or
     * re-reads the group and appends only newer messages, then handles a pending media send and
     * clears the topic's notification. Nothing but the receivers is touched when mTopic is null.
     */
    @Override
    protected void onResume() {

        bindBroadcastReceiver();

        if (mTopic != null) {
            if (mOnScrollListener == null) {
                mOnScrollListener = new MyOnScrollListener();
            }
            mRecyclerView.addOnScrollListener(mOnScrollListener);

            // The count is passed to the adapter minus one, so 3 pending notifications become 2,
            // and 0 becomes -1, the same value later set through setUnreadCount(-1).
            int notifCntToShow = NotificationsManager.getInstance().getGroupNotificationCount(mTopic);

            if (mOnCreateCalled) {
                List<CommMessage> messages = DbChatsManager.getMessagesFromTopic(mTopic, 0, false);

                mAdapter = new MessengerUserGroupAdapter(
                        messages, mGroup.getMembers(), this, mGroup.getTitle(), true,
                        new MediaClickListener(), this,
                        new OnForwardClickListener(), new OnQuoteClickListener(), this,
                        new OnReactionsClickListener(), notifCntToShow - 1);

                mRecyclerView.setAdapter(mAdapter);
                // Fewer than 50 messages in the database means older history has to be requested
                // through the allocator straight away.
                if (messages.size() < 50) {
                    getOlderMessages();
                }
                // Uses mLastVisibleItem as left by earlier scroll handling.
                checkSection(mLastVisibleItem);
            } else {
                // Later resumes reload the group, since members or title may have changed while
                // paused, and strip the current user again.
                mGroup = DbManager.getInstance().getGroup(mTopic);
                if (mGroup != null) {

                    // remove self from grp drawer list
                    int itr = 0;
                    for (User user : mGroup.getMembers()) {
                        if (MyUserManager.getInstance().isMyUserId(user.getId())) {
                            mGroup.getMembers().remove(itr);
                            break;
                        }
                        itr++;
                    }

                    List<CommMessage> dbMessages = DbChatsManager.getMessagesFromTopic(mTopic, 0, false);
                    // Messages from the database are compared newest first against the newest
                    // timestamp already shown. For example, with newestTs 1000 and database
                    // timestamps 1300, 1200, 1000, 900, the loop keeps 1300 and 1200 and stops at
                    // 1000. If the newest database message already has timestamp 1000, nothing is
                    // collected.
                    long newestTs = mAdapter.getNewestTimestamp();

                    List<CommMessage> messages = new ArrayList<>();
                    if (dbMessages.size() > 0 && dbMessages.get(0).getTimestamp() != newestTs) {
                        for (CommMessage msg : dbMessages) {
                            if (msg.getTimestamp() > newestTs) {
                                messages.add(msg);
                            } else {
                                break;
                            }
                        }
                    }
                    if (messages.size() > 0) {
                        mAdapter.addNewerMessages(messages);
                        // Posted so the check runs after the inserted items are laid out. A user
                        // already at the newest message is scrolled down to it; otherwise the
                        // badge counts the new messages and the indicator is shown instead of
                        // moving the list.
                        new Handler().post(() -> {
                            if (mLayoutManager.findFirstVisibleItemPosition() < 1) {
                                // scroll to newest message
                                scrollToFirstPosition();
                            } else {
                                mScrollingToFirst = true;
                                mNewMsgCount += messages.size();
                                setMsgBadge();
                                // show indicator for new messages
                                showNewMessageIndicator();
                            }
                        });
                    } else {
                        ((MessengerGroupAdapter) mAdapter).setUnreadCount(-1);
                    }

                    // Toolbar and drawer are rebuilt so a changed title, image or member list from
                    // the reloaded group is shown.
                    initToolbar(mGroup.getTitle());
                    initDrawers();
                } else {
                    finish();
                }
            }
            // Cleared on every resume so only the first one after onCreate builds a fresh adapter.
            mOnCreateCalled = false;

            if (mGroup != null) {
                // Media queued from an intent is sent only once a group is loaded; the send-media
                // flag is checked before the plain media flag.
                if (mIsSendMediaIntentReceived && mMediaRequestData != null) {
                    sendMedia();
                } else if (mIsMediaIntentReceived && mMediaRequestData != null) {
                    sendMediaFromIntent();
                }
            }

            // if there is old notification - clear it
            NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(MyApplication.Companion.getContext());
            // Cancels the notification whose id is the topic's hashCode and resets the stored
            // count for this group, since its messages are now on screen.
            mNotificationManager.cancel(mTopic.hashCode());
            NotificationsManager.getInstance().setGroupNotification(mTopic, 0);
        }

        super.onResume();
    }

    @Override
    protected void bindBroadcastReceiver() {
        // Each bind helper registers one receiver on the local broadcast manager; the base class
        // then binds its own.
        bindChatAllocatorReceiver();
        bindGroupCreatedReceiver();
        bindRemoveUsersFromGroupReceiver();
        bindUserUpdatedReceiver();
        bindErrorMessageReceiver();
        super.bindBroadcastReceiver();
    }

    /**
     * Undoes onResume: receivers and the scroll listener are removed, and the topic's notification
     * and unread count are cleared again so messages read while open are not counted later.
     */
    @Override
    protected void onPause() {
        unbindBroadcastReceiver();
        mRecyclerView.removeOnScrollListener(mOnScrollListener);

        // if there is old notification - clear it
        NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(MyApplication.Companion.getContext());
        mNotificationManager.cancel(mTopic.hashCode());
        NotificationsManager.getInstance().setGroupNotification(mTopic, 0);

        ((MessengerGroupAdapter) mAdapter).setUnreadCount(-1);

        super.onPause();
    }

    @Override
    protected void unbindBroadcastReceiver() {
        unbindChatAllocatorReceiver();
        unbindGroupCreatedReceiver();
        unbindRemoveUsersFromGroupReceiver();
        unbindUserUpdatedReceiver();
        unbindErrorMessageReceiver();
        super.unbindBroadcastReceiver();
    }

    /**
     * Back closes one layer at a time: the members drawer, then the context menu dialog, then the
     * emoji popup, and only then the activity.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
        } else if (mMenuDialogFragment != null && mMenuDialogFragment.isAdded()) {
            mMenuDialogFragment.dismiss();
        } else if (mEmojiPopup != null && mEmojiPopup.isShowing()) {
            mEmojiPopup.dismiss();
        } else {
            // if there is no more activities in stack
            if (isTaskRoot()) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("pager_position", MainActivity.MAIN_GROUPS_FRAGMENT_INDEX);
                startActivity(intent);
            }
            finish();
        }
    }


    /**
     * Builds the members drawer from mGroup's member list and installs a drawer listener that
     * keeps mRightDrawerState and the toolbar menu in step with the drawer. Any listener from an
     * earlier call is removed first so listeners do not pile up.
     */
    private void initDrawers() {
        mDrawerLayout = findViewById(R.id.drawer_layout);
        // right drawer
        mRightDrawer = findViewById(R.id.messenger_nav_view_right);
        mDrawerRv = mRightDrawer.findViewById(R.id.messenger_members_rv);
        mDrawerRv.setHasFixedSize(true);
        mMembersLayoutManager = new LinearLayoutManager(this);
        mDrawerRv.setLayoutManager(mMembersLayoutManager);
        mDrawerRv.setItemAnimator(null);
        mDrawerMembersAdapter = new DrawerMembersAdapter(
                mGroup.getMembers(), mTopic, v -> {
            String userId = (String) v.getTag();
            Intent intent = new Intent(UserGroupMessagingActivity.this, UserProfileActivity.class);
            intent.putExtra("userId", userId);
            startActivity(intent);
        });
        mDrawerRv.setAdapter(mDrawerMembersAdapter);
        if (mDrawerListener != null) {
            mDrawerLayout.removeDrawerListener(mDrawerListener);
        }
        mDrawerListener = new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Only the right drawer changes the state; invalidateOptionsMenu makes
                // onCreateOptionsMenu run again and swap the toolbar actions with fades.
                if (drawerView == mRightDrawer) {
                    mRightDrawerState = DrawerState.VISIBLE;
                    invalidateOptionsMenu();

                    // The keyboard is hidden while the members list is open.
                    InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    keyboard.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (drawerView == mRightDrawer) {
                    mRightDrawerState = DrawerState.INVISIBLE;
                    invalidateOptionsMenu();
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerListener);
    }

    /**
     * Wires every toolbar action view to onClick through an int tag and, once the drawer has been
     * opened or closed at least once, shows either the drawer actions (delete or leave, close, and
     * edit for the owner only) or the chat actions (members, attachment). Items leaving the
     * toolbar fade out while the others fade in.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.messenger, menu);

        MenuItem item = menu.findItem(R.id.messenger_menu_item_search);
        item.getActionView().setTag(18);
        item.getActionView().setOnClickListener(this);
        MenuItem item2 = menu.findItem(R.id.messenger_menu_item_delete_group);
        item2.getActionView().setTag(14);
        item2.getActionView().setOnClickListener(this);
        MenuItem item3 = menu.findItem(R.id.messenger_menu_item_edit_group);
        item3.getActionView().setTag(15);
        item3.getActionView().setOnClickListener(this);
        MenuItem item4 = menu.findItem(R.id.messenger_menu_item_close);
        item4.getActionView().setTag(16);
        item4.getActionView().setOnClickListener(this);
        MenuItem item5 = menu.findItem(R.id.messenger_menu_item_members);
        item5.getActionView().setTag(13);
        item5.getActionView().setOnClickListener(this);
        MenuItem item6 = menu.findItem(R.id.messenger_menu_item_attachment);
        item6.getActionView().setTag(12);
        item6.getActionView().setOnClickListener(this);

        // In INIT no visibility is changed, so the menu resource decides what shows before the
        // drawer is first used.
        if (mRightDrawerState != DrawerState.INIT) {
            boolean rightOpened = (mRightDrawerState == DrawerState.VISIBLE);

            item2.setVisible(rightOpened);
            item4.setVisible(rightOpened);
            if (MyUserManager.getInstance().isMyUserId(mGroup.getOwnerId())) {
                item3.setVisible(rightOpened);
            }
            item5.setVisible(!rightOpened);
            item6.setVisible(!rightOpened);

            if (rightOpened) {
                item5.getActionView().startAnimation(mFadeOutAnim);
                item6.getActionView().startAnimation(mFadeOutAnim);
                item2.getActionView().startAnimation(mFadeInAnim);
                item4.getActionView().startAnimation(mFadeInAnim);
                if (MyUserManager.getInstance().isMyUserId(mGroup.getOwnerId())) {
                    item3.getActionView().startAnimation(mFadeInAnim);
                }
            } else {
                item2.getActionView().startAnimation(mFadeOutAnim);
                item4.getActionView().startAnimation(mFadeOutAnim);
                if (MyUserManager.getInstance().isMyUserId(mGroup.getOwnerId())) {
                    item3.getActionView().startAnimation(mFadeOutAnim);
                }
                item5.getActionView().startAnimation(mFadeInAnim);
                item6.getActionView().startAnimation(mFadeInAnim);
            }
        }

        return true;
    }

    /**
     * Registers only if not already registered, so repeated resumes do not add a second receiver;
     * the action name is built from the company prefix so it matches what the sender broadcasts.
     */
    private void bindChatAllocatorReceiver() {
        if (mChatAllocatorReceiver == null) {
            mChatAllocatorReceiver = new ChatAllocatorReceiver();
            mChatAllocatorReceiver.registerHandler(this);
            IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "CHAT_ALLOCATOR_INTENT");
            // Priority 1000 places this receiver ahead of lower-priority receivers for the same
            // action when the broadcast is delivered in order.
            intentFilter.setPriority(1000);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mChatAllocatorReceiver, intentFilter);
        }
    }

    /**
     * Detaches this activity as handler before unregistering and drops the receiver, so the next
     * bind creates a fresh one.
     */
    private void unbindChatAllocatorReceiver() {
        if (mChatAllocatorReceiver != null) {
            mChatAllocatorReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mChatAllocatorReceiver);
            mChatAllocatorReceiver = null;
        }
    }

    private void bindGroupCreatedReceiver() {
        if (mGroupCreatedRcv == null) {
            mGroupCreatedRcv = new GroupCreatedReceiver();
            mGroupCreatedRcv.registerHandler(this);
            IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GROUP_CREATE_INTENT");
            intentFilter.setPriority(1000);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mGroupCreatedRcv, intentFilter);
        }
    }

    private void unbindGroupCreatedReceiver() {
        if (mGroupCreatedRcv != null) {
            mGroupCreatedRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mGroupCreatedRcv);
            mGroupCreatedRcv = null;
        }
    }

    private void bindRemoveUsersFromGroupReceiver() {
        if (mRemoveUsersFromGroupRcv == null) {
            mRemoveUsersFromGroupRcv = new RemovedUsersFromGroupReceiver();
            mRemoveUsersFromGroupRcv.registerHandler(this);
            IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GROUP_REMOVED_USER_INTENT");
            intentFilter.setPriority(1000);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mRemoveUsersFromGroupRcv, intentFilter);
        }
    }

    private void unbindRemoveUsersFromGroupReceiver() {
        if (mRemoveUsersFromGroupRcv != null) {
            mRemoveUsersFromGroupRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mRemoveUsersFromGroupRcv);
            mRemoveUsersFromGroupRcv = null;
        }
    }

    /**
     * Unlike the three bind helpers above, this one and bindErrorMessageReceiver create and
     * register a new receiver on every call without checking the field first.
     */
    private void bindUserUpdatedReceiver() {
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
    public void handleGroupCreated(Group group) {
        //stub
    }

    /**
     * Runs when the allocator reports messages stored for a topic; events for other topics are
     * ignored. The database is read from an offset equal to the adapter's item count, so only
     * messages older than those shown are fetched.
     */
    @Override
    public void handleChatAllocatorMessage(final String topic, final int limitOffset) {
        if (topic == null || !topic.equals(mTopic)) {
            return;
        }
        runOnUiThread(() -> {
            final List<CommMessage> messages = DbChatsManager.getMessagesFromTopic(topic, mAdapter.getItemCount(), false);

            // A page shorter than 50 means history is exhausted, and the scroll listener stops
            // asking for more.
            if (messages.size() < 50) {
                mEndReached = true;
            }

            if (messages.size() > 0) {
                mAdapter.addOlderMessages(messages);
            }

        });
    }

    /**
     * Applies a member-removal event for this topic on the UI thread: the system message is shown,
     * the group is re-read and the current user stripped again, and the removed users are dropped
     * from the drawer list by id.
     */
    @Override
    public void handleRemovedUsersFromGroup(String topic, boolean includesUsers, List<User> users, final CommMessage messageDb) {
        if (topic != null && topic.equals(mTopic) && messageDb != null) {
            runOnUiThread(() -> {
                updateMessages(messageDb, false);
                mGroup = DbManager.getInstance().getGroup(topic);
                if (mGroup != null) {
                    // remove self from grp drawer list
                    int itr = 0;
                    for (User user : mGroup.getMembers()) {
                        if (MyUserManager.getInstance().isMyUserId(user.getId())) {
                            mGroup.getMembers().remove(itr);
                            break;
                        }
                        itr++;
                    }
                }
                mDrawerMembersAdapter.removeGroupMembers(UsersHelper.getUserIds(users));
            });
        }
    }

    /**
     * Replaces the matching member with the fresh copy from DbManager at the same index, so list
     * order and drawer positions stay as they were, and redraws only that drawer row on the UI
     * thread.
     */
    @Override
    public void handleUserUpdated(final String userId) {
        for (int i = 0; i < mGroup.getMembers().size(); i++) {
            if (mGroup.getMembers().get(i) != null && userId.equals(mGroup.getMembers().get(i).getId())) {
                User u = DbManager.getInstance().getUser(userId);
                mGroup.getMembers().remove(i);
                mGroup.getMembers().add(i, u);
                runOnUiThread(() -> mDrawerMembersAdapter.updateMember(u));
                break;
            }
        }
    }

    /**
     * Dispatches on the int tag set on each view in onCreate and onCreateOptionsMenu; a view with
     * an unknown tag does nothing.
     */
    @Override
    public void onClick(View v) {
        switch ((int) v.getTag()) {
            case 11:
                hideNewMessageIndicator();
                break;
            case 10:
                sendMqttTextMessage(mInputEt.getText().toString());
                break;
            case 16:
                if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    mDrawerLayout.closeDrawer(Gravity.RIGHT);
                }
                break;
            case 13:
                if (!mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    mDrawerLayout.openDrawer(Gravity.RIGHT);
                }
                break;
            // Since the current user was removed from mGroup's members, a size of 0 means the
            // owner is alone, and only then is deletion offered; any other case offers leaving the
            // group.
            case 14:
                if (MyUserManager.getInstance().isMyUserId(mGroup.getOwnerId()) && mGroup.getMembers().size() == 0) {
                    showDeleteDialog();
                } else {
                    showLeaveGroupDialog();
                }
                break;
            case 15:
                if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    Intent intent = new Intent(this, GroupProfileActivity.class);
                    intent.putExtra("topic", mTopic);
                    // Opens the group profile for result with request code 17, and only while the
                    // drawer is open, which is when the edit action is visible.
                    startActivityForResult(intent, 17);
                }
                break;
            case 12:
                // The fragment tag check keeps a second copy of the context menu from being shown
                // on a quick double tap.
                if (getSupportFragmentManager().findFragmentByTag(ContextMenuDialogFragment.TAG) == null) {
                    mMenuDialogFragment.show(getSupportFragmentManager(), ContextMenuDialogFragment.TAG);
                }
                break;
            case 18:
                startActivity(new Intent(this, SearchMessagesActivity.class));
                break;
        }
    }


    /**
     * The keyboard's Done action sends the typed text, the same as the send button; other actions
     * return false and are left to the default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            sendMqttTextMessage(mInputEt.getText().toString());
            return true;
        }
        return false;
    }

    /**
     * Reports typing only on transitions, empty to non-empty or back, so each keystroke does not
     * send a new typing notice.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() > 0) {
            if (!mTyping) {
                onTypingChanged(true);
            }
        } else {
            if (mTyping) {
                onTypingChanged(false);
            }
        }
    }

    @Override
    public void onSoftKeyboardOpened(int keyboardHeight) {
        //stub
    }

    @Override
    public void onSoftKeyboardClosed() {
        //stub
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        //stub
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        //stub
    }

    /**
     * Pauses image loading while the list moves, keeps the new-message indicator and badge in step
     * with the scroll position, pages in older messages near the top of the history, and updates
     * the section header.
     */
    private class MyOnScrollListener extends RecyclerView.OnScrollListener {
        /**
         * Set while the block below runs, so an onScrolled call that arrives during it, such as
         * one caused by adding messages to the adapter, skips the work.
         */
        private boolean mutex = false;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // if scrolling - pause glide requests
            if (Math.abs(dy) > 0) {
                GlideApp.with(MyApplication.Companion.getContext()).pauseRequests();
            } else {
                GlideApp.with(MyApplication.Companion.getContext()).resumeRequests();
            }

            if (!mutex) {
                mutex = true;

                mVisibleItemCount = mRecyclerView.getChildCount();
                mTotalItemCount = mLayoutManager.getItemCount();
                mFirstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();

                // While a jump to the newest message is pending, the indicator is left alone;
                // reaching position 0 ends the jump and clears the new-message badge.
                if (!mScrollingToFirst) {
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

                // A load counts as finished once the item count grows past the total recorded at
                // the previous load.
                if (mLoadingMessages && mTotalItemCount > mMessagesPreviousTotal) {
                    mLoadingMessages = false;
                    mMessagesPreviousTotal = mTotalItemCount;
                }
                // Loads more when fewer than about ten items remain past the visible window, e.g.
                // 60 items, 8 visible and first visible 43 gives 52 <= 53, so older messages are
                // fetched.
                if (!mLoadingMessages && ((mTotalItemCount - mVisibleItemCount)
                        <= (mFirstVisibleItem + 10))) {
                    if (!mEndReached) {
                        // only fetch data from db if allocator is not running
                        List<CommMessage> messages = DbChatsManager.getMessagesFromTopic(mTopic, mAdapter.getItemCount(), false);
                        // An empty database page falls back to the allocator, whose result reaches
                        // handleChatAllocatorMessage later.
                        if (messages != null && messages.size() > 0) {
                            mLoadingMessages = true;
                            // fill message list - older
                            mAdapter.addOlderMessages(messages);
                        } else {
                            getOlderMessages();
                        }
                    }
                }

                // The last visible position is the oldest message on screen in this reversed list,
                // and it decides the section header.
                checkSection(mLayoutManager.findLastVisibleItemPosition());
                mutex = false;
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Image loading is resumed when scrolling stops, as a zero dy in onScrolled is not
            // guaranteed at that point.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                GlideApp.with(MyApplication.Companion.getContext()).resumeRequests();
            }
        }
    }

    /**
     * Offered only to an owner left alone in the group; confirming asks GroupsManager to delete
     * the group and closes this screen without waiting for a reply.
     */
    private void showDeleteDialog() {
        new MaterialDialog.Builder(this)
                .content(R.string.leave_and_delete_group)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .cancelable(true)
                .onPositive((dialog1, which) -> {
                    GroupsManager.deleteGroup(null, mGroup.getTopic());
                    finish();
                })
                .show();
    }

    /**
     * Confirming asks GroupsManager to take the current user out of the group and closes the
     * screen straight away; a failure comes back through handleErrorMessage only while a screen
     * with the error receiver is active.
     */
    private void showLeaveGroupDialog() {
        new MaterialDialog.Builder(this)
                .content(R.string.leave_group)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .cancelable(true)
                .onPositive((dialog1, which) -> {
                    GroupsManager.removeMeFromGroup(null, mGroup.getTopic());
                    finish();
                })
                .show();
    }

    /**
     * Marks a load in progress, so the scroll listener stops asking, and requests messages older
     * than the adapter's oldest timestamp; the reply arrives as a chat-allocator broadcast.
     */
    private void getOlderMessages() {
        mLoadingMessages = true;
        ChatMessageManager.allocateChatMessages(null, mTopic, mAdapter.getOldestTimestamp(), false);
    }

    /**
     * Shows an error only for the send, leave and delete message types listed; other failing types
     * are ignored here.
     */
    @Override
    public void handleErrorMessage(StatusCode code, MessageType messageType) {
        switch (messageType) {
            case IMAGE:
            case FILE:
            case TEXT:
            case VIDEO:
            case REMOVE_ME_FROM_GROUP:
            case DELETE_GROUP:
                ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), code, messageType);
                break;
        }
    }
}
