/*
 * Runs a chat screen between the signed-in user and one other user, built on a group whose topic
 * comes from the launch intent or from saved state. onCreate resolves the group and the other user
 * from the local database and wires the views. onResume then builds or refreshes the message list
 * and sends any pending media. Receivers bound in onResume and unbound in onPause pass server
 * events to the handle* methods, which update the shared fields mGroup, mOtherUser and
 * mIsOtherUserActive. When the other user is no longer a member, a send first re-adds them with a
 * group update, and the queued text or media goes out later from the group created or updated
 * handler.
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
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
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.mikepenz.iconics.IconicsColor;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.IconicsSize;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.yalantis.contextmenu.lib.ContextMenuDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.SoftKeyboardStateHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.listeners.LongClickedOnMessageListener;
import team.uplink.app.model.manager.MediaManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.ChatMessageManager;
import team.uplink.app.model.manager.messages.GroupsManager;
import team.uplink.app.model.manager.messages.UserMessagesManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.Gender;
import team.uplink.app.model.objects.enums.UserState;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.chat.ChatAllocatorReceiver;
import team.uplink.app.mqtt.bcreceiver.group.GroupCreatedReceiver;
import team.uplink.app.mqtt.bcreceiver.group.GroupUpdatedReceiver;
import team.uplink.app.mqtt.bcreceiver.group.RemovedUsersFromGroupReceiver;
import team.uplink.app.mqtt.bcreceiver.user.UserProfileReceiver;
import team.uplink.app.mqtt.bcreceiver.user.UserUpdatedReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.chat.ChatAllocatorHandler;
import team.uplink.app.mqtt.handler.group.GroupCreatedHandler;
import team.uplink.app.mqtt.handler.group.GroupUpdatedHandler;
import team.uplink.app.mqtt.handler.group.RemovedUsersFromGroupHandler;
import team.uplink.app.mqtt.handler.user.UserProfileHandler;
import team.uplink.app.mqtt.handler.user.UserUpdatedHandler;
import team.uplink.app.mqtt.objects.enums.AdminMessageType;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.communication.AdminCommMessage;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.mqtt.objects.messages.communication.TextMessage;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.activities.misc.SearchMessagesActivity;
import team.uplink.app.ui.controller.activities.user.UserProfileActivity;
import team.uplink.app.ui.controller.adapters.chat.MessengerGroupAdapter;
import team.uplink.app.ui.controller.adapters.chat.MessengerUserGroupAdapter;
import team.uplink.app.ui.controller.helper.ScrollingLinearLayoutManager;
import team.uplink.app.ui.controller.helper.Toaster;

/**
 * One instance receives broadcast callbacks, clicks, editor actions and text changes. onClick
 * tells clicks apart by Integer view tags: 10 send, 11 new-message indicator, 12 attachment, 14
 * delete or leave, 16 close and 18 search. Every view given this class as click listener therefore
 * needs such a tag, or the unboxing in onClick fails.
 */
public class OneOnOneMessagingActivity extends BaseMessagingActivity implements ChatAllocatorHandler, GroupCreatedHandler, GroupUpdatedHandler, UserProfileHandler, View.OnClickListener, SoftKeyboardStateHelper.SoftKeyboardStateListener, UserUpdatedHandler, TextView.OnEditorActionListener,
        TextWatcher, RemovedUsersFromGroupHandler, LongClickedOnMessageListener, ErrorMessageHandler {

    /**
     * Each receiver field is non-null only between its bind and unbind calls. Unbinding sets it
     * back to null, so the next bind registers a fresh receiver.
     */
    private ChatAllocatorReceiver mChatAllocatorReceiver;
    private GroupCreatedReceiver mGroupCreatedRcv;
    private GroupUpdatedReceiver mGroupUpdatedReceiver;
    private RemovedUsersFromGroupReceiver mRemoveUsersFromGroupRcv;
    private ErrorMessageReceiver mErrorRcv;

    /**
     * The group behind this chat, reloaded on later resumes and when members are removed. After
     * each load the signed-in user's own entry is removed, so getMembers() then lists only other
     * users.
     */
    private Group mGroup;
    /**
     * The other participant as stored locally. It is null when the id from the fixed members has
     * no database row, and the screen then treats the chat as one with a deleted user.
     */
    private User mOtherUser;
    /**
     * Id of the other participant, taken from the group's fixed members. The toolbar shows it as
     * the title when mOtherUser is null.
     */
    private String mOtherUserId;
    /**
     * True while mOtherUser is in the group's member list. Text and media go out directly only
     * while this holds; otherwise the other user is re-added first.
     */
    private boolean mIsOtherUserActive;
    /**
     * Set once a group update re-adding the other user has been sent. It tells the group created
     * and updated handlers that a queued text or media still has to be sent.
     */
    private boolean mCurrentlySending;
    /**
     * Message waiting for the other user to be re-added. The delayed send in the group handlers
     * clears it after sending.
     */
    CommMessage mMessageToSend;

    /**
     * Created on the first resume and reused after that. It is added in onResume and removed in
     * onPause, so it only listens while the screen is in front.
     */
    private MyOnScrollListener mOnScrollListener;
    private UserProfileReceiver mUserProfileReceiver;

    private UserUpdatedReceiver mUserUpdatedReceiver;

    /**
     * Resolves the topic, the group and the other user, then sets up the views. The finish() calls
     * for a missing topic, group or other-user id return at once, so the view setup can rely on
     * mGroup and mOtherUserId. The flag set at the end tells onResume that this is the first
     * resume and the list must be built from scratch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messenger);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            finish();
        }

        // Marks the chat kind in the inherited field before the list and the adapter are built.
        mGroupType = GroupType.ONE_ON_ONE;

        mRecyclerView = findViewById(R.id.messenger_recycler_view);
        mRecyclerView.setHasFixedSize(true);

        // Reverse layout: position 0 sits at the bottom and holds the newest message. This is why
        // later code treats index 0 as the newest entry and higher positions as older ones.
        mLayoutManager = new ScrollingLinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        this.mTopic = null;

        // A fresh start reads the topic from the launch extras. A re-created activity reads it
        // from saved state under the same "topic" key.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();

            if (extras != null) {
                this.mTopic = extras.getString("topic", null);
            }
        } else {
            this.mTopic = savedInstanceState.getString("topic");
        }

        if (this.mTopic != null) {
            mGroup = DbManager.getInstance().getGroup(mTopic);

            if (mGroup == null) {
                finish();
                return;
            } else {
                // remove your user entry
                for (int i = 0; i < mGroup.getMembers().size(); i++) {
                    if (MyUserManager.getInstance().isMyUserId(mGroup.getMembers().get(i).getId())) {
                        mGroup.getMembers().remove(i);
                        break;
                    }
                }
            }
        } else {
            finish();
            return;
        }

        // The new-message indicator is tagged 11, so a tap on it reaches hideNewMessageIndicator
        // through onClick.
        this.mNewMessageIndicator = findViewById(R.id.messenger_new_message_indicator_rl);
        mNewMessageIndicator.setOnClickListener(this);
        this.mNewMessageIndicator.setTag(11);
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // Places the indicator half a screen width beyond the right edge so it starts out of view.
        // For example, on a 1080-pixel-wide display x becomes 1620.
        mNewMessageIndicator.setX(size.x * 1.5f);
        this.mNewMessageIndicatorVisible = false;

        // Fixed members are stored as a JSON array of user ids. The first id that is not the
        // signed-in user's becomes the other participant, and its database row may be missing.
        if (mGroup.getFixedMembers() != null) {
            Gson gson = new Gson();
            List<String> fixedMembers = gson.fromJson(mGroup.getFixedMembers(), new TypeToken<List<String>>() {
            }.getType());

            for (String member : fixedMembers) {
                if (!MyUserManager.getInstance().isMyUserId(member)) {
                    this.mOtherUserId = member;
                    this.mOtherUser = DbManager.getInstance().getUser(mOtherUserId);
                    break;
                }
            }
        }

        // There are three outcomes. With no other id the screen closes. An id without a stored
        // user marks the chat inactive. Otherwise the chat is active only if that user is still in
        // the stripped member list, as judged by List.contains and so by User.equals.
        if (this.mOtherUserId == null && this.mOtherUser == null) {
            finish();
            return;
        } else if (this.mOtherUser == null) {
            this.mIsOtherUserActive = false;
        } else {
            // The status icon is hidden whenever a stored user exists, and updateState hides it
            // again on each profile or user update.
            findViewById(R.id.user_status_iv).setVisibility(View.GONE);
            this.mIsOtherUserActive = mGroup.getMembers().contains(mOtherUser);
        }

        // The title argument is ignored by this class's initToolbar, which takes the name from the
        // other user.
        initToolbar("");

        this.mInputEt = findViewById(R.id.message_prompt_et);
        mInputEt.setOnEditorActionListener(this);
        mInputEt.addTextChangedListener(this);

        // Tapping the input while the emoji popup is open closes the popup and restores the emoji
        // button colours.
        mInputEt.setOnClickListener(v -> {
            if (mEmojiPopup.isShowing()) {
                changeEmojiKeyboard(R.color.primary, R.color.grey_light);
                mEmojiPopup.dismiss();
            }
        });

        initQuotedView();

        this.mInputEnter = findViewById(R.id.message_prompt_enter);
        mInputEnter.setOnClickListener(this);
        // Tag 10 routes taps on the send button through onClick to sendMessage.
        this.mInputEnter.setTag(10);
        mInputEnter.setBackgroundTintList(ContextCompat.getColorStateList(MyApplication.Companion.getContext(), R.color.primary));

        this.mEmojiBtn = findViewById(R.id.messenger_emoji_btn);
        this.mEmojiBtnCardView = findViewById(R.id.messenger_emoji_btn_cv);
        this.mEmojiBtnIv = this.mEmojiBtn.findViewById(R.id.messenger_emoji_btn_iv);
        this.mEmojiBtnIv.setIcon(new IconicsDrawable(MyApplication.Companion.getContext()).icon(CommunityMaterial.Icon.cmd_emoticon_happy_outline).color(IconicsColor.colorRes(R.color.primary)).size(IconicsSize.dp(20)));

        this.mSectionTv = findViewById(R.id.section_tv);

        // The keyboard open and close callbacks are empty in this class, so keyboard changes have
        // no effect on this screen.
        SoftKeyboardStateHelper softKeyboardStateHelper =
                new SoftKeyboardStateHelper(findViewById(R.id.activity_messenger_root));
        softKeyboardStateHelper.addSoftKeyboardStateListener(this);

        initEmojiView();

        initDrawers();
        initMenuFragment();

        initMessageBadge();
        initVoiceRecordView();

        this.mOnCreateCalled = true;
    }

    /**
     * Called from onCreate and again on later resumes, so each call also rebuilds the fade
     * animations and inflates the toolbar menu. The title parameter is unused. The name comes from
     * mOtherUser, or from the raw id when that user is unknown.
     */
    @Override
    protected void initToolbar(String title) {
        mDrawerLayout = findViewById(R.id.drawer_layout);
        Toolbar toolbar = findViewById(R.id.messenger_toolbar);
        setSupportActionBar(toolbar);

        if (mOtherUser == null) {
            getSupportActionBar().setTitle(mOtherUserId);
        } else {
            getSupportActionBar().setTitle(mOtherUser.getName());
        }

        if (this.mGroup != null) {
            if (this.mOtherUser == null) {
                toolbar.findViewById(R.id.messenger_toolbar_image).setVisibility(View.GONE);
            } else {
                // The Glide signature joins the user id and the image timestamp. A new timestamp
                // gives a new cache key and forces a fresh download, while an unchanged one reuses
                // the cached picture.
                GlideApp.with(MyApplication.Companion.getContext())
                        .load(MediaUtils.getUserProfileGlideUrl(this.mOtherUser.getId()))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .dontAnimate()
                        .error(R.drawable.person_image_placeholder)
                        .placeholder(R.drawable.person_image_placeholder)
                        .signature(new ObjectKey(this.mOtherUser.getId() + this.mOtherUser.getImageTimestamp()))
                        .into((ImageView) toolbar.findViewById(R.id.messenger_toolbar_image));
            }
        }

        TextView titleTv = toolbar.findViewById(R.id.messenger_toolbar_title);

        if (this.mOtherUser == null) {
            titleTv.setText(this.mOtherUserId);
        } else {
            titleTv.setText(this.mOtherUser.getName());
        }

        View groupToolbarLayout = toolbar.findViewById(R.id.messenger_toolbar_layout);

        // The profile link is set only for a known other user, so the toolbar of a deleted user
        // does not react to taps.
        if (mGroup != null && this.mOtherUser != null) {
            groupToolbarLayout.setOnClickListener(view -> {
                Intent profileIntent = new Intent(OneOnOneMessagingActivity.this, UserProfileActivity.class);
                profileIntent.putExtra("userId", mOtherUserId);
                startActivity(profileIntent);
            });

            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.mLinearInterpolator = new LinearInterpolator();

        this.mFadeInAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);

        this.mFadeInAnim.setInterpolator(this.mLinearInterpolator);

        this.mFadeOutAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

        this.mFadeOutAnim.setInterpolator(this.mLinearInterpolator);

        // load menu
        toolbar.inflateMenu(R.menu.messenger);
    }

    /**
     * Typing notices carry only this chat's topic; the first argument is passed as null.
     */
    @Override
    protected void sendTyping() {
        ChatMessageManager.sendTyping(null, mTopic);
    }

    /**
     * Receivers are bound before any other step. The first resume after onCreate builds the
     * adapter from the database, while later resumes only add messages newer than those already
     * shown. After that it sends any pending media and clears the system notification and stored
     * count for this topic.
     */
    @Override
    protected void onResume() {
        bindBroadcastReceiver();

        if (this.mTopic != null) {

            // The listener is kept across pauses and added again on each resume, because onPause
            // removes it.
            if (this.mOnScrollListener == null) {
                this.mOnScrollListener = new MyOnScrollListener();
            }

            this.mRecyclerView.addOnScrollListener(this.mOnScrollListener);

            // Read before the count is reset to 0 at the end of this method, so the adapter still
            // gets the number of notifications that were pending.
            int notificationCount = NotificationsManager.getInstance().getGroupNotificationCount(this.mTopic);

            if (this.mOnCreateCalled) {
                // Offset 0 returns the newest page from the local store, with the newest message
                // first.
                List<CommMessage> messages = DbChatsManager.getMessagesFromTopic(this.mTopic, 0, false);

                // With no stored other user, a local admin note saying the user was deleted goes
                // in at index 0, the newest slot. Its timestamp is one above the newest message
                // and its id is the newest id plus "-1": after a message at 1699 with id "abc",
                // the note gets 1700 and "abc-1". An empty chat uses the current time instead.
                if (this.mOtherUser == null) {
                    if (messages.size() > 0) {
                        messages.add(0, AdminCommMessage.createNewMessage(mTopic, MyUserManager.getInstance().getClientId(), MyUserManager.getInstance().getUserId(), MyUserManager.getInstance().getUsername(), messages.get(0).getTimestamp() + 1, MyApplication.Companion.getContext().getString(R.string.user_deleted), MessageStatus.DELIVERED, -1, AdminMessageType.USER_DELETED, messages.get(0).getId() + "-1"));
                    } else {
                        messages.add(0, AdminCommMessage.createNewMessage(mTopic, MyUserManager.getInstance().getClientId(), MyUserManager.getInstance().getUserId(), MyUserManager.getInstance().getUsername(), MyApplication.Companion.getContext().getString(R.string.user_deleted), MessageStatus.DELIVERED, -1, AdminMessageType.USER_DELETED, System.currentTimeMillis() + mTopic + MyUserManager.getInstance().getClientId()));
                    }
                } else {
                    // A known other user triggers a profile request. The reply arrives through
                    // handleUserProfile, which may add a "not active" note.
                    UserMessagesManager.getUserProfile(null, this.mOtherUserId);
                }

                // The last argument is the topic's notification count minus one. For example, 3
                // pending notifications pass 2.
                mAdapter = new MessengerUserGroupAdapter(messages, this.mGroup.getMembers(), this, this.mGroup.getTitle(), false, new MediaClickListener(), this, new OnForwardClickListener(), new OnQuoteClickListener(), this, new OnReactionsClickListener(), notificationCount - 1);
                mRecyclerView.setAdapter(mAdapter);

                // With fewer than 50 local rows, older messages are also requested from the
                // server. They come back through handleChatAllocatorMessage.
                if (messages.size() < 50) {
                    getOlderMessages();
                }

                // Sets the section label for the inherited mLastVisibleItem once the list exists.
                checkSection(mLastVisibleItem);
            } else {
                // Later resumes reload the group, since its membership may have changed while the
                // screen was paused, and remove the own entry again.
                this.mGroup = DbManager.getInstance().getGroup(mTopic);

                if (mGroup == null) {
                    finish();
                } else {
                    // remove your user entry
                    for (int i = 0; i < mGroup.getMembers().size(); i++) {
                        if (MyUserManager.getInstance().isMyUserId(mGroup.getMembers().get(i).getId())) {
                            mGroup.getMembers().remove(i);
                            break;
                        }
                    }

                    List<CommMessage> messages = DbChatsManager.getMessagesFromTopic(this.mTopic, 0, false);
                    // Rows come newest first, so the walk stops at the first row that is not newer
                    // than the adapter's newest. Example: with an adapter newest of 1000 and
                    // database rows [1300, 1200, 1000, 900], newerMessages becomes [1300, 1200].
                    // The check on index 0 skips the walk when nothing new has arrived.
                    long newestTimestamp = mAdapter.getNewestTimestamp();
                    List<CommMessage> newerMessages = new ArrayList<>();

                    if (messages.size() > 0 && messages.get(0).getTimestamp() != newestTimestamp) {
                        for (CommMessage message : messages) {
                            if (message.getTimestamp() > newestTimestamp) {
                                newerMessages.add(message);
                            } else {
                                break;
                            }
                        }
                    }

                    if (newerMessages.size() > 0) {
                        mAdapter.addNewerMessages(newerMessages);

                        // Posted to the main thread so the decision runs after the adapter change.
                        // If the item at position 0 is visible, the list jumps to the newest
                        // message. Otherwise the badge grows by the new count, the indicator
                        // appears, and mScrollingToFirst is set so the scroll listener clears the
                        // badge once position 0 is reached.
                        Handler handler = new Handler();
                        handler.post(() -> {
                            if (mLayoutManager.findFirstVisibleItemPosition() < 1) {
                                scrollToFirstPosition();
                            } else {
                                mScrollingToFirst = true;
                                mNewMsgCount += newerMessages.size();
                                setMsgBadge();
                                showNewMessageIndicator();
                            }
                        });
                    } else {
                        ((MessengerGroupAdapter) mAdapter).setUnreadCount(-1);
                    }

                    // Rebuilds the toolbar and locks the drawer again; initToolbar ignores the
                    // title argument.
                    initToolbar(this.mGroup.getTitle());
                    initDrawers();
                }
            }

            // Cleared here so every later resume takes the refresh branch instead of rebuilding
            // the adapter.
            this.mOnCreateCalled = false;

            if (this.mGroup != null) {
                // The media flags and mMediaRequestData are inherited fields. A send-media request
                // goes out at once if the other user is a member, or after re-adding them as
                // sendMessage does. A plain media request goes through sendMediaFromIntent.
                if (mIsSendMediaIntentReceived && mMediaRequestData != null) {
                    if (mIsOtherUserActive) {
                        sendMedia();
                    } else {
                        if (mOtherUser == null) {
                            Toaster.showToastShort(findViewById(android.R.id.content), MyApplication.Companion.getContext().getString(R.string.user_not_existing_anymore));
                        } else {
                            Group group = new Group(mGroup);
                            group.addMember(this.mOtherUser);

                            // This flag tells the group handlers to call sendMedia once the re-add
                            // has been reported.
                            this.mCurrentlySending = true;

                            GroupsManager.updateGroup(null, group);
                        }
                    }
                } else if (mIsMediaIntentReceived && mMediaRequestData != null) {
                    sendMediaFromIntent();
                }
            }

            // The notification for this chat uses the topic's hashCode as its id, so this cancels
            // the system notification for the topic.
            NotificationManagerCompat.from(MyApplication.Companion.getContext()).cancel(this.mTopic.hashCode());

            NotificationsManager.getInstance().setGroupNotification(this.mTopic, 0);
        }

        super.onResume();
    }

    /**
     * Registers this class's seven receivers before the base class registers its own. Each
     * filter's action is the company prefix plus a fixed name, registered at SYSTEM_HIGH_PRIORITY
     * on the ordered local broadcast manager.
     */
    @Override
    protected void bindBroadcastReceiver() {
        bindChatAllocatorReceiver();
        bindGroupCreatedReceiver();
        bindGroupUpdatedReceiver();
        bindRemoveUsersFromGroupReceiver();
        bindPublicProfileReceiver();
        bindUserUpdatedReceiver();
        bindErrorMessageReceiver();

        super.bindBroadcastReceiver();
    }

    /**
     * Mirrors onResume. Removing the receivers and the scroll listener stops these callbacks while
     * the screen is paused, and the topic's notification count and the adapter's unread count are
     * reset.
     */
    @Override
    protected void onPause() {
        unbindBroadcastReceiver();
        this.mRecyclerView.removeOnScrollListener(this.mOnScrollListener);

        // The count is reset here as well as in onResume, so leaving the screen also leaves the
        // topic at 0.
        NotificationsManager.getInstance().setGroupNotification(mTopic, 0);
        ((MessengerGroupAdapter) mAdapter).setUnreadCount(-1);

        super.onPause();
    }

    @Override
    protected void unbindBroadcastReceiver() {
        unbindChatAllocatorReceiver();
        unbindGroupCreatedReceiver();
        unbindGroupUpdatedReceiver();
        unbindRemoveUsersFromGroupReceiver();
        unbindPublicProfileReceiver();
        unbindUserUpdatedReceiver();
        unbindErrorMessageReceiver();

        super.unbindBroadcastReceiver();
    }

    /**
     * Back first closes the context menu, then the emoji popup, and leaves the screen only when
     * neither is open. If this screen is the task root, it first starts MainActivity at the groups
     * tab, so the user lands on the groups list instead of leaving the task.
     */
    @Override
    public void onBackPressed() {
        if (this.mMenuDialogFragment != null && this.mMenuDialogFragment.isAdded()) {
            this.mMenuDialogFragment.dismiss();
        } else if (this.mEmojiPopup != null && this.mEmojiPopup.isShowing()) {
            this.mEmojiPopup.dismiss();
        } else {
            if (isTaskRoot()) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("pager_position", MainActivity.MAIN_GROUPS_FRAGMENT_INDEX);
                startActivity(intent);
            }

            finish();
        }
    }

    /**
     * Locks the drawer closed so it cannot be swiped open in this chat.
     */
    private void initDrawers() {
        this.mDrawerLayout = findViewById(R.id.drawer_layout);

        this.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * The state argument is unused; the status icon is hidden every time.
     */
    private void updateState(UserState userState) {
        findViewById(R.id.user_status_iv).setVisibility(View.GONE);
    }

    /**
     * Tags the action views so onClick can route them: 18 search, 14 delete or leave, 16 close, 12
     * attachment. Only the delete and attachment items stay visible. Edit, close and members are
     * hidden.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.messenger, menu);
        MenuItem searchItem = menu.findItem(R.id.messenger_menu_item_search);
        searchItem.getActionView().setTag(18);
        searchItem.getActionView().setOnClickListener(this);
        MenuItem deleteItem = menu.findItem(R.id.messenger_menu_item_delete_group);
        deleteItem.getActionView().setTag(14);
        deleteItem.getActionView().setOnClickListener(this);
        MenuItem editItem = menu.findItem(R.id.messenger_menu_item_edit_group);
        editItem.setVisible(false);
        MenuItem closeItem = menu.findItem(R.id.messenger_menu_item_close);
        closeItem.getActionView().setTag(16);
        closeItem.getActionView().setOnClickListener(this);
        MenuItem groupMembersItem = menu.findItem(R.id.messenger_menu_item_members);
        MenuItem attachmentItem = menu.findItem(R.id.messenger_menu_item_attachment);
        attachmentItem.getActionView().setTag(12);
        attachmentItem.getActionView().setOnClickListener(this);

        deleteItem.setVisible(true);
        attachmentItem.setVisible(true);
        closeItem.setVisible(false);
        groupMembersItem.setVisible(false);

        return true;
    }

    // BIND BROADCAST INTENTS

    private void bindChatAllocatorReceiver() {
        // The null check makes repeated binds do nothing while this receiver is registered.
        if (mChatAllocatorReceiver == null) {
            this.mChatAllocatorReceiver = new ChatAllocatorReceiver();
            this.mChatAllocatorReceiver.registerHandler(this);
            // Action names carry a per-company prefix, so only broadcasts built with the same
            // prefix match.
            IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "CHAT_ALLOCATOR_INTENT");
            // High priority on the ordered local broadcast manager places this receiver early in
            // the delivery order for its action.
            intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mChatAllocatorReceiver, intentFilter);
        }
    }

    private void unbindChatAllocatorReceiver() {
        if (this.mChatAllocatorReceiver != null) {
            this.mChatAllocatorReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(this.mChatAllocatorReceiver);
            this.mChatAllocatorReceiver = null;
        }
    }

    private void bindGroupCreatedReceiver() {
        // Same guard as the chat allocator bind: a second bind does nothing while the receiver
        // exists.
        if (mGroupCreatedRcv == null) {
            this.mGroupCreatedRcv = new GroupCreatedReceiver();
            this.mGroupCreatedRcv.registerHandler(this);
            IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GROUP_CREATE_INTENT");
            intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mGroupCreatedRcv, intentFilter);
        }
    }

    private void unbindGroupCreatedReceiver() {
        if (this.mGroupCreatedRcv != null) {
            this.mGroupCreatedRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(this.mGroupCreatedRcv);
            this.mGroupCreatedRcv = null;
        }
    }

    /**
     * Unlike the guarded binds, this one creates and registers a new receiver on every call and
     * replaces the field.
     */
    private void bindGroupUpdatedReceiver() {
        this.mGroupUpdatedReceiver = new GroupUpdatedReceiver();
        this.mGroupUpdatedReceiver.registerHandler(this);
        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GROUP_UPDATE_INTENT");
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mGroupUpdatedReceiver, intentFilter);
    }

    /**
     * Unregistering and nulling the field lets the next bind start over.
     */
    private void unbindGroupUpdatedReceiver() {
        if (this.mGroupUpdatedReceiver != null) {
            this.mGroupUpdatedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(this.mGroupUpdatedReceiver);
            this.mGroupUpdatedReceiver = null;
        }
    }

    private void bindRemoveUsersFromGroupReceiver() {
        if (mRemoveUsersFromGroupRcv == null) {
            this.mRemoveUsersFromGroupRcv = new RemovedUsersFromGroupReceiver();
            this.mRemoveUsersFromGroupRcv.registerHandler(this);
            IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GROUP_REMOVED_USER_INTENT");
            intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mRemoveUsersFromGroupRcv, intentFilter);
        }
    }

    private void unbindRemoveUsersFromGroupReceiver() {
        if (this.mRemoveUsersFromGroupRcv != null) {
            this.mRemoveUsersFromGroupRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(this.mRemoveUsersFromGroupRcv);
            this.mRemoveUsersFromGroupRcv = null;
        }
    }

    /**
     * Passes profile replies, such as the one requested in onResume, to handleUserProfile; it is
     * rebuilt on every bind.
     */
    private void bindPublicProfileReceiver() {
        this.mUserProfileReceiver = new UserProfileReceiver();
        this.mUserProfileReceiver.registerHandler(this);
        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "PROFILE_INTENT");
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mUserProfileReceiver, intentFilter);
    }

    private void unbindPublicProfileReceiver() {
        if (this.mUserProfileReceiver != null) {
            this.mUserProfileReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(this.mUserProfileReceiver);
            this.mUserProfileReceiver = null;
        }
    }

    /**
     * Passes user change events to handleUserUpdated; it is rebuilt on every bind.
     */
    private void bindUserUpdatedReceiver() {
        this.mUserUpdatedReceiver = new UserUpdatedReceiver();
        this.mUserUpdatedReceiver.registerHandler(this);
        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "UPDATEUSER_ADMIN_INTENT");
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mUserUpdatedReceiver, intentFilter);
    }

    private void unbindUserUpdatedReceiver() {
        if (this.mUserUpdatedReceiver != null) {
            this.mUserUpdatedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(this.mUserUpdatedReceiver);
            this.mUserUpdatedReceiver = null;
        }
    }

    /**
     * Passes server error codes to handleErrorMessage; it is rebuilt on every bind.
     */
    private void bindErrorMessageReceiver() {
        this.mErrorRcv = new ErrorMessageReceiver();
        this.mErrorRcv.registerHandler(this);

        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT");
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);

        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mErrorRcv, intentFilter);
    }

    private void unbindErrorMessageReceiver() {
        if (this.mErrorRcv != null) {
            this.mErrorRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(this.mErrorRcv);
            this.mErrorRcv = null;
        }
    }

    // BROADCAST HANDLING

    @Override
    public void handleChatAllocatorMessage(String topic, int firstMessagesCount) {
        // Replies for other chats are ignored, and the adapter is only touched on the UI thread.
        // The firstMessagesCount argument is not used.
        if (topic == null || !topic.equals(mTopic)) {
            return;
        }

        runOnUiThread(() -> {
            // Reads the next page after the rows already shown, at offset getItemCount(). A page
            // of fewer than 50 rows sets mEndReached, so the scroll listener stops asking for
            // more.
            List<CommMessage> messages = DbChatsManager.getMessagesFromTopic(topic, this.mAdapter.getItemCount(), false);

            if (messages.size() < 50) {
                mEndReached = true;
            }

            if (messages.size() > 0) {
                mAdapter.addOlderMessages(messages);
            }
        });
    }

    /**
     * Recomputes whether the other user is a member. If a send was waiting on the re-add, it runs
     * 500 ms later on the UI thread: pending media first, then the queued text, otherwise the
     * queued message is sent as media. mCurrentlySending is cleared afterwards.
     */
    @Override
    public void handleGroupCreated(Group group) {
        if (group.getTopic().equals(this.mTopic)) {
            if (mOtherUser == null) {
                this.mIsOtherUserActive = false;
            } else {
                this.mIsOtherUserActive = group.getMembers().contains(this.mOtherUser);
            }

            // Acts only when sendMessage or onResume deferred a send and something is still
            // queued.
            if (mCurrentlySending && (this.mMessageToSend != null || (mIsSendMediaIntentReceived && mMediaRequestData != null))) {
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(() -> {
                            if (mIsSendMediaIntentReceived && mMediaRequestData != null) {
                                sendMedia();
                            } else if (mMessageToSend instanceof TextMessage) {
                                sendMqttTextMessage(mMessageToSend.getText());
                                mMessageToSend = null;
                            } else {
                                // Any queued message that is not a TextMessage is cast to
                                // MediaMessage.
                                MediaManager.getInstance().sendMediaMessage((MediaMessage) mMessageToSend, null);
                                mMessageToSend = null;
                            }

                            mCurrentlySending = false;
                        });
                        // Cancelling inside the task ends the one-shot timer and its thread; the
                        // UI work has already been posted by then.
                        timer.cancel();
                    }
                }, 500);
            }
        }
    }

    /**
     * Handles the event the same way as handleGroupCreated, except that the pending send waits
     * 1000 ms instead of 500 ms.
     */
    @Override
    public void handleGroupUpdated(Group group) {
        if (group.getTopic().equals(this.mTopic)) {
            if (mOtherUser == null) {
                this.mIsOtherUserActive = false;
            } else {
                this.mIsOtherUserActive = group.getMembers().contains(this.mOtherUser);
            }

            if (mCurrentlySending && (this.mMessageToSend != null || (mIsSendMediaIntentReceived && mMediaRequestData != null))) {
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(() -> {
                            if (mIsSendMediaIntentReceived && mMediaRequestData != null) {
                                sendMedia();
                            } else if (mMessageToSend instanceof TextMessage) {
                                sendMqttTextMessage(mMessageToSend.getText());
                                mMessageToSend = null;
                            } else {
                                MediaManager.getInstance().sendMediaMessage((MediaMessage) mMessageToSend, null);
                                mMessageToSend = null;
                            }

                            mCurrentlySending = false;
                        });
                        timer.cancel();
                    }
                }, 1000);
            }
        }
    }
    /**
     * Acts only when the server sent an accompanying message for this topic. That message is shown
     * first. The group is then reloaded, the own entry removed, and mIsOtherUserActive recomputed,
     * which is false when no other user is stored.
     */
    @Override
    public void handleRemovedUsersFromGroup(String topic, boolean byAdmin, List<User> removedUsers, CommMessage message) {
        if (topic != null && topic.equals(mTopic)) {
            if (message != null) {
                runOnUiThread(() -> {
                    updateMessages(message, false);

                    this.mGroup = DbManager.getInstance().getGroup(topic);

                    if (this.mGroup != null) {
                        // remove your user entry
                        for (int i = 0; i < mGroup.getMembers().size(); i++) {
                            if (MyUserManager.getInstance().isMyUserId(mGroup.getMembers().get(i).getId())) {
                                mGroup.getMembers().remove(i);
                                break;
                            }
                        }

                        this.mIsOtherUserActive = mOtherUser != null && mGroup.getMembers().contains(mOtherUser);
                    }
                });
            }
        }
    }

    /**
     * Acts only on the other user's profile; only userId, lastActive and userState are used. A
     * negative lastActive adds a local "not active" note as the newest item, timestamped one above
     * the current newest adapter item (2001 after 2000). With an empty list the note is built with
     * the current time. The note reuses the USER_DELETED admin type.
     */
    @Override
    public void handleUserProfile(String userId, String name, Gender gender, long birthday, String position, Tag department, Tag site, List<Tag> tags, long lastActive, String phone, String mail, JsonObject extraAttributes, UserState userState) {

        if (this.mOtherUser != null && userId.equals(this.mOtherUser.getId())) {
            runOnUiThread(() -> {
                if (lastActive < 0) {
                    if (mAdapter.getItemCount() > 0) {
                        mAdapter.addNewerMessage(AdminCommMessage.createNewMessage(mTopic, MyUserManager.getInstance().getClientId(), MyUserManager.getInstance().getUserId(), MyUserManager.getInstance().getUsername(), mAdapter.getItemAt(0).getTimestamp() + 1, MyApplication.Companion.getContext().getString(R.string.user_not_active), MessageStatus.DELIVERED, -1, AdminMessageType.USER_DELETED, mAdapter.getItemAt(0).getId() + "-1"));
                    } else {
                        mAdapter.addNewerMessage(AdminCommMessage.createNewMessage(mTopic, MyUserManager.getInstance().getClientId(), MyUserManager.getInstance().getUserId(), MyUserManager.getInstance().getUsername(), MyApplication.Companion.getContext().getString(R.string.user_not_active), MessageStatus.DELIVERED, -1, AdminMessageType.USER_DELETED, System.currentTimeMillis() + mTopic + MyUserManager.getInstance().getClientId()));
                    }
                }

                // updateState ignores the state and only hides the status icon.
                updateState(userState);
            });
        }
    }

    @Override
    public void handleUserUpdated(String userId) {
        if (this.mOtherUser != null && userId.equals(this.mOtherUser.getId())) {
            // Replaces mOtherUser with the fresh database row on the calling thread, before the
            // posted UI update reads its state.
            this.mOtherUser = DbManager.getInstance().getUser(userId);

            runOnUiThread(() -> updateState(this.mOtherUser.getState()));
        }

    }

    /**
     * Shows errors only for text, image, video, file, leave and delete requests; every other
     * message type is ignored on this screen.
     */
    @Override
    public void handleErrorMessage(StatusCode statusCode, MessageType messageType) {
        switch (messageType) {
            case TEXT:
            case IMAGE:
            case VIDEO:
            case FILE:
            case REMOVE_ME_FROM_GROUP:
            case DELETE_GROUP:
                ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), statusCode, messageType);
                break;
            default:
                break;
        }
    }

    /**
     * Sends the input text right away when the other user is a member. For a stored non-member, it
     * sends the group with that user added and keeps the text in a TextMessage whose other fields
     * are empty, for the group handlers to send later. With no stored user it only shows a toast.
     */
    private void sendMessage() {
        if (this.mIsOtherUserActive) {
            // Cleared because this send needs no re-add.
            this.mCurrentlySending = false;
            sendMqttTextMessage(this.mInputEt.getText().toString());
        } else {
            if (mOtherUser == null) {
                Toaster.showToastShort(findViewById(android.R.id.content), MyApplication.Companion.getContext().getString(R.string.user_not_existing_anymore));
            } else {
                Group group = new Group(this.mGroup);
                group.addMember(this.mOtherUser);

                this.mCurrentlySending = true;
                this.mMessageToSend = new TextMessage(
                        null,
                        null,
                        null,
                        null,
                        null,
                        -1,
                        this.mInputEt.getText().toString(),
                        null,
                        -1,
                        null,
                        null,
                        null,
                        false,
                        null
                );

                // The reply to this update reaches handleGroupCreated or handleGroupUpdated, which
                // sends mMessageToSend after its delay.
                GroupsManager.updateGroup(null, group);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch ((Integer) v.getTag()) {
            // The own entry was removed from mGroup, so a size of 0 means the other user has left
            // too. In that case the owner deletes the chat, and anyone else leaves it.
            case 14:
                // LEAVE GROUP
                if (MyUserManager.getInstance().isMyUserId(this.mGroup.getOwnerId()) && this.mGroup.getMembers().size() == 0) {
                    showDeleteDialog();
                } else {
                    showLeaveGroupDialog();
                }
                break;
            case 18:
                startActivity(new Intent(this, SearchMessagesActivity.class));
                break;
            case 11:
                hideNewMessageIndicator();
                break;
            case 12:
                // Shows the attachment menu only if no fragment with its tag is present, so
                // repeated taps do not add a second one.
                if (getSupportFragmentManager().findFragmentByTag(ContextMenuDialogFragment.TAG) == null) {
                    this.mMenuDialogFragment.show(getSupportFragmentManager(), ContextMenuDialogFragment.TAG);
                }

                break;
            case 10:
                sendMessage();
                break;
            default:
                break;
        }
    }

    /**
     * The keyboard's Done action sends the same way the send button does. Any other action returns
     * false and gets the default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            sendMessage();
            return true;
        }

        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // onTypingChanged runs only when the empty/non-empty state flips, not on every keystroke.
        // The voice record control is hidden while text exists and shown again once the field is
        // empty.
        if (editable.length() > 0) {
            if (!mTyping) {
                onTypingChanged(true);
            }
            this.mCurrentTextExisting = true;

            if (mRecordLayout != null) {
                mRecordLayout.setVisibility(View.GONE);
            }
        } else {
            if (mTyping) {
                onTypingChanged(false);
            }
            this.mCurrentTextExisting = false;

            if (mRecordLayout != null) {
                mRecordLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSoftKeyboardOpened(int keyboardHeight) {

    }

    @Override
    public void onSoftKeyboardClosed() {

    }

    /**
     * After confirmation the delete request is sent and the screen closes at once, without waiting
     * for a reply.
     */
    private void showDeleteDialog() {
        new MaterialDialog.Builder(OneOnOneMessagingActivity.this)
                .content(R.string.leave_and_delete_group)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .cancelable(true)
                .onPositive((dialog, which) -> {
                    GroupsManager.deleteGroup(null, mGroup.getTopic());

                    finish();
                })
                .show();
    }

    /**
     * After confirmation the leave request is sent and the screen closes at once, without waiting
     * for a reply.
     */
    private void showLeaveGroupDialog() {
        new MaterialDialog.Builder(OneOnOneMessagingActivity.this)
                .content(R.string.leave_group)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .cancelable(true)
                .onPositive((dialog, which) -> {
                    GroupsManager.removeMeFromGroup(null, mGroup.getTopic());

                    finish();
                })
                .show();
    }

    /**
     * As the list scrolls, it loads older messages page by page, shows or hides the new-message
     * indicator, and updates the section label.
     */
    private class MyOnScrollListener extends RecyclerView.OnScrollListener {
        /**
         * Guards against re-entry: an onScrolled call that arrives while the body is still running
         * skips the paging and indicator logic.
         */
        private boolean mMutex;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Glide loads pause during vertical motion. They resume when a callback reports no
            // vertical movement or when scrolling goes idle.
            if (Math.abs(dy) > 0) {
                GlideApp.with(MyApplication.Companion.getContext()).pauseRequests();
            } else {
                GlideApp.with(MyApplication.Companion.getContext()).resumeRequests();
            }

            if (!this.mMutex) {
                this.mMutex = true;

                mVisibleItemCount = mRecyclerView.getChildCount();
                mTotalItemCount = mLayoutManager.getItemCount();
                mFirstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();

                // Normally the indicator shows when the newest message at position 0 is off screen
                // and hides when it is back. While a jump to the newest is in progress, reaching
                // position 0 resets the new-message count and the badge.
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

                // A pending load counts as done once the item count has grown beyond the total
                // recorded at the previous load.
                if (mLoadingMessages && mTotalItemCount > mMessagesPreviousTotal) {
                    mLoadingMessages = false;
                    mMessagesPreviousTotal = mTotalItemCount;
                }

                // Loads more when the oldest visible item is within about ten items of the end.
                // Example: 60 items, 8 visible and first visible 45 give 52 <= 55, so a load
                // starts; first visible 30 gives 52 <= 40, so no load. Nothing loads once
                // mEndReached is set.
                if (!mLoadingMessages && (mTotalItemCount - mVisibleItemCount) <= (mFirstVisibleItem + 10) && !mEndReached) {

                    // The offset is the number of items shown, so this page continues right after
                    // them.
                    List<CommMessage> messages = DbChatsManager.getMessagesFromTopic(mTopic, mAdapter.getItemCount(), false);

                    if (messages != null && messages.size() > 0) {
                        mLoadingMessages = true;
                        mAdapter.addOlderMessages(messages);
                    } else {
                        // With no local page left, the server is asked. handleChatAllocatorMessage
                        // sets mEndReached when a short page comes back.
                        getOlderMessages();
                    }
                }

                // The section label follows the highest visible position, which in this reverse
                // list is the oldest message on screen.
                checkSection(mLayoutManager.findLastVisibleItemPosition());

                this.mMutex = false;
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // Going idle always resumes Glide, which covers the case where the last onScrolled
            // still saw movement.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                GlideApp.with(MyApplication.Companion.getContext()).resumeRequests();
            }
        }
    }

    /**
     * Marks a load as in progress and asks the server for messages older than the adapter's oldest
     * timestamp. The results arrive through handleChatAllocatorMessage, which reads them from the
     * database.
     */
    private void getOlderMessages() {
        this.mLoadingMessages = true;
        ChatMessageManager.allocateChatMessages(null, mTopic, mAdapter.getOldestTimestamp(), false);
    }
}
