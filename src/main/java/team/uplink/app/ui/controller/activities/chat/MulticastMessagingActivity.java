/*
 * Lets a user compose one message and send a copy to each of several peer-group topics. onCreate
 * reads a peer-group id and a user-id list from the intent extras or saved state, and loads the
 * group and one AdminPeerGroupDetail per target from DbManager. If any of these is missing, the
 * screen finishes. Text and media sends loop over mDetails and build one message per detail topic,
 * but only the last detail's copy is handed to onMessageSent. The incoming MQTT callbacks filter
 * on that same last topic, so the single list on screen follows one representative copy. Receivers
 * and the scroll listener are attached in onResume and removed in onPause.
 */
package team.uplink.app.ui.controller.activities.chat;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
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
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.listeners.LongClickedOnMessageListener;
import team.uplink.app.model.manager.MediaManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.ChatMessageManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.MediaRequestData;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.chat.ChatAllocatorReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.chat.ChatAllocatorHandler;
import team.uplink.app.mqtt.helper.CommMessageHelper;
import team.uplink.app.mqtt.objects.AdminPeerGroupDetail;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.ui.controller.activities.group.PeerGroupsActivity;
import team.uplink.app.ui.controller.activities.misc.ForwardMessageActivity;
import team.uplink.app.ui.controller.activities.misc.SearchMessagesActivity;
import team.uplink.app.ui.controller.activities.user.UserProfileActivity;
import team.uplink.app.ui.controller.adapters.chat.MessengerUserGroupAdapter;
import team.uplink.app.ui.controller.adapters.user.DrawerMembersAdapter;
import team.uplink.app.ui.controller.helper.ScrollingLinearLayoutManager;
import team.uplink.app.ui.controller.helper.Toaster;

/**
 * The activity is itself the handler for MQTT callbacks, clicks, editor actions, keyboard state
 * and long clicks. Most of the view and paging state it works on comes from the fields of
 * BaseMessagingActivity.
 */
public class MulticastMessagingActivity extends BaseMessagingActivity
        implements ChatAllocatorHandler, View.OnClickListener, SoftKeyboardStateHelper.SoftKeyboardStateListener,
        TextView.OnEditorActionListener, TextWatcher, LongClickedOnMessageListener, ErrorMessageHandler {

    /**
     * Holds one entry per recipient topic, in the order DbManager returned them. The last
     * element's topic is the one every incoming-message filter below compares against.
     */
    private List<AdminPeerGroupDetail> mDetails;
    private Group mGroup;
    private MyOnScrollListener mOnScrollListener;
    private String mPeerGroupId;
    private ChatAllocatorReceiver mChatAllocatorReceiver;
    /**
     * Is non-null only between bindErrorMessageReceiver and unbindErrorMessageReceiver. A fresh
     * receiver is created on every resume.
     */
    private ErrorMessageReceiver mErrorRcv;
    /**
     * Holds the recipient user ids. They feed the detail lookup in onCreate and the members drawer
     * list.
     */
    List<String> mUserIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messenger);

        // Without write access to external storage, the activity requests that it be finished.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            finish();
        }

        // While this stays true, the scroll listener's branch that loads older messages never
        // fires.
        mEndReached = true;
        // INIT makes onCreateOptionsMenu skip its show/hide toggling until the drawer has opened
        // or closed once.
        mRightDrawerState = DrawerState.INIT;

        mRecyclerView = findViewById(R.id.messenger_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        // The scroll listener treats position 0 as the newest end of the list. Reaching it hides
        // the new-message indicator.
        mLayoutManager = new ScrollingLinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mPeerGroupId = null;
        // A null bundle means a fresh launch, so the ids come from the intent. Otherwise they are
        // taken back from the state saved before recreation.
        if (savedInstanceState == null) {
            // opening the message activity
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mPeerGroupId = extras.getString("topic", null);
                mUserIds = extras.getStringArrayList("users");
            }
        } else {
            // restoring after recreate
            mPeerGroupId = savedInstanceState.getString("topic");
            mUserIds = savedInstanceState.getStringArrayList("users");
        }

        // Both the topic and the user list are required. Without either, nothing can be loaded, so
        // the screen closes before any view wiring.
        if (mPeerGroupId == null || mUserIds == null) {
            finish();
            return;
        }

        mGroup = DbManager.getInstance().getGroup(mPeerGroupId);
        mDetails = DbManager.getInstance().getAdminPeerGroupDetails(mPeerGroupId, mUserIds);

        // A group or detail list missing from the database also ends the activity. This is why
        // later code can dereference mGroup on the first resume.
        if (mGroup == null || mDetails == null) {
            finish();
            return;
        }

        mNewMessageIndicator = findViewById(R.id.messenger_new_message_indicator_rl);
        mNewMessageIndicator.setOnClickListener(this);
        // The integer tags set on views here and in onCreateOptionsMenu are the keys of the switch
        // in onClick: 10 send, 11 indicator, 12 attachment, 13 members, 16 close drawer, 18
        // search.
        mNewMessageIndicator.setTag(11);

        Point screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        // Places the indicator off screen to the right, at half a screen width past the edge. On a
        // 1080-pixel-wide display, x becomes 1620.
        mNewMessageIndicator.setX(screenSize.x * 1.5f);
        mNewMessageIndicatorVisible = false;

        // The unread-count argument is not used by this override, so an empty string is passed.
        initToolbar("");

        mInputEt = findViewById(R.id.message_prompt_et);

        mInputEt.setOnEditorActionListener(this);
        mInputEt.addTextChangedListener(this);
        // Tapping the text field while the emoji popup is open first restores the emoji button's
        // colours, then dismisses the popup, so the system keyboard can take over.
        mInputEt.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (mEmojiPopup.isShowing()) {
                    changeEmojiKeyboard(R.color.primary, R.color.grey_light);
                    mEmojiPopup.dismiss();
                }
            }
        });

        mInputEnter = findViewById(R.id.message_prompt_enter);
        mInputEnter.setOnClickListener(this);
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

        // Keyboard open/close events are delivered to this activity. Both callbacks are empty
        // here.
        SoftKeyboardStateHelper softKeyboardStateHelper = new SoftKeyboardStateHelper(findViewById(R.id.activity_messenger_root));
        softKeyboardStateHelper.addSoftKeyboardStateListener(this);

        // These run after mUserIds is set, because initDrawers reads it to build the members list.
        initEmojiView();
        initDrawers();
        initMenuFragment();
        initMessageBadge();
        initVoiceRecordView();

        // Don't execute the other things in the onResume() if this is the first run of the onResume() after onCreate()
        mOnCreateCalled = true;
    }

    /**
     * Sets up the toolbar with the broadcast title instead of a contact picture and name. It also
     * builds the fade animations that onCreateOptionsMenu uses, so it has to run before the menu
     * is first created.
     */
    @Override
    protected void initToolbar(String unreadCount) {
        mDrawerLayout = findViewById(R.id.drawer_layout);
        Toolbar toolbar = findViewById(R.id.messenger_toolbar);
        setSupportActionBar(toolbar);

        // When called from onCreate, mGroup has already been checked to be non-null, so this
        // branch always runs there.
        if(mGroup != null) {
            getSupportActionBar().setTitle(MyApplication.Companion.getContext().getString(R.string.broadcast));

            View toolbarImage = toolbar.findViewById(R.id.messenger_toolbar_image);
            toolbarImage.setVisibility(View.GONE);

            TextView toolbarTitle = toolbar.findViewById(R.id.messenger_toolbar_title);
            toolbarTitle.setText(MyApplication.Companion.getContext().getString(R.string.broadcast));

            View toolbarLayout = toolbar.findViewById(R.id.messenger_toolbar_layout);

            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mLinearInterpolator = new LinearInterpolator();
        mFadeInAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        mFadeInAnim.setInterpolator(mLinearInterpolator);
        mFadeOutAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        mFadeOutAnim.setInterpolator(mLinearInterpolator);

        toolbar.inflateMenu(R.menu.messenger);
    }

    @Override
    protected void onResume() {
        // Receivers are registered before the view state is refreshed, so callbacks arriving
        // during the refresh still reach this activity.
        bindBroadcastReceiver();

        if(mPeerGroupId != null) {
            // The same listener instance is reused so that onPause removes exactly the one added
            // here.
            if (mOnScrollListener == null) {
                mOnScrollListener = new MyOnScrollListener();
            }
            mRecyclerView.addOnScrollListener(mOnScrollListener);

            // mOnCreateCalled is true only on the first resume after onCreate. Later resumes
            // reload the group from the database and stamp it with the current topic and owner,
            // instead of rebuilding the adapter.
            if (!mOnCreateCalled) {
                // If we are not returning from onCreate(), but from some other activity lifecycle method
                Group contact = DbManager.getInstance().getGroup(mPeerGroupId);
                mGroup = contact;
                if (contact != null) {
                    mGroup.setTopic(mTopic);
                    mGroup.setOwnerId(DbManager.getInstance().getPeerGroupOwner(mTopic));
                }
            } else {
                // The adapter starts with an empty message list and the group's members and title.
                // It is created only on the first resume, so returning from another screen keeps
                // the loaded rows.
                mAdapter = new MessengerUserGroupAdapter(new ArrayList<>(), mGroup.getMembers(), this, mGroup.getTitle(), true,
                        new MediaClickListener(), this, new OnForwardClickListener(),
                        new OnQuoteClickListener(), this, new OnReactionsClickListener(), -1);
                mRecyclerView.setAdapter(mAdapter);

                // Refreshes the section header for the last visible position recorded so far.
                checkSection(mLastVisibleItem);
            }

            // Don't execute the other things in the onResume() if this is the first run of the onResume() after onCreate()
            mOnCreateCalled = false;

            if(mGroup != null) {
                // Shared media is sent once per recipient. Each file is stored through
                // DbChatsManager to obtain its id and then uploaded. For example, 2 files and 3
                // details give 6 stored and sent messages, but onMessageSent runs only twice, each
                // time with the last detail's copy.
                if(mIsSendMediaIntentReceived && mMediaRequestData != null) {
                    // The flag is cleared before sending, so a later resume cannot resend the same
                    // files.
                    mIsSendMediaIntentReceived = false;
                    MediaMessage mediaMessage = null;
                    for(MediaRequestData mediaRequestData : mMediaRequestData) {
                        for(AdminPeerGroupDetail adminPeerGroupDetail : mDetails) {
                            mediaMessage = MediaUtils.getMediaMessage(mediaRequestData.getFilePath(), mediaRequestData.getType(), adminPeerGroupDetail.getTopic(), mediaRequestData.getFilename(), mQuotedMessage, mediaRequestData.getText());
                            mediaMessage.setId(DbChatsManager.insertMessage(mediaMessage));

                            MediaManager.getInstance().sendMediaMessage(mediaMessage, mediaRequestData.getFilename());
                        }
                        onMessageSent(mediaMessage);
                    }
                    // The quote applies to the whole batch and is cleared only after every copy
                    // has been built with it.
                    setQuotedMessage(null);
                    mMediaRequestData = null;
                } else if(mIsMediaIntentReceived && mMediaRequestData != null) {
                    // Non-shared media picked inside the app goes through the base class path.
                    sendMediaFromIntent();
                }
            }
        }

        // The base onResume runs last, after this class has attached its listener and adapter.
        super.onResume();
    }

    @Override
    protected void bindBroadcastReceiver() {
        // The error receiver is bound ahead of the receivers registered by the base class.
        bindErrorMessageReceiver();

        super.bindBroadcastReceiver();
    }

    @Override
    protected void onPause() {
        // Mirrors onResume: receivers and the scroll listener come off while the activity is not
        // in the foreground.
        unbindBroadcastReceiver();
        mRecyclerView.removeOnScrollListener(mOnScrollListener);

        super.onPause();
    }

    @Override
    protected void unbindBroadcastReceiver() {
        // Safe to call repeatedly, because unbindErrorMessageReceiver does nothing once mErrorRcv
        // is null.
        unbindErrorMessageReceiver();

        super.unbindBroadcastReceiver();
    }

    @Override
    public void onBackPressed() {
        // Back closes overlays in a fixed priority: the members drawer, then the attachment menu,
        // then the emoji popup. Only when none of these is open does it leave.
        if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
        } else if (mMenuDialogFragment != null && mMenuDialogFragment.isAdded()) {
            mMenuDialogFragment.dismiss();
        } else if (mEmojiPopup != null && mEmojiPopup.isShowing()) {
            mEmojiPopup.dismiss();
        } else {
            // Leaving returns to the peer-groups screen with this topic as an extra, instead of
            // the previous back-stack entry.
            Intent intent = new Intent(this, PeerGroupsActivity.class);
            intent.putExtra("topic", mPeerGroupId);

            finish();
            startActivity(intent);
        }
    }

    // ------------------------------------------------------------------------
    // Drawers stuff

    private void initDrawers() {
        // Builds the right-hand members drawer from the users in mUserIds. A tap on a member opens
        // their profile using the String id stored in the row's tag.
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mRightDrawer = findViewById(R.id.messenger_nav_view_right);

        mDrawerRv = mRightDrawer.findViewById(R.id.messenger_members_rv);
        mDrawerRv.setHasFixedSize(true);
        mMembersLayoutManager = new LinearLayoutManager(this);
        mDrawerRv.setLayoutManager(mMembersLayoutManager);
        List<User> userList = DbManager.getInstance().getUsers(mUserIds);
        mDrawerMembersAdapter = new DrawerMembersAdapter(userList, mTopic, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String data = (String) v.getTag();

                Intent intent = new Intent(MulticastMessagingActivity.this, UserProfileActivity.class);
                intent.putExtra("userId", data);
                startActivity(intent);
            }
        });
        mDrawerRv.setAdapter(mDrawerMembersAdapter);

        // handle drawer open/close state
        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Only the right drawer changes the state. Setting it and invalidating the menu
                // makes onCreateOptionsMenu swap the members and attachment icons for the close
                // icon.
                if (drawerView != null && drawerView == mRightDrawer) {
                    mRightDrawerState = DrawerState.VISIBLE;
                    invalidateOptionsMenu();

                    // close the keyboard
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the soft keyboard so it does not cover the drawer.
                    inputManager.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (drawerView != null && drawerView == mRightDrawer) {
                    // Invalidating the menu here brings the members and attachment icons back and
                    // hides the close icon.
                    mRightDrawerState = DrawerState.INVISIBLE;
                    invalidateOptionsMenu();
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.messenger, menu);

        MenuItem item;

        item = menu.findItem(R.id.messenger_menu_item_search);
        item.getActionView().setTag(18);
        item.getActionView().setOnClickListener(this);
        // Search is wired up but kept hidden on this screen.
        item.setVisible(false);

        MenuItem closeDrawerItem = menu.findItem(R.id.messenger_menu_item_close);
        closeDrawerItem.getActionView().setTag(16);
        closeDrawerItem.getActionView().setOnClickListener(this);

        MenuItem membersItem = menu.findItem(R.id.messenger_menu_item_members);
        membersItem.getActionView().setTag(13);
        membersItem.getActionView().setOnClickListener(this);

        MenuItem attachmentItem = menu.findItem(R.id.messenger_menu_item_attachment);
        attachmentItem.getActionView().setTag(12);
        attachmentItem.getActionView().setOnClickListener(this);

        // Until the drawer changes state, every item keeps its default visibility and nothing is
        // animated. For example, once the drawer opens (VISIBLE), close is shown and faded in,
        // while members and attachment are hidden and faded out.
        if (mRightDrawerState != DrawerState.INIT) {
            boolean isVisible = (mRightDrawerState == DrawerState.VISIBLE);
            closeDrawerItem.setVisible(isVisible);
            membersItem.setVisible(!isVisible);
            attachmentItem.setVisible(!isVisible);

            if (isVisible) {
                membersItem.getActionView().startAnimation(mFadeOutAnim);
                attachmentItem.getActionView().startAnimation(mFadeOutAnim);
                closeDrawerItem.getActionView().startAnimation(mFadeInAnim);
            } else {
                closeDrawerItem.getActionView().startAnimation(mFadeOutAnim);
                membersItem.getActionView().startAnimation(mFadeInAnim);
                attachmentItem.getActionView().startAnimation(mFadeInAnim);
            }
        }

        return true;
    }

    // ------------------------------------------------------------------------
    // MQTT handlers and listeners
    private void bindErrorMessageReceiver() {
        // The filter action is the company prefix followed by ERROR_INTENT. The high priority lets
        // this ordered local receiver run ahead of lower-priority ones.
        mErrorRcv = new ErrorMessageReceiver();
        mErrorRcv.registerHandler(this);
        IntentFilter errorMessageFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT");
        errorMessageFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                .registerReceiver(mErrorRcv, errorMessageFilter);
    }

    private void unbindErrorMessageReceiver() {
        // Clearing mErrorRcv turns later calls into no-ops, so pause after a failed bind does not
        // unregister twice.
        if (mErrorRcv != null) {
            mErrorRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mErrorRcv);
            mErrorRcv = null;
        }
    }

    @Override
    public void handleChatAllocatorMessage(String topic, int count) {

    }

    @Override
    public void handleMessage(final CommMessage message) {
        // Only the copy addressed to the last detail's topic is shown. This matches the copy
        // passed to onMessageSent when sending, and keeps one row per multicast instead of one per
        // recipient. The update is posted to the UI thread, because these callbacks can arrive off
        // it.
        if (mDetails != null && mDetails.size() > 0 &&
                message.getTopic().equals(mDetails.get(mDetails.size() - 1).getTopic())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateMessages(message, false);
                }
            });
        }
    }

    @Override
    public void handleMessageStatusChange(final String topic, final String timestamp, final String messageId, boolean error) {

        // Status updates use the same last-topic filter, so only the row that is on screen gets
        // its timestamp updated.
        if (mDetails != null && mDetails.size() > 0 &&
                topic.equals(mDetails.get(mDetails.size() - 1).getTopic())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.updateMessage(timestamp, messageId);
                }
            });
        }
    }

    @Override
    public void handleFileUploaded(String topic, String fileUrl, String messageId) {
        // Matches the uploaded file to its row by message id and stores the returned URL.
        if (mDetails != null && mDetails.size() > 0 &&
                topic.equals(mDetails.get(mDetails.size() - 1).getTopic())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.updateMessage(fileUrl, messageId);
                }
            });
        }
    }

    @Override
    public void handleFileUploadError(final String topic, final String fileUrl) {
        // On a failed upload, the adapter is told by file URL alone, since no message id is given.
        if (mDetails != null && mDetails.size() > 0 &&
                topic.equals(mDetails.get(mDetails.size() - 1).getTopic())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.updateMessage(fileUrl);
                }
            });
        }
    }

    @Override
    public void handleErrorMessage(StatusCode errorCode, MessageType messageType) {
        // Only errors for sending or group-membership actions produce a visible message. Other
        // message types are ignored here.
        switch (messageType) {
            case TEXT:
            case IMAGE:
            case VIDEO:
            case FILE:
            case REMOVE_ME_FROM_GROUP:
            case DELETE_GROUP:
                ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), errorCode, messageType);
                break;
            default:
                break;
        }
    }
    // END of MQTT handlers and listeners
    // ------------------------------------------------------------------------

    // ------------------------------------------------------------------------
    // Listeners

    @Override
    public void onClick(View v) {
        // Every view routed to this listener carries an Integer tag set in onCreate or
        // onCreateOptionsMenu, so the cast reads one of those keys.
        int tag = (int) v.getTag();
        switch (tag) {
            case 16: // close drawer
                if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    mDrawerLayout.closeDrawer(Gravity.RIGHT);
                }
                break;

            case 10: // send message
                sendMqttTextMessage(mInputEt.getText().toString());
                break;

            case 12: // open attachment menu
                // The fragment manager is checked first so repeated taps do not add the menu
                // fragment a second time.
                if (getSupportFragmentManager().findFragmentByTag(ContextMenuDialogFragment.TAG) == null) {
                    mMenuDialogFragment.show(getSupportFragmentManager(), ContextMenuDialogFragment.TAG);
                }
                break;

            case 13: // open members drawer
                if (!mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    mDrawerLayout.openDrawer(Gravity.RIGHT);
                }
                break;

            case 18: // search
                Intent intent = new Intent(this, SearchMessagesActivity.class);
                startActivity(intent);
                break;

            case 11: // scroll down to new messages
                // Tapping the indicator hides it. The base method handles what happens to the
                // list.
                hideNewMessageIndicator();
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean consumed = false;

        // send message when user presses "enter"
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            sendMqttTextMessage(mInputEt.getText().toString());
            consumed = true;
        }

        return consumed;
    }

    @Override
    protected void sendTyping() {

    }

    @Override
    void sendMqttTextMessage(String text) {
        // The field is cleared before the length check, so blank input still empties it and
        // nothing is sent.
        mInputEt.setText("");

        if (text.length() > 0) {
            CommMessage commMessage = null;
            // Builds and sends one text message per recipient topic, all carrying the same quote.
            // With 3 details, 3 messages go out, and only the third is shown through
            // onMessageSent.
            for (AdminPeerGroupDetail detail : mDetails) {
                commMessage = CommMessageHelper.createNewTextMessage(text, detail.getTopic(), mQuotedMessage);
                ChatMessageManager.sendTextMessage(null, commMessage);
            }

            onMessageSent(commMessage);
            setQuotedMessage(null);
        }
    }

    /**
     * Pauses image loading while the list moves, keeps the new-message indicator and badge in step
     * with the position, and pages in older messages near the far end.
     */
    private class MyOnScrollListener extends RecyclerView.OnScrollListener {
        /**
         * Is set for the duration of onScrolled, so a call arriving while the body is still
         * running returns at once.
         */
        private boolean mMutex;

        MyOnScrollListener() {
            super();
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Any vertical movement pauses Glide requests. A callback with no vertical movement,
            // or an idle scroll state, resumes them.
            if (Math.abs(dy) > 0) {
                GlideApp.with(MyApplication.Companion.getContext()).pauseRequests();
            } else {
                GlideApp.with(MyApplication.Companion.getContext()).resumeRequests();
            }

            if (mMutex) {
                return;
            }
            mMutex = true;

            // load older messages
            mVisibleItemCount = mRecyclerView.getChildCount();
            mTotalItemCount = mLayoutManager.getItemCount();
            mFirstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();

            // During a normal scroll, the indicator appears once the newest item leaves view and
            // disappears when it returns. During a scroll to the newest item, reaching position 0
            // ends that mode and zeroes the badge count.
            if (!mScrollingToFirst) {
                if (!mNewMessageIndicatorVisible && mFirstVisibleItem > 0) {
                    showNewMessageIndicator();
                } else if (mNewMessageIndicatorVisible && mFirstVisibleItem == 0) {
                    hideNewMessageIndicator();
                }
            } else if (mFirstVisibleItem == 0) {
                mScrollingToFirst = false;
                mNewMsgCount = 0;
                setMsgBadge();
            }

            // A load counts as finished once the adapter holds more items than before it started.
            // The new total becomes the baseline for the next load.
            if (mLoadingMessages && mTotalItemCount > mMessagesPreviousTotal) {
                mLoadingMessages = false;
                mMessagesPreviousTotal = mTotalItemCount;
            }
            // Loads when the number of items beyond the visible ones is within 10 of the first
            // visible position. For example, total 50, visible 10 and first 30 gives 40 ≤ 40, so
            // the next page is read from mTopic starting at the adapter's current count.
            if (!mLoadingMessages && (mTotalItemCount - mVisibleItemCount)
                    <= (mFirstVisibleItem + 10) && !mEndReached) {
                List<CommMessage> commMessages = DbChatsManager.getMessagesFromTopic(mTopic, mAdapter.getItemCount(), false);
                if (commMessages != null && commMessages.size() > 0) {
                    mLoadingMessages = true;
                    mAdapter.addOlderMessages(commMessages);
                }
            }

            // Updates the section header from the last visible position on every scroll.
            checkSection(mLayoutManager.findLastVisibleItemPosition());

            mMutex = false;
        }

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                GlideApp.with(MyApplication.Companion.getContext()).resumeRequests();
            }
        }
    }

    // ------------------------------------------------------------------------
    // END of Listeners
    // ------------------------------------------------------------------------

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onLongClickedOnMessage(String messageId, String uid) {
        // Long-pressing one's own message copies it straight away, with no menu.
        if (MyUserManager.getInstance().isMyUserId(uid)) {
            copyToClipboard(messageId);
            return;
        }
        final String userId = uid;
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.clicked_on_message_title)
                .items(R.array.clicked_on_message_user_groups_items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        // Positions follow the order of the string array: 0 forwards, 1 copies, 2
                        // opens the sender's profile. A sender missing from the local database
                        // gets a toast instead of a profile screen.
                        switch (position) {
                            case 0:
                                Intent intent = new Intent(MulticastMessagingActivity.this, ForwardMessageActivity.class);
                                intent.putExtra("id", messageId);
                                startActivity(intent);
                                break;
                            case 1:
                                copyToClipboard(messageId);
                                break;
                            case 2:
                                if (userId != null && DbManager.getInstance().getUser(userId) != null) {
                                    Intent intentUser = new Intent(MulticastMessagingActivity.this, UserProfileActivity.class);
                                    intentUser.putExtra("userId", userId);
                                    startActivity(intentUser);
                                } else {
                                    Toaster.showToastShort(findViewById(android.R.id.content),
                                            getString(R.string.user_not_found));
                                }
                                break;
                            default:
                                break;
                        }
                    }
                })
                .show();
    }

    @Override
    public void onSoftKeyboardOpened(int keyboardSize) {

    }

    @Override
    public void onSoftKeyboardClosed() {

    }
}
