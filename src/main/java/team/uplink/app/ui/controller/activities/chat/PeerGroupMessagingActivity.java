/*
 * Runs one peer group chat screen, found by a "topic" extra: it resolves the Group, fills a
 * reversed message list from the local store and keeps it current across pauses and resumes. Older
 * history is paged from the local database as the user scrolls, and a server allocation is
 * requested when the local store runs dry. The server's answer comes back as a CHAT_ALLOCATOR
 * broadcast that appends the next page. Receivers are registered in onResume and released in
 * onPause; removal, user-update and error broadcasts for this topic adjust the message list, the
 * members drawer and the status icon. Input, menu and indicator clicks go through one onClick
 * keyed by integer view tags.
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
import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mikepenz.iconics.IconicsColor;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.IconicsSize;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.view.IconicsImageView;
import com.vanniktech.emoji.EmojiEditText;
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
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.UserState;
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
import team.uplink.app.ui.controller.activities.group.PeerGroupsActivity;
import team.uplink.app.ui.controller.activities.misc.SearchMessagesActivity;
import team.uplink.app.ui.controller.activities.user.UserProfileActivity;
import team.uplink.app.ui.controller.adapters.chat.MessengerGroupAdapter;
import team.uplink.app.ui.controller.adapters.chat.MessengerUserGroupAdapter;
import team.uplink.app.ui.controller.adapters.user.DrawerMembersAdapter;
import team.uplink.app.ui.controller.helper.ScrollingLinearLayoutManager;

/**
 * Chat activity for a topic whose group is either stored under the topic itself or reached through
 * a peer group id mapped from the topic; the shared views and paging fields come from
 * BaseMessagingActivity.
 */
public class PeerGroupMessagingActivity extends BaseMessagingActivity implements ChatAllocatorHandler, GroupCreatedHandler,
        View.OnClickListener, SoftKeyboardStateHelper.SoftKeyboardStateListener, TextView.OnEditorActionListener,
        TextWatcher, RemovedUsersFromGroupHandler, UserUpdatedHandler, LongClickedOnMessageListener, ErrorMessageHandler {

    /**
     * Stored user record for the group's owner id; shown in the toolbar when the owner is someone
     * else, and refreshed on user-update broadcasts.
     */
    private User mUser;
    /**
     * Resolved group for mTopic; when it was loaded through a peer group id, its topic and owner
     * are replaced with the peer chat's values.
     */
    private Group mGroup;
    /**
     * Set only when the topic is not itself a group id; it is then the id of the group this peer
     * chat hangs off, and back navigation passes it on.
     */
    private String mPeerGroupId;

    /**
     * True when the screen was opened from search; back then just finishes instead of rebuilding a
     * parent screen.
     */
    private boolean mStartedFromSearch;
    /**
     * True when the group owner is not the current user; it selects owner-profile toolbar and back
     * navigation, not group-profile ones.
     */
    private boolean mIsPeerAdmin;

    /**
     * Created once and reused, so onPause can remove the same instance that onResume added.
     */
    private MyOnScrollListener mOnScrollListener;

    /**
     * Each receiver field is non-null only while registered; the unbind methods null it after
     * unregistering.
     */
    private ChatAllocatorReceiver mChatAllocatorReceiver;
    private GroupCreatedReceiver mGroupCreatedRcv;
    private RemovedUsersFromGroupReceiver mRemoveUsersFromGroupRcv;
    private UserUpdatedReceiver mUserUpdatedReceiver;
    private ErrorMessageReceiver mErrorRcv;
    /**
     * Kept so initDrawers, which runs again on resume, can remove the previous listener before
     * adding a new one.
     */
    private DrawerLayout.DrawerListener mDrawerListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_messenger);

        // Without storage permission the screen finishes right away.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            finish();
        }

        mGroupType = GroupType.PEER;
        mRightDrawerState = DrawerState.INIT;

        mRecyclerView = findViewById(R.id.messenger_recycler_view);
        mRecyclerView.setHasFixedSize(true);

        // The third argument requests reverse layout, so position 0 is the newest message at the
        // bottom; the scroll checks below depend on that.
        mLayoutManager = new ScrollingLinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mTopic = null;

        // A fresh start reads topic and origin from the launch intent; a recreated activity reads
        // them from the saved state bundle.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mTopic = extras.getString("topic", null);
                mStartedFromSearch = extras.getBoolean("from_search", false);
            }
        } else {
            mTopic = savedInstanceState.getString("topic");
            mStartedFromSearch = savedInstanceState.getBoolean("from_search", false);
        }

        if (mTopic != null) {
            // First tries the topic as a group id; if none, maps the topic to a peer group id,
            // loads that group and overrides its topic and owner with the peer chat's own values.
            mGroup = DbManager.getInstance().getGroup(mTopic);
            if (mGroup == null) {
                mPeerGroupId = DbManager.getInstance().getPeerGroupId(mTopic);
                if (mPeerGroupId != null) {
                    mGroup = DbManager.getInstance().getGroup(mPeerGroupId);
                    if (mGroup != null) {
                        mGroup.setTopic(mTopic);
                        mGroup.setOwnerId(DbManager.getInstance().getPeerGroupOwner(mTopic));
                    }
                }
            }

            // If no group can be resolved the activity finishes without building any views.
            if (mGroup != null) {
                mNewMessageIndicator = findViewById(R.id.messenger_new_message_indicator_rl);
                mNewMessageIndicator.setOnClickListener(this);
                // Tag 11 routes taps on the indicator to hideNewMessageIndicator in onClick.
                mNewMessageIndicator.setTag(11);

                Point point = new Point();
                getWindowManager().getDefaultDisplay().getSize(point);
                // Parks the indicator at one and a half screen widths, past the right edge; on a
                // 1080 px wide display x becomes 1620.
                mNewMessageIndicator.setX(point.x * 1.5f);

                mNewMessageIndicatorVisible = false;

                mIsPeerAdmin = !MyUserManager.getInstance().isMyUserId(mGroup.getOwnerId());

                mUser = DbManager.getInstance().getUser(mGroup.getOwnerId());

                initToolbar("");

                mInputEt = findViewById(R.id.message_prompt_et);
                mInputEt.setOnEditorActionListener(this);
                mInputEt.addTextChangedListener(this);
                // Tapping the text field while the emoji popup is open closes the popup and resets
                // the emoji button colours, so the system keyboard takes over.
                mInputEt.setOnClickListener(v -> {
                    if (mEmojiPopup.isShowing()) {
                        changeEmojiKeyboard(R.color.primary, R.color.grey_light);
                        mEmojiPopup.dismiss();
                    }
                });

                initQuotedView();

                mInputEnter = findViewById(R.id.message_prompt_enter);
                mInputEnter.setOnClickListener(this);
                // Tag 10 makes onClick send the field's text.
                mInputEnter.setTag(10);
                mInputEnter.setBackgroundTintList(ContextCompat.getColorStateList(MyApplication.Companion.getContext(), R.color.primary));

                mEmojiBtn = findViewById(R.id.messenger_emoji_btn);
                mEmojiBtnCardView = findViewById(R.id.messenger_emoji_btn_cv);
                mEmojiBtnIv = mEmojiBtn.findViewById(R.id.messenger_emoji_btn_iv);

                mEmojiBtnIv.setIcon(new IconicsDrawable(MyApplication.Companion.getContext())
                        .icon(CommunityMaterial.Icon.cmd_emoticon_happy_outline)
                        .color(IconicsColor.colorRes(R.color.primary))
                        .size(IconicsSize.dp(20)));

                mSectionTv = findViewById(R.id.section_tv);

                // The keyboard open and close callbacks in this class do nothing; the listener is
                // only registered.
                SoftKeyboardStateHelper _softKeyboardStateHelper = new SoftKeyboardStateHelper(findViewById(R.id.activity_messenger_root));
                _softKeyboardStateHelper.addSoftKeyboardStateListener(this);

                initEmojiView();
                initDrawers();
                initMenuFragment();
                initMessageBadge();
                initVoiceRecordView();

                // Tells the next onResume to build the adapter from scratch instead of merging
                // newer messages.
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
        // Owner case: the toolbar shows the owner's name and avatar and opens their profile on
        // tap; otherwise it shows the group title, hides the image and opens the group profile.
        // With no group only the up arrow and animations are set.
        mDrawerLayout = findViewById(R.id.drawer_layout);

        Toolbar toolbar = findViewById(R.id.messenger_toolbar);
        setSupportActionBar(toolbar);
        if (mGroup != null) {
            if (mIsPeerAdmin) {
                // If the owner record is missing, the toolbar is left without title, avatar or
                // click handler.
                if (mUser != null) {
                    getSupportActionBar().setTitle(mUser.getName());

                    GlideApp.with(MyApplication.Companion.getContext())
                            .load(MediaUtils.getUserProfileGlideUrl(mUser.getId()))
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .dontAnimate()
                            .signature(new ObjectKey(mUser.getId() + mUser.getImageTimestamp()))
                            .error(R.drawable.person_image_placeholder)
                            .placeholder(R.drawable.person_image_placeholder)
                            .into((ImageView) toolbar.findViewById(R.id.messenger_toolbar_image));
                    ((TextView) toolbar.findViewById(R.id.messenger_toolbar_title)).setText(mUser.getName());
                    toolbar.findViewById(R.id.messenger_toolbar_layout)
                            .setOnClickListener(v -> {
                                Intent i = new Intent(this, UserProfileActivity.class);
                                i.putExtra("userId", mUser.getId());
                                startActivity(i);
                            });
                    getSupportActionBar().setDisplayShowTitleEnabled(true);
                }
            } else {
                getSupportActionBar().setTitle(mGroup.getTitle());
                toolbar.findViewById(R.id.messenger_toolbar_image).setVisibility(View.GONE);
                ((TextView) toolbar.findViewById(R.id.messenger_toolbar_title)).setText(mGroup.getTitle());
                ((View) toolbar.findViewById(R.id.messenger_toolbar_layout)).setOnClickListener((View v) -> {
                    Intent i = new Intent(this, GroupProfileActivity.class);
                    i.putExtra("topic", mGroup.getTopic());
                    startActivity(i);
                });
                getSupportActionBar().setDisplayShowTitleEnabled(true);
            }
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // These fade animations are used by onCreateOptionsMenu when the drawer opens or closes.
        mLinearInterpolator = new LinearInterpolator();

        mFadeInAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        mFadeInAnim.setInterpolator(mLinearInterpolator);

        mFadeOutAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        mFadeOutAnim.setInterpolator(mLinearInterpolator);

        toolbar.inflateMenu(R.menu.messenger);
    }

    @Override
    protected void sendTyping() {
        // Sends a typing notice on this chat's topic.
        ChatMessageManager.sendTyping(null, mTopic);
    }

    @Override
    protected void onResume() {
        // Receivers are bound before the adapter is built, so allocator replies and other events
        // for this topic can reach the screen while it is visible.
        bindBroadcastReceiver();

        if (mTopic != null) {
            if (mOnScrollListener == null) {
                mOnScrollListener = new MyOnScrollListener();
            }
            mRecyclerView.addOnScrollListener(mOnScrollListener);

            // The stored unread count for the topic; the adapter gets it minus one, so 3 unread
            // gives 2 and none gives -1.
            int adapterSize = NotificationsManager.getInstance().getGroupNotificationCount(mTopic);

            // The first resume after onCreate builds a new adapter from the newest local page
            // (offset 0); later resumes keep the adapter and merge only newer messages.
            if (mOnCreateCalled) {
                List<CommMessage> msgs = DbChatsManager.getMessagesFromTopic(mTopic, 0, false);

                mAdapter = new MessengerUserGroupAdapter(msgs, mGroup.getMembers(),
                        this, mGroup.getTitle(), true, new MediaClickListener(), this,
                        new OnForwardClickListener(), new OnQuoteClickListener(), this,
                        new OnReactionsClickListener(), adapterSize - 1);
                mRecyclerView.setAdapter(mAdapter);

                // fewer than a full chunk stored locally, so ask the server for older ones
                if (msgs.size() < 50) {
                    getOlderMessages();
                }

                // Updates the section label for the last known visible position.
                checkSection(mLastVisibleItem);
            } else {
                // The group is looked up again with the same topic-then-peer-id fallback as
                // onCreate, since it may have changed while the screen was paused.
                mGroup = DbManager.getInstance().getGroup(mTopic);
                if (mGroup == null) {
                    mPeerGroupId = DbManager.getInstance().getPeerGroupId(mTopic);
                    if (mPeerGroupId != null) {
                        mGroup = DbManager.getInstance().getGroup(mPeerGroupId);
                        if (mGroup != null) {
                            mGroup.setTopic(mTopic);
                            mGroup.setOwnerId(DbManager.getInstance().getPeerGroupOwner(mTopic));
                        }
                    }
                }

                if (mGroup == null) {
                    finish();
                } else {
                    List<CommMessage> msgs = DbChatsManager.getMessagesFromTopic(mTopic, 0, false);

                    long newestTimeStamp = mAdapter.getNewestTimestamp();
                    final List<CommMessage> newerMessages = new ArrayList<>();
                    // The loop expects msgs newest first and stops at the first message not newer
                    // than the adapter's newest; with newest 1000 and timestamps 1300, 1200, 1000,
                    // 900 it collects 1300 and 1200.
                    if (msgs.size() > 0 && msgs.get(0).getTimestamp() != newestTimeStamp) { // new messages received from persistence
                        for (CommMessage m : msgs) {
                            if (m.getTimestamp() > newestTimeStamp) {
                                newerMessages.add(m);
                            } else {
                                break;
                            }
                        }
                    }
                    if (newerMessages.size() > 0) {
                        mAdapter.addNewerMessages(newerMessages);

                        // Posted so the visibility check runs after the list has taken the new
                        // items; it reads -1 or 0 when the user is at the newest message.
                        new Handler().post(() -> {
                            if (mLayoutManager.findFirstVisibleItemPosition() < 1) { // at last message
                                scrollToFirstPosition();
                            } else {
                                // When the user is reading older messages, the list stays put: the
                                // new count is added to the badge and the indicator is shown. The
                                // flag lets onScrolled clear the badge once position 0 is reached.
                                mScrollingToFirst = true;
                                mNewMsgCount += newerMessages.size();
                                setMsgBadge();
                                showNewMessageIndicator();
                            }
                        });
                    } else {
                        ((MessengerGroupAdapter) mAdapter).setUnreadCount(-1);
                    }

                    // Toolbar and drawer are rebuilt so a changed title, owner or member list
                    // shows.
                    initToolbar(mGroup.getTitle());
                    initDrawers();
                }
            }
            // From here on every resume takes the merge branch.
            mOnCreateCalled = false;

            if (mGroup != null) {
                // Pending media is sent only once a group is resolved; a send-media request is
                // handled before media received through an intent.
                if (mIsSendMediaIntentReceived && mMediaRequestData != null) {
                    sendMedia();
                } else if (mIsMediaIntentReceived && mMediaRequestData != null) {
                    sendMediaFromIntent();
                }
            }
            // Clears the system notification whose id is the topic's hash code and resets the
            // stored unread count, since the chat is now on screen.
            NotificationManagerCompat.from(MyApplication.Companion.getContext()).cancel(mTopic.hashCode());
            NotificationsManager.getInstance().setGroupNotification(mTopic, 0);
        }
        super.onResume();
    }

    @Override
    protected void bindBroadcastReceiver() {
        bindChatAllocatorReceiver();
        bindGroupCreatedReceiver();
        bindRemoveUsersFromGroupReceiver();
        bindUserUpdatedReceiver();
        bindErrorMessageReceiver();
        // Own receivers are bound first, then the base class binds its own.
        super.bindBroadcastReceiver();
    }

    @Override
    protected void onPause() {
        // Mirrors onResume: receivers and scroll listener are released, and the notification and
        // unread count are cleared again before leaving.
        unbindBroadcastReceiver();
        mRecyclerView.removeOnScrollListener(mOnScrollListener);
        NotificationManagerCompat.from(MyApplication.Companion.getContext()).cancel(mTopic.hashCode());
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

    @Override
    public void onBackPressed() {
        // Back closes things in order: right drawer, attachment menu, emoji popup; only when none
        // is open does it leave the screen.
        if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
        } else if ((mMenuDialogFragment != null) && (mMenuDialogFragment.isAdded())) {
            mMenuDialogFragment.dismiss();
        } else if (mEmojiPopup != null && mEmojiPopup.isShowing()) {
            mEmojiPopup.dismiss();
        } else {
            if (!mStartedFromSearch) {
                if (mIsPeerAdmin) {
                    // When this activity is the task root, for example when it was started alone,
                    // the parent list is opened first so back does not leave the app.
                    if (isTaskRoot()) {
                        Intent intent = new Intent(MyApplication.Companion.getContext(), PeerGroupsActivity.class);
                        intent.putExtra("topic", mPeerGroupId);
                        startActivity(intent);
                    }
                } else {
                    if (isTaskRoot()) {
                        Intent intent = new Intent(this, MainActivity.class);
                        intent.putExtra("pager_position", MainActivity.MAIN_GROUPS_FRAGMENT_INDEX);
                        startActivity(intent);
                    }
                }
            }
            finish();
        }
    }

    //region Initialization methods
    // init drawers (members)
    private void initDrawers() {
        // Runs from onCreate and again on later resumes; it rebuilds the members adapter from the
        // current mGroup each time.
        mDrawerLayout = findViewById(R.id.drawer_layout);

        mRightDrawer = findViewById(R.id.messenger_nav_view_right);

        // group members
        mDrawerRv = mRightDrawer.findViewById(R.id.messenger_members_rv);
        mDrawerRv.setHasFixedSize(true);

        mMembersLayoutManager = new LinearLayoutManager(this);
        mDrawerRv.setLayoutManager(mMembersLayoutManager);
        mDrawerRv.setItemAnimator(null);
        // make sure the group owner is listed among the members
        if (mGroup != null && mUser != null && !mGroup.getMembers().contains(mUser)) {
            mGroup.addMember(mUser);
        }
        mDrawerMembersAdapter = new DrawerMembersAdapter(mGroup.getMembers(), mTopic, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each member row's tag carries its user id, which is passed to the profile
                // screen.
                String userId = (String) v.getTag();
                Intent intent = new Intent(PeerGroupMessagingActivity.this, UserProfileActivity.class);
                intent.putExtra("userId", userId);
                startActivity(intent);
            }
        });
        mDrawerRv.setAdapter(mDrawerMembersAdapter);

        // Removes the listener left by an earlier call so drawer events are not handled twice.
        if (mDrawerListener != null) {
            mDrawerLayout.removeDrawerListener(mDrawerListener);
        }
        mDrawerListener = new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                // Only the right drawer changes state: opening it records VISIBLE, hides the
                // keyboard and rebuilds the menu to show the close item.
                if (drawerView != null && drawerView == mRightDrawer) {
                    mRightDrawerState = DrawerState.VISIBLE;
                    invalidateOptionsMenu();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);
                }
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (drawerView != null && drawerView == mRightDrawer) {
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

    private void updateState(UserState state) {
        // Applies only when the owner is not the current user: ABSENT shows the status icon,
        // AVAILABLE hides it, any other state leaves it as it is.
        if (!MyUserManager.getInstance().isMyUserId(mGroup.getOwnerId())) {
            switch (state) {
                case ABSENT:
                    findViewById(R.id.user_status_iv).setVisibility(View.VISIBLE);
                    break;
                case AVAILABLE:
                    findViewById(R.id.user_status_iv).setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    }
    //endregion

    //region Options Menu methods
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.messenger, menu);

        // Each action view gets the integer tag that onClick switches on: 18 search, 16 close, 13
        // members, 12 attachment.
        MenuItem menuItem = menu.findItem(R.id.messenger_menu_item_search);
        menuItem.getActionView().setTag(18);
        menuItem.getActionView().setOnClickListener(this);

        MenuItem menuItemClose = menu.findItem(R.id.messenger_menu_item_close);
        menuItemClose.getActionView().setTag(16);
        menuItemClose.getActionView().setOnClickListener(this);

        MenuItem menuItemMembers = menu.findItem(R.id.messenger_menu_item_members);
        menuItemMembers.getActionView().setTag(13);
        menuItemMembers.getActionView().setOnClickListener(this);

        MenuItem menuItemAttachment = menu.findItem(R.id.messenger_menu_item_attachment);
        menuItemAttachment.getActionView().setTag(12);
        menuItemAttachment.getActionView().setOnClickListener(this);

        // In the INIT state the layout's default visibility is kept; after the first drawer event,
        // close and the other two items swap visibility with fade animations.
        if (mRightDrawerState != DrawerState.INIT) {
            boolean closeMenuItemVisible = (mRightDrawerState == DrawerState.VISIBLE);

            menuItemClose.setVisible(closeMenuItemVisible);
            menuItemMembers.setVisible(!closeMenuItemVisible);
            menuItemAttachment.setVisible(!closeMenuItemVisible);

            if (closeMenuItemVisible) {
                menuItemMembers.getActionView().startAnimation(mFadeOutAnim);
                menuItemAttachment.getActionView().startAnimation(mFadeOutAnim);
                menuItemClose.getActionView().startAnimation(mFadeInAnim);
            } else {
                menuItemClose.getActionView().startAnimation(mFadeOutAnim);
                menuItemMembers.getActionView().startAnimation(mFadeInAnim);
                menuItemAttachment.getActionView().startAnimation(mFadeInAnim);
            }
        }

        return true;
    }
    //endregion

    //region Bind/Unbind methods
    private void bindChatAllocatorReceiver() {
        // Each null check stops a second registration of this receiver while one is already bound.
        if (mChatAllocatorReceiver == null) {
            mChatAllocatorReceiver = new ChatAllocatorReceiver();
            mChatAllocatorReceiver.registerHandler(this);

            // The action joins the company prefix with a fixed suffix, so only broadcasts carrying
            // the current prefix match.
            IntentFilter chatAllocatorIntentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "CHAT_ALLOCATOR_INTENT");
            // SYSTEM_HIGH_PRIORITY ranks this filter ahead of lower-priority filters for the same
            // action.
            chatAllocatorIntentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mChatAllocatorReceiver, chatAllocatorIntentFilter);
        }
    }

    private void unbindChatAllocatorReceiver() {
        if (mChatAllocatorReceiver != null) {
            // The handler is detached before unregistering, and the field is nulled so the next
            // bind creates a fresh receiver.
            mChatAllocatorReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mChatAllocatorReceiver);
            mChatAllocatorReceiver = null;
        }
    }

    private void bindGroupCreatedReceiver() {
        if (mGroupCreatedRcv == null) {
            mGroupCreatedRcv = new GroupCreatedReceiver();
            mGroupCreatedRcv.registerHandler(this);

            IntentFilter groupCreatedIntentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GROUP_CREATE_INTENT");
            groupCreatedIntentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mGroupCreatedRcv, groupCreatedIntentFilter);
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

            IntentFilter removeUsersFromGroupIntentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GROUP_REMOVED_USER_INTENT");
            removeUsersFromGroupIntentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mRemoveUsersFromGroupRcv, removeUsersFromGroupIntentFilter);
        }
    }

    private void unbindRemoveUsersFromGroupReceiver() {
        if (mRemoveUsersFromGroupRcv != null) {
            mRemoveUsersFromGroupRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mRemoveUsersFromGroupRcv);
            mRemoveUsersFromGroupRcv = null;
        }
    }

    private void bindUserUpdatedReceiver() {
        // No null check here: every call creates and registers a new receiver.
        mUserUpdatedReceiver = new UserUpdatedReceiver();
        mUserUpdatedReceiver.registerHandler(this);

        IntentFilter userUpdatedIntentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "UPDATEUSER_ADMIN_INTENT");
        userUpdatedIntentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mUserUpdatedReceiver, userUpdatedIntentFilter);
    }

    private void unbindUserUpdatedReceiver() {
        if (mUserUpdatedReceiver != null) {
            mUserUpdatedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mUserUpdatedReceiver);
            mUserUpdatedReceiver = null;
        }
    }

    private void bindErrorMessageReceiver() {
        // Like the user-update receiver, this one is created and registered on every call.
        mErrorRcv = new ErrorMessageReceiver();
        mErrorRcv.registerHandler(this);

        IntentFilter errorIntentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT");
        errorIntentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mErrorRcv, errorIntentFilter);
    }

    private void unbindErrorMessageReceiver() {
        if (mErrorRcv != null) {
            mErrorRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mErrorRcv);
            mErrorRcv = null;
        }
    }
    //endregion


    //region Handler methods
    @Override
    public void handleChatAllocatorMessage(String topic, int count) {
        // Replies for other topics are ignored.
        if (mTopic == null || !mTopic.equals(topic)) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The offset is the adapter's current item count, so the query returns the page
                // just older than what is shown. A page under 50 marks the history as fully
                // loaded, which stops further paging in onScrolled.
                final List<CommMessage> msgs = DbChatsManager.getMessagesFromTopic(topic, mAdapter.getItemCount(), false);
                if (msgs.size() < 50) {
                    mEndReached = true;
                }

                if (msgs.size() > 0) {
                    mAdapter.addOlderMessages(msgs);
                }
            }
        });
    }

    @Override
    public void handleGroupCreated(final Group group) {
        // left empty intentionally
    }

    @Override
    public void handleRemovedUsersFromGroup(final String topic, boolean isLeaveRequested, final List<User> users, final CommMessage msg) {
        // Acts only on this topic and only when the removal carries a message to show.
        if ((topic != null) && topic.equals(mTopic) && (msg != null)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateMessages(msg, false);
                    // Reloads the group with the same fallback as onCreate; if neither lookup
                    // finds it, the previous mGroup is kept.
                    Group group = DbManager.getInstance().getGroup(topic);
                    if (group == null && mPeerGroupId != null) {
                        group = DbManager.getInstance().getGroup(mPeerGroupId);
                        if (group != null) {
                            group.setTopic(topic);
                            group.setOwnerId(DbManager.getInstance().getPeerGroupOwner(topic));
                        }
                    }
                    if (group != null) {
                        mGroup = group;
                    }
                    // Removes the departed users from the drawer by id.
                    mDrawerMembersAdapter.removeGroupMembers(UsersHelper.getUserIds(users));
                }
            });
        }
    }

    @Override
    public void handleUserUpdated(final String userId) {
        // Only updates about the group owner matter; the record is re-read on the calling thread,
        // then the status icon and drawer row are updated on the UI thread.
        if (mUser != null && userId.equals(mUser.getId())) {
            mUser = DbManager.getInstance().getUser(userId);

            runOnUiThread(() -> {
                updateState(mUser.getState());

                mDrawerMembersAdapter.updateMember(userId);
            });
        }
    }

    @Override
    public void handleErrorMessage(StatusCode status, MessageType msgType) {
        // Errors are shown only for these message types; other types are ignored.
        switch (msgType) {
            case TEXT:
            case IMAGE:
            case VIDEO:
            case FILE:
            case REMOVE_ME_FROM_GROUP:
            case DELETE_GROUP:
                ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), status, msgType);
                break;
            default:
                break;
        }
    }
    //endregion

    //region Interface override methods
    @Override
    public void onClick(View v) {
        // Every view using this listener must carry an Integer tag; the value picks the action.
        int viewId = (int) v.getTag();
        switch (viewId) {
            case 10:
                sendMqttTextMessage(mInputEt.getText().toString());
                break;
            case 11:
                hideNewMessageIndicator();
                break;
            case 13:
                if (!mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    mDrawerLayout.openDrawer(Gravity.RIGHT);
                }
                break;
            case 16:
                if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    mDrawerLayout.closeDrawer(Gravity.RIGHT);
                }
                break;
            case 18:
                Intent intent = new Intent(this, SearchMessagesActivity.class);

                startActivity(intent);
                break;
            case 12:
                // The attachment menu is shown only when no fragment with its tag is attached, so
                // repeated taps cannot stack dialogs.
                if (getSupportFragmentManager().findFragmentByTag(ContextMenuDialogFragment.TAG) == null) {
                    mMenuDialogFragment.show(getSupportFragmentManager(), ContextMenuDialogFragment.TAG);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onSoftKeyboardOpened(int keyboardHeightInPx) {
        // left empty intentionally
    }

    @Override
    public void onSoftKeyboardClosed() {
        // left empty intentionally
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            // The keyboard's Done action sends the text; other actions return false and keep
            // default handling.
            case EditorInfo.IME_ACTION_DONE:
                sendMqttTextMessage(mInputEt.getText().toString());
                return true;
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // left empty intentionally
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // left empty intentionally
    }

    @Override
    public void afterTextChanged(Editable s) {
        // onTypingChanged is called only when the field goes from empty to non-empty or back, not
        // on every keystroke.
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

    /**
     * Handles scrolling: image loading pauses, the new-message indicator and badge follow position
     * 0, and older pages load near the top of the history.
     */
    private class MyOnScrollListener extends RecyclerView.OnScrollListener {

        /**
         * Set while the body runs, so a nested onScrolled call during it skips the work.
         */
        private boolean mMutex;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Glide requests pause while the list moves and resume when a callback reports no
            // vertical movement.
            if (Math.abs(dy) > 0) {
                GlideApp.with(MyApplication.Companion.getContext()).pauseRequests();
            } else {
                GlideApp.with(MyApplication.Companion.getContext()).resumeRequests();
            }

            if (!mMutex) {
                mMutex = true;

                mVisibleItemCount = mRecyclerView.getChildCount();
                mTotalItemCount = mLayoutManager.getItemCount();
                mFirstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();

                // In normal scrolling the indicator appears once the newest message leaves the
                // screen and hides on return to it. After new messages arrived, reaching position
                // 0 clears the badge instead.
                if (!mScrollingToFirst) {
                    if ((!mNewMessageIndicatorVisible) && (mFirstVisibleItem > 0)) {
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
                // A page counts as loaded once the item total grows past the total recorded at the
                // previous load.
                if (mLoadingMessages && (mTotalItemCount > mMessagesPreviousTotal)) {
                    mLoadingMessages = false;
                    mMessagesPreviousTotal = mTotalItemCount;
                }

                // Loads when ten or fewer items remain beyond the visible ones: with 120 items, 10
                // visible and first at 100, 110 is at most 110, so it loads.
                if (!mLoadingMessages && (mTotalItemCount - mVisibleItemCount <= (mFirstVisibleItem + 10))
                        && !mEndReached) {

                    // Takes the next page from the local database if it has one; otherwise asks
                    // the server for older messages.
                    List<CommMessage> msgs = DbChatsManager.getMessagesFromTopic(mTopic, mAdapter.getItemCount(), false);
                    if ((msgs != null) && (msgs.size() > 0)) {
                        mLoadingMessages = true;
                        mAdapter.addOlderMessages(msgs);
                    } else {
                        getOlderMessages();
                    }
                }

                // In the reversed list the last visible position is the oldest message on screen,
                // which sets the section label.
                checkSection(mLayoutManager.findLastVisibleItemPosition());
                mMutex = false;
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // Requests resume when scrolling stops, in case the last onScrolled reported movement.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                GlideApp.with(MyApplication.Companion.getContext()).resumeRequests();
            }
        }
    }
    //endregion

    private void getOlderMessages() {
        // The flag is set before the request so scrolling does not fire another one until the item
        // count grows.
        mLoadingMessages = true;
        // The adapter's oldest timestamp tells the server where to continue; the reply comes back
        // through handleChatAllocatorMessage.
        ChatMessageManager.allocateChatMessages(null, mTopic, mAdapter.getOldestTimestamp(), false);
    }
}
