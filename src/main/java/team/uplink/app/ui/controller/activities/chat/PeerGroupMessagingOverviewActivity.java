/*
 * Shows one combined, paged message list for a peer group: the messages on the topics of every
 * other member's entry, with the newest at adapter position 0. onCreate resolves the group id,
 * loads the group and its entries, and drops the current user's own entry. onResume binds six
 * broadcast receivers, then either builds a fresh adapter and asks for the first older page, or,
 * on a later resume, reloads the entries and asks for the newest page. Pages come back through
 * handleMessagesAcross, and mCheckingForNewerMessages decides whether a page is merged as newer
 * messages or appended as older ones. Live message, status, edit and delete events are applied
 * only when their topic matches an entry, while the scroll listener drives paging, the new-message
 * indicator, the badge and the floating date header.
 */
package team.uplink.app.ui.controller.activities.chat;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.listeners.LongClickedOnMessageListener;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.ChatMessageManager;
import team.uplink.app.model.manager.messages.MyMessageManager;
import team.uplink.app.model.manager.messages.UserMessagesManager;
import team.uplink.app.model.objects.DoneMark;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.PeerGroupEntry;
import team.uplink.app.model.objects.enums.UserCrime;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.chat.MessageDeletedReceiver;
import team.uplink.app.mqtt.bcreceiver.chat.MessageReceiver;
import team.uplink.app.mqtt.bcreceiver.chat.MessageStatusReceiver;
import team.uplink.app.mqtt.bcreceiver.chat.MessageUpdatedReceiver;
import team.uplink.app.mqtt.bcreceiver.chat.MessagesAcrossPeerReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.chat.MessageDeletedHandler;
import team.uplink.app.mqtt.handler.chat.MessageHandler;
import team.uplink.app.mqtt.handler.chat.MessageStatusHandler;
import team.uplink.app.mqtt.handler.chat.MessageUpdatedHandler;
import team.uplink.app.mqtt.handler.chat.MessagesAcrossPeerHandler;
import team.uplink.app.mqtt.handler.group.GroupCreatedHandler;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.ui.controller.activities.group.PeerGroupsActivity;
import team.uplink.app.ui.controller.activities.misc.ForwardMessageActivity;
import team.uplink.app.ui.controller.activities.misc.SearchMessagesActivity;
import team.uplink.app.ui.controller.activities.user.UserProfileActivity;
import team.uplink.app.ui.controller.adapters.chat.PeerGroupMessagesOverviewAdapter;
import team.uplink.app.ui.controller.helper.AnimationHelper;
import team.uplink.app.ui.controller.helper.ScrollingLinearLayoutManager;
import team.uplink.app.ui.controller.helper.Toaster;

public class PeerGroupMessagingOverviewActivity extends MessagesAcrossActivtiy implements MessageHandler, MessageStatusHandler,
        MessageDeletedHandler, MessageUpdatedHandler, MessagesAcrossPeerHandler, GroupCreatedHandler, View.OnClickListener,
        LongClickedOnMessageListener, ErrorMessageHandler {

    /**
     * Set only at the end of a successful onCreate. onResume reads it to tell the first resume
     * (new adapter, first older page) from a later one (reload entries, fetch newest), then clears
     * it.
     */
    boolean mOnCreateCalled = false;
    RecyclerView mRecyclerView;
    private MessageReceiver mMsgReceiver;
    private MessageStatusReceiver mMessageStatusRcv;
    private MessageDeletedReceiver mMessageDeletedReceiver;
    private MessageUpdatedReceiver mMessageUpdatedReceiver;
    private MessagesAcrossPeerReceiver mMessagesAcrossPeerReceiver;
    private ErrorMessageReceiver mErrorRcv;
    private String mPeerGroupId;
    private Group mPeerGroup;
    /**
     * The peer group's entries with the current user's own entry removed. Incoming events are kept
     * only if their topic equals one of these entries' detail topics, and notifications are
     * cleared for their group topics. It stays null until a group has been loaded.
     */
    private List<PeerGroupEntry> mAllEntries;
    /**
     * Detail topics of mAllEntries, collected in the same order as the entries that were kept.
     */
    private List<String> mTopics;
    ScrollingLinearLayoutManager mLayoutManager;
    /**
     * Scroll metrics refreshed by MyOnScrollListener. mLastVisibleItem is also the last position
     * checkSection handled, so the section header is only recomputed when that position changes;
     * it starts at 0.
     */
    int mFirstVisibleItem, mVisibleItemCount, mTotalItemCount, mLastVisibleItem;
    /**
     * Item count recorded when the scroll listener last saw a load finish. A later count above it
     * marks the pending load as done.
     */
    int mMessagesPreviousTotal = 0;
    /**
     * Starts true, so no page is requested by scrolling until the first load has delivered items
     * or handleMessagesAcross clears it.
     */
    boolean mLoadingMessages = true;
    /**
     * Set once an older page arrives with fewer than 50 messages. After that the scroll listener
     * stops requesting older pages.
     */
    boolean mEndReached;
    /**
     * Messages that arrived while the list was scrolled away from position 0. setMsgBadge shows
     * this value, and a scroll back to position 0 resets it.
     */
    int mNewMsgCount = 0;
    private TextView mBadgeTv;
    private ImageView mBadgeIv;
    private TextView mSectionTv;
    /**
     * Timestamp of the message whose date the section label currently shows; -1 until a label has
     * been set.
     */
    long mLastSectionTimestamp = -1L;
    private PeerGroupMessagesOverviewAdapter mAdapter;
    private MyOnScrollListener mOnScrollListener;
    View mNewMessageIndicator;
    /**
     * mNewMessageIndicatorVisible records whether the indicator has been slid in, so show and hide
     * each animate only once. mScrollingToFirst stays true while a jump to position 0 is in
     * progress, and it keeps the scroll listener from toggling the indicator until position 0 is
     * reached.
     */
    boolean mNewMessageIndicatorVisible, mScrollingToFirst;
    LinearInterpolator mLinearInterpolator;
    Animation mFadeInAnim, mFadeOutAnim;
    /**
     * Selects how handleMessagesAcross treats its list: true means keep only messages newer than
     * the adapter's newest one, false means append the list as an older page.
     */
    private boolean mCheckingForNewerMessages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_messenger_overview);

        // finish() does not return from onCreate, so the setup below still runs after it is called
        // here.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            finish();
        }

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView = findViewById(R.id.messenger_recycler_view);
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new ScrollingLinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mPeerGroupId = null;
        // After recreation, the id saved by onSaveInstanceState takes precedence over the intent.
        // On first launch it comes from the "topic" extra, and a missing extra leaves it null so
        // the activity finishes below.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mPeerGroupId = extras.getString("topic", null);
            }
        } else {
            mPeerGroupId = savedInstanceState.getString("topic", null);
        }

        if (mPeerGroupId != null) {
            mPeerGroup = DbManager.getInstance().getGroup(mPeerGroupId);
            if (mPeerGroup != null) {

                mAllEntries = DbManager.getInstance().getPeerGroupEntries(mPeerGroupId);

                // Removes the current user's entry in place. The i-- after remove makes the loop
                // re-check the slot that the next element shifted into. Example: [A, me, B] at i=1
                // becomes [A, B], i drops to 0, and the loop's i++ then examines B at index 1.
                int i;
                mTopics = new ArrayList<>();
                for (i = 0; i < mAllEntries.size(); i++) {
                    if (MyUserManager.getInstance().isMyUserId(mAllEntries.get(i).getUser().getId())) {
                        mAllEntries.remove(i);
                        i--;
                    } else {
                        mTopics.add(mAllEntries.get(i).getDetail().getTopic());
                    }
                }

                mNewMessageIndicator = findViewById(R.id.messenger_new_message_indicator_rl);
                mNewMessageIndicator.setOnClickListener(this);
                // Tag 11 is the value onClick switches on to recognise the indicator.
                mNewMessageIndicator.setTag(11);
                Point point = new Point();
                getWindowManager().getDefaultDisplay().getSize(point);
                // Parks the indicator off the right edge until showNewMessageIndicator slides it
                // in; on a 1080 px wide display its x becomes 1620.
                mNewMessageIndicator.setX(point.x * 1.5f);
                mNewMessageIndicatorVisible = false;

                mSectionTv = findViewById(R.id.section_tv);

                initToolbar("");
                initMessageBadge();

                // Reached only when the group loaded. Every finish() path in this method leaves
                // the flag false.
                mOnCreateCalled = true;
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same "topic" key that onCreate reads back, so a recreated activity
        // reopens the same group.
        outState.putString("topic", mPeerGroupId);
    }

    /**
     * Makes the layout toolbar the action bar and shows the group title both as the action bar
     * title and in the toolbar's own title view, with its image view hidden. It also builds the
     * linear-interpolated fade-in and fade-out animations and inflates the messenger menu into the
     * toolbar. It runs from onCreate and again from onResume's reload path, which repeats all of
     * these steps.
     */
    protected void initToolbar(String title) {
        Toolbar toolbar = findViewById(R.id.messenger_toolbar);
        setSupportActionBar(toolbar);

        if (mPeerGroup != null) {
            getSupportActionBar().setTitle(mPeerGroup.getTitle());

            View ivImage = toolbar.findViewById(R.id.messenger_toolbar_image);
            ivImage.setVisibility(View.GONE);
            TextView tvTitle = toolbar.findViewById(R.id.messenger_toolbar_title);
            tvTitle.setText(mPeerGroup.getTitle());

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
        // The receivers are bound before any page is requested below, and onPause unbinds them
        // again.
        bindBroadcastReceiver();

        if (mPeerGroupId != null) {
            // The listener is created once and reused, so onPause's removeOnScrollListener removes
            // the same instance that was added here.
            if (mOnScrollListener == null) {
                mOnScrollListener = new MyOnScrollListener();
            }
            mRecyclerView.addOnScrollListener(mOnScrollListener);

            mPeerGroup.getMessageCount();

            // First resume after onCreate: a new empty adapter replaces any old one, and
            // getOlderMessages asks for the page before its oldest timestamp.
            // mCheckingForNewerMessages is false at this point, so handleMessagesAcross appends
            // that reply as an older page.
            if (mOnCreateCalled) {
                mAdapter = new PeerGroupMessagesOverviewAdapter(new ArrayList<>(), this, new MediaClickListener(), new OnForwardClickListener(), new OnQuoteClickListener(), new OnReactionsClickListener());
                mRecyclerView.setAdapter(mAdapter);
                getOlderMessages();
                mCheckingForNewerMessages = false;
                checkSection(mLastVisibleItem);
            } else {
                // Any later resume keeps the current adapter and its contents. The group and its
                // entries are reread from the database, and mCheckingForNewerMessages is set
                // before getLatestMessages, so the reply is reduced to messages newer than those
                // already shown.
                if (mPeerGroupId != null) {
                    mPeerGroup = DbManager.getInstance().getGroup(mPeerGroupId);
                    if (mPeerGroup != null) {

                        mAllEntries = DbManager.getInstance().getPeerGroupEntries(mPeerGroupId);

                        int i;
                        mTopics = new ArrayList<>();
                        for (i = 0; i < mAllEntries.size(); i++) {
                            if (MyUserManager.getInstance().isMyUserId(mAllEntries.get(i).getUser().getId())) {
                                mAllEntries.remove(i);
                                i--;
                            } else {
                                mTopics.add(mAllEntries.get(i).getDetail().getTopic());
                            }
                        }

                        mCheckingForNewerMessages = true;
                        getLatestMessages();

                        initToolbar("");
                    } else {
                        finish();
                    }
                }
            }

            // Cleared so every following resume takes the reload branch above.
            mOnCreateCalled = false;

            // On a background thread, each entry's system notification is cancelled using the hash
            // code of its group topic as the notification id. Then 0 is passed to
            // setGroupNotification for that topic.
            if (mPeerGroup != null && mAllEntries != null) {
                new Thread() {
                    public void run() {
                        for (PeerGroupEntry entry : mAllEntries) {
                            NotificationManagerCompat notificationManager =
                                    NotificationManagerCompat.from(MyApplication.Companion.getContext());
                            notificationManager.cancel(entry.getGroup().getTopic().hashCode());
                            NotificationsManager.getInstance().setGroupNotification(entry.getGroup().getTopic(), 0);
                        }
                    }
                }.start();
            }

        }

        super.onResume();
    }

    /**
     * Registers all six receivers in a fixed order; unbindBroadcastReceiver undoes them in the
     * same order.
     */
    protected void bindBroadcastReceiver() {
        bindMessageReceiver();
        bindMessageStatusReceiver();
        bindMessageDeletedReceiver();
        bindMessageUpdatedReceiver();
        bindMessagesAcrossPeerReceiver();
        bindErrorMessageReceiver();
    }

    @Override
    protected void onPause() {
        // Unbinding here means no message, status, edit, delete, page or error events reach this
        // activity while it is paused.
        unbindBroadcastReceiver();

        mRecyclerView.removeOnScrollListener(mOnScrollListener);

        // Passes 0 to setGroupNotification for every entry's group topic again, on a background
        // thread, when the user leaves the screen.
        if (mPeerGroup != null && mAllEntries != null) {
            new Thread() {
                public void run() {
                    for (PeerGroupEntry entry : mAllEntries) {
                        NotificationsManager.getInstance().setGroupNotification(entry.getGroup().getTopic(), 0);
                    }
                }
            }.start();
        }

        // mAdapter is used without a null check, so onPause relies on onResume having created the
        // adapter first.
        mAdapter.setUnreadCount(-1);

        super.onPause();
    }

    protected void unbindBroadcastReceiver() {
        unbindMessageReceiver();
        unbindMessageStatusReceiver();
        unbindMessageDeletedReceiver();
        unbindMessageUpdatedReceiver();
        unbindMessagesAcrossPeerReceiver();
        unbindErrorMessageReceiver();
    }

    @Override
    public void onBackPressed() {

        // When this activity is the only one in its task, the peer group list is started with the
        // same topic before finishing, so going back does not leave the task empty.
        if (isTaskRoot()) {
            Intent i = new Intent(this, PeerGroupsActivity.class);
            i.putExtra("topic", mPeerGroupId);
            startActivity(i);
        }
        finish();
    }

    /**
     * Acts only on a valid position that differs from the last one handled. The message at that
     * position is the oldest one visible, because the newest message sits at position 0. When that
     * message's date differs from the date the label shows, the label is updated. The update is
     * posted through a Handler on the calling thread, which is the main thread for every caller
     * here. The adapter is always told the new last and first visible positions.
     */
    protected void checkSection(int lastVisibleItem) {
        if (lastVisibleItem >= 0 && lastVisibleItem != mLastVisibleItem) {
            mLastVisibleItem = lastVisibleItem;

            CommMessage msg = mAdapter.getItemAt(mLastVisibleItem);

            if (msg != null && !DateHelper.isSameDate(msg.getTimestamp(), mLastSectionTimestamp)) {
                mLastSectionTimestamp = msg.getTimestamp();
                new Handler().post(() -> {
                    mSectionTv.setVisibility(View.VISIBLE);
                    mSectionTv.setText(DateHelper.getDateFormattedFromMicros(mLastSectionTimestamp));
                });
            }

            mAdapter.onSectionHeaderChanged(mLastVisibleItem, mLayoutManager.findFirstVisibleItemPosition());
        }
    }

    /**
     * Finds the badge views; until this runs, setMsgBadge does nothing because both fields are
     * null.
     */
    void initMessageBadge() {
        mBadgeTv = findViewById(R.id.msg_badge_tv);
        mBadgeIv = findViewById(R.id.msg_badge_bg);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.messenger_overview, menu);

        MenuItem item = menu.findItem(R.id.messenger_menu_item_search);

        // Tag 18 on the search item's action view routes its click to the SearchMessagesActivity
        // branch of onClick.
        item.getActionView().setTag(18);
        item.getActionView().setOnClickListener(this);

        return true;
    }

    /**
     * Unlike the status, delete and update binders, this always creates a new receiver. It is
     * registered with the system rather than the local manager, and only senders holding the named
     * permission can reach it. SYSTEM_HIGH_PRIORITY orders it ahead of lower-priority receivers
     * when the broadcast is ordered.
     */
    private void bindMessageReceiver() {
        mMsgReceiver = new MessageReceiver();
        mMsgReceiver.registerHandler(this);

        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() +
                "MSG_REC");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);

        registerReceiver(mMsgReceiver, filter, "team.uplink.app.client.RECEIVE_BROADCAST", null);
    }

    /**
     * Detaches the handler, unregisters the receiver and clears the field, so a second unbind does
     * nothing and the next bind starts fresh.
     */
    private void unbindMessageReceiver() {
        if (mMsgReceiver != null) {
            mMsgReceiver.unregisterHandler(this);
            unregisterReceiver(mMsgReceiver);
            mMsgReceiver = null;
        }
    }

    /**
     * Registered only while the field is null, so repeated binds without an unbind do not add a
     * second receiver. It goes through the app-wide local broadcast manager obtained from the
     * application context.
     */
    private void bindMessageStatusReceiver() {
        if (mMessageStatusRcv == null) {
            mMessageStatusRcv = new MessageStatusReceiver();
            mMessageStatusRcv.registerHandler(this);

            IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() +
                    "MSG_STATUS");

            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                    .registerReceiver(mMessageStatusRcv, filter);
        }
    }

    /**
     * Clearing the field is what lets bindMessageStatusReceiver register a new receiver on the
     * next resume.
     */
    private void unbindMessageStatusReceiver() {
        if (mMessageStatusRcv != null) {
            mMessageStatusRcv.unregisterHandler(this);

            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                    .unregisterReceiver(mMessageStatusRcv);
            mMessageStatusRcv = null;
        }
    }

    /**
     * Like the status receiver, it is guarded by a null check and registered with the local
     * broadcast manager for the prefixed delete action.
     */
    private void bindMessageDeletedReceiver() {
        if (mMessageDeletedReceiver == null) {
            mMessageDeletedReceiver = new MessageDeletedReceiver();
            mMessageDeletedReceiver.registerHandler(this);

            IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() +
                    "MESSAGE_DELETED_INTENT");
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                    .registerReceiver(mMessageDeletedReceiver, filter);
        }
    }

    /**
     * Must use the same manager instance type as the bind, otherwise unregisterReceiver would not
     * find the receiver.
     */
    private void unbindMessageDeletedReceiver() {
        if (mMessageDeletedReceiver != null) {
            mMessageDeletedReceiver.unregisterHandler(this);

            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                    .unregisterReceiver(mMessageDeletedReceiver);
            mMessageDeletedReceiver = null;
        }
    }

    /**
     * Same guarded pattern, for the prefixed message-updated action.
     */
    private void bindMessageUpdatedReceiver() {
        if (mMessageUpdatedReceiver == null) {
            mMessageUpdatedReceiver = new MessageUpdatedReceiver();
            mMessageUpdatedReceiver.registerHandler(this);

            IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() +
                    "MESSAGE_UPDATED_INTENT");
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                    .registerReceiver(mMessageUpdatedReceiver, filter);
        }
    }

    private void unbindMessageUpdatedReceiver() {
        if (mMessageUpdatedReceiver != null) {
            mMessageUpdatedReceiver.unregisterHandler(this);

            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                    .unregisterReceiver(mMessageUpdatedReceiver);
            mMessageUpdatedReceiver = null;
        }
    }

    /**
     * Delivers requested pages to handleMessagesAcross. It is created without a null check, the
     * same as bindMessageReceiver.
     */
    private void bindMessagesAcrossPeerReceiver() {
        mMessagesAcrossPeerReceiver = new MessagesAcrossPeerReceiver();
        mMessagesAcrossPeerReceiver.registerHandler(this);

        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() +
                "MESSAGES_ACROSS_PEER_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);

        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                .registerReceiver(mMessagesAcrossPeerReceiver, filter);
    }

    /**
     * Detaches this handler before unregistering, so a page that arrives later is not handed to a
     * paused activity through this receiver.
     */
    private void unbindMessagesAcrossPeerReceiver() {
        if (mMessagesAcrossPeerReceiver != null) {
            mMessagesAcrossPeerReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                    .unregisterReceiver(mMessagesAcrossPeerReceiver);
            mMessagesAcrossPeerReceiver = null;
        }
    }

    /**
     * Routes error broadcasts to handleErrorMessage; created without a null check, like the page
     * receiver.
     */
    private void bindErrorMessageReceiver() {
        mErrorRcv = new ErrorMessageReceiver();
        mErrorRcv.registerHandler(this);

        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() +
                "ERROR_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);

        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                .registerReceiver(mErrorRcv, filter);
    }

    /**
     * Same teardown as the other receivers: detach handler, unregister, clear the field.
     */
    private void unbindErrorMessageReceiver() {
        if (mErrorRcv != null) {
            mErrorRcv.unregisterHandler(this);

            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mErrorRcv);
            mErrorRcv = null;
        }
    }

    /**
     * Events that arrive before onResume has created an adapter are dropped.
     */
    public void handleMessagesAcross(List<CommMessage> msgList) {
        if (mAdapter != null) {
            if (mCheckingForNewerMessages) {
                // In newer mode, the loop stops at the first message that is not newer, so it
                // relies on msgList being ordered newest first. Example: newest shown is 500 and
                // the list holds [800, 700, 500, 400], so [800, 700] are kept. If the list is
                // empty or its first timestamp equals 500, nothing is added.
                long youngestTimestamp = mAdapter.getNewestTimestamp();
                List<CommMessage> newerMessageList = new ArrayList<>();
                if (msgList.size() > 0 && msgList.get(0).getTimestamp() != youngestTimestamp) {
                    for (CommMessage msg : msgList) {
                        if (msg.getTimestamp() > youngestTimestamp) {
                            newerMessageList.add(msg);
                        } else {
                            break;
                        }
                    }
                }

                // If the user is at the newest position (first visible below 1), the list jumps
                // back to it. Otherwise the new messages are counted into the badge and the
                // indicator slides in. The flag is cleared on the UI thread after the merge.
                runOnUiThread(() -> {
                    if (newerMessageList.size() > 0) {
                        mAdapter.addNewerMessages(newerMessageList);
                        if (mLayoutManager.findFirstVisibleItemPosition() < 1) {
                            scrollToFirstPosition();
                        } else {
                            mScrollingToFirst = true;
                            mNewMsgCount += newerMessageList.size();
                            setMsgBadge();
                            showNewMessageIndicator();
                        }
                    }
                    mCheckingForNewerMessages = false;
                });
            } else {
                // A page shorter than 50 is taken as the last one, so scrolling stops requesting
                // older pages; e.g. a page of 37 sets mEndReached. Newer-mode replies never change
                // this flag.
                if (msgList.size() < 50) {
                    mEndReached = true;
                }

                runOnUiThread(() -> {
                    if (msgList.size() > 0) {
                        mAdapter.addOlderMessages(msgList);
                    }
                    // Cleared on the UI thread after the append, so the scroll listener can
                    // request the next page.
                    mLoadingMessages = false;
                });
            }
        }
    }

    /**
     * A message is shown only when its topic equals some entry's detail topic. The break adds it
     * once even if two entries share a topic. updateMessages posts to the UI thread again itself,
     * which runs immediately here.
     */
    public void handleMessage(final CommMessage message) {
        if (mAllEntries != null) {
            for (PeerGroupEntry entry : mAllEntries) {
                if (entry.getDetail().getTopic().equals(message.getTopic())) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            updateMessages(message, false);
                        }
                    });
                    break;
                }
            }
        }

    }

    @Override
    public void handleMessageStatusChange(final String topic, final String senderId, final String messageId, boolean removed) {
        if (mAllEntries != null) {
            for (PeerGroupEntry entry : mAllEntries) {
                if (entry.getDetail().getTopic().equals(topic)) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mAdapter.updateMessage(senderId, messageId);
                        }
                    });
                    break;
                }
            }
        }
    }

    @Override
    public void handleMessageUpdated(String messageId, String topic) {
        if (mAllEntries != null) {
            for (PeerGroupEntry entry : mAllEntries) {
                if (entry.getDetail().getTopic().equals(topic)) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mAdapter.updateMessage(messageId);
                        }
                    });
                    break;
                }
            }
        }
    }

    @Override
    public void handleMessageDeleted(String messageId, String topic) {
        if (mAllEntries != null) {
            for (PeerGroupEntry entry : mAllEntries) {
                if (entry.getDetail().getTopic().equals(topic)) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mAdapter.updateMessage(messageId);
                        }
                    });
                    break;
                }
            }
        }
    }

    /**
     * Only the listed message types produce a visible error on the content view; any other type is
     * ignored.
     */
    public void handleErrorMessage(StatusCode statusCode, MessageType messageType) {
        switch (messageType) {
            case TEXT:
            case IMAGE:
            case VIDEO:
            case FILE:
            case REMOVE_ME_FROM_GROUP:
            case DELETE_GROUP: {
                ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), statusCode, messageType);
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Every view routed here must carry an Integer tag (11 from onCreate, 18 from
        // onCreateOptionsMenu), because unboxing a null tag throws.
        switch ((int) v.getTag()) {
            // new message indicator
            case 11: {
                hideNewMessageIndicator();
                break;
            }
            // search menu item
            case 18: {
                startActivity(new Intent(this, SearchMessagesActivity.class));
                break;
            }
        }
    }


    /**
     * Adds one message at the newest end. If the user has scrolled away from position 0 and scroll
     * is false, it only counts the message and shows the badge and indicator; otherwise it jumps
     * to the newest message. handleMessage passes false.
     */
    void updateMessages(CommMessage msg, boolean scroll) {
        runOnUiThread(new Runnable() {
            public void run() {
                mAdapter.addNewerMessage(msg);
                if (mLayoutManager.findFirstVisibleItemPosition() >= 1 && !scroll) {
                    mNewMsgCount++;
                    setMsgBadge();
                    showNewMessageIndicator();
                } else {
                    scrollToFirstPosition();
                }
            }
        });
    }

    /**
     * mScrollingToFirst is set before the jump, so onScrolled neither shows nor hides the
     * indicator while the list moves. The scroll is posted so it runs after the current UI-thread
     * work, including any adapter change just made. The badge count is cleared immediately.
     */
    void scrollToFirstPosition() {
        mScrollingToFirst = true;
        new Handler().post(new Runnable() {
            public void run() {
                mLayoutManager.smoothScrollToPosition(mRecyclerView, null, 0);
            }
        });
        mNewMsgCount = 0;
        setMsgBadge();
    }

    /**
     * Does nothing until both views have been laid out (width above 0) or while the indicator is
     * already shown. It slides from fully off-screen to a spot where three quarters of it are
     * visible. Example: a list 1080 wide and an indicator 200 wide animate x from 1290 to 930.
     */
    void showNewMessageIndicator() {
        if (mRecyclerView.getWidth() > 0 && mNewMessageIndicator.getWidth() > 0 && !mNewMessageIndicatorVisible) {
            mNewMessageIndicatorVisible = true;
            AnimationHelper.animateX(mNewMessageIndicator, mRecyclerView.getWidth() + mNewMessageIndicator.getWidth() + 10,
                    mRecyclerView.getWidth() - (mNewMessageIndicator.getWidth() / 4f * 3), true);
        }
    }

    /**
     * The reverse slide, using the same numbers: 930 back to 1290. When the list is not at
     * position 0 it also jumps there, so tapping the indicator leads to the newest messages.
     */
    void hideNewMessageIndicator() {
        if (mRecyclerView.getWidth() > 0 && mNewMessageIndicator.getWidth() > 0 && mNewMessageIndicatorVisible) {
            mNewMessageIndicatorVisible = false;
            AnimationHelper.animateX(mNewMessageIndicator, mRecyclerView.getWidth() - (mNewMessageIndicator.getWidth() / 4f * 3),
                    mRecyclerView.getWidth() + mNewMessageIndicator.getWidth() + 10, false);
            if (mLayoutManager.findFirstVisibleItemPosition() > 0) {
                scrollToFirstPosition();
            }
        }
    }

    /**
     * Both badge views must exist. A count of 0 hides them, counts from 1 to 99 are shown as
     * digits, and anything above 99, such as 120, shows the ninety_nine_plus string.
     */
    void setMsgBadge() {
        if (mBadgeIv != null && mBadgeTv != null) {
            if (mNewMsgCount == 0) {
                mBadgeIv.setVisibility(View.GONE);
                mBadgeTv.setVisibility(View.GONE);
            } else {
                mBadgeIv.setVisibility(View.VISIBLE);
                mBadgeTv.setVisibility(View.VISIBLE);
                if (mNewMsgCount > 99) {
                    mBadgeTv.setText(MyApplication.Companion.getContext().getString(R.string.ninety_nine_plus));
                } else {
                    mBadgeTv.setText(String.valueOf(mNewMsgCount));
                }
            }
        }
    }

    /**
     * A topic stored as a group opens the tag or user group screen by group type, and other types
     * do nothing. Otherwise the topic is looked up as a peer group, and its chat opens with
     * from_search set only when an owner is found and that owner is not the current user.
     */
    private void goToGroupActivity(String topic) {
        Group group = DbManager.getInstance().getGroup(topic);
        if (group != null) {
            switch (group.getGroupType()) {
                case TAG: {
                    Intent i = new Intent(MyApplication.Companion.getContext(), TagGroupMessagingActivity.class);
                    i.putExtra("topic", group.getTopic());
                    startActivity(i);
                    break;
                }
                case USER: {
                    Intent i = new Intent(MyApplication.Companion.getContext(), UserGroupMessagingActivity.class);
                    i.putExtra("topic", group.getTopic());
                    startActivity(i);
                    break;
                }
                default: {
                    break;
                }
            }
        } else {
            String peerUserId = DbManager.getInstance().getPeerGroupOwner(topic);
            if (peerUserId != null && !MyUserManager.getInstance().isMyUserId(peerUserId)) {
                Intent i = new Intent(MyApplication.Companion.getContext(), PeerGroupMessagingActivity.class);
                i.putExtra("topic", topic);
                i.putExtra("from_search", true);
                startActivity(i);
            }
        }
    }

    /**
     * The message id comes from the tag stored under R.string.tag_msg_id. Forwarding starts only
     * if the database still holds that message.
     */
    protected class OnForwardClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            final String msgId = (String) v.getTag(R.string.tag_msg_id);

            final CommMessage msg = DbChatsManager.getMessage(msgId);

            if (msg != null) {
                Intent intent = new Intent(PeerGroupMessagingOverviewActivity.this, ForwardMessageActivity.class);
                intent.putExtra("id", msgId);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onLongClickedOnMessage(String clickedOnMessageId, String userId) {
        if (MyUserManager.getInstance().isMyUserId(userId)) {
            final String messageId = clickedOnMessageId;
            final CommMessage msg = DbChatsManager.getMessage(clickedOnMessageId);
            // For an own message sent from this client id that is still PENDING, the only choices
            // are copy (0) and resend through sendPendingMessage (1).
            if (MyUserManager.getInstance().isMyClientId(msg.getClientId()) && msg.getStatus() == MessageStatus.PENDING) {
                new MaterialDialog.Builder(this)
                        .title(R.string.clicked_on_message_title)
                        .items(R.array.clicked_on_message_item_self_not_sent)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                switch (position) {
                                    case 0: {
                                        copyToClipboard(messageId);
                                        break;
                                    }
                                    case 1: {
                                        MyMessageManager.getInstance().sendPendingMessage(null, msg);
                                        break;
                                    }
                                }
                            }
                        })
                        .show();
            } else {
                if (MyUserManager.getInstance().areDoneMarksEnabled()) {
                    // Scans the message's done marks for one made by the current user; the result
                    // picks both the item array and the flag passed to updateCommMessage.
                    boolean hasDoneMark = false;
                    for (DoneMark doneMark : msg.getDoneMarks()) {
                        if (MyUserManager.getInstance().isMyUserId(doneMark.getUserId())) {
                            hasDoneMark = true;
                            break;
                        }
                    }

                    if (hasDoneMark) {
                        new MaterialDialog.Builder(this)
                                .title(R.string.clicked_on_message_title)
                                .items(R.array.clicked_on_peer_overview_message_items_self_marked)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                        switch (position) {
                                            case 0: {
                                                Intent intent = new Intent(PeerGroupMessagingOverviewActivity.this, ForwardMessageActivity.class);
                                                intent.putExtra("id", messageId);
                                                startActivity(intent);
                                                break;
                                            }
                                            case 1: {
                                                copyToClipboard(messageId);
                                                break;
                                            }
                                            case 2: {
                                                // The last argument is the inverse of hasDoneMark:
                                                // false here, where a mark exists, and true in the
                                                // not-marked dialog.
                                                ChatMessageManager.updateCommMessage(null, messageId, null, false);
                                                break;
                                            }
                                            case 3: {
                                                goToGroupActivity(msg.getTopic());
                                                break;
                                            }
                                            case 4: {
                                                if (userId != null && DbManager.getInstance().getUser(userId) != null) {
                                                    Intent intent2 = new Intent(PeerGroupMessagingOverviewActivity.this, UserProfileActivity.class);
                                                    intent2.putExtra("userId", userId);
                                                    startActivity(intent2);
                                                } else {
                                                    Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                                }
                                                break;
                                            }
                                        }
                                    }
                                })
                                .show();
                    } else {
                        new MaterialDialog.Builder(this)
                                .title(R.string.clicked_on_message_title)
                                .items(R.array.clicked_on_peer_overview_message_items_self_self_not_marked)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                        switch (position) {
                                            case 0: {
                                                Intent intent = new Intent(PeerGroupMessagingOverviewActivity.this, ForwardMessageActivity.class);
                                                intent.putExtra("id", messageId);
                                                startActivity(intent);
                                                break;
                                            }
                                            case 1: {
                                                copyToClipboard(messageId);
                                                break;
                                            }
                                            case 2: {
                                                ChatMessageManager.updateCommMessage(null, messageId, null, true);
                                                break;
                                            }
                                            case 3: {
                                                goToGroupActivity(msg.getTopic());
                                                break;
                                            }
                                            case 4: {
                                                if (userId != null && DbManager.getInstance().getUser(userId) != null) {
                                                    Intent intent2 = new Intent(PeerGroupMessagingOverviewActivity.this, UserProfileActivity.class);
                                                    intent2.putExtra("userId", userId);
                                                    startActivity(intent2);
                                                } else {
                                                    Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                                }
                                                break;
                                            }
                                        }
                                    }
                                })
                                .show();
                    }
                } else {
                    // With done marks disabled, a long press on the user's own sent message copies
                    // it immediately, without a dialog.
                    copyToClipboard(messageId);
                }
            }
        } else {
            // For other users' messages, the done-mark dialogs add report actions at positions 5
            // and 6.
            final CommMessage msg = DbChatsManager.getMessage(clickedOnMessageId);
            if (MyUserManager.getInstance().areDoneMarksEnabled()) {
                boolean hasDoneMark = false;
                for (DoneMark doneMark : msg.getDoneMarks()) {
                    if (MyUserManager.getInstance().isMyUserId(doneMark.getUserId())) {
                        hasDoneMark = true;
                        break;
                    }
                }

                if (hasDoneMark) {
                    new MaterialDialog.Builder(this)
                            .title(R.string.clicked_on_message_title)
                            .items(R.array.clicked_on_peer_overview_message_items_other_self_marked)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                    switch (position) {
                                        case 0: {
                                            Intent intent = new Intent(PeerGroupMessagingOverviewActivity.this, ForwardMessageActivity.class);
                                            intent.putExtra("id", clickedOnMessageId);
                                            startActivity(intent);
                                            break;
                                        }
                                        case 1: {
                                            copyToClipboard(clickedOnMessageId);
                                            break;
                                        }
                                        case 2: {
                                            ChatMessageManager.updateCommMessage(null, clickedOnMessageId, null, false);
                                            break;
                                        }
                                        case 3: {
                                            goToGroupActivity(msg.getTopic());
                                            break;
                                        }
                                        case 4: {
                                            if (userId != null && DbManager.getInstance().getUser(userId) != null) {
                                                Intent intent2 = new Intent(PeerGroupMessagingOverviewActivity.this, UserProfileActivity.class);
                                                intent2.putExtra("userId", userId);
                                                startActivity(intent2);
                                            } else {
                                                Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                            }
                                            break;
                                        }
                                        // Reports are sent only for a user id that is found in the
                                        // local database; otherwise a "user not found" toast is
                                        // shown.
                                        case 5: {
                                            if (userId != null && DbManager.getInstance().getUser(userId) != null) {
                                                UserMessagesManager.reportUser(null, userId, msg.getTopic(), UserCrime.INAPPROPRIATE);
                                            } else {
                                                Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                            }
                                            break;
                                        }
                                        case 6: {
                                            if (userId != null && DbManager.getInstance().getUser(userId) != null) {
                                                UserMessagesManager.reportUser(null, userId, msg.getTopic(), UserCrime.SPAM);
                                            } else {
                                                Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                            }
                                            break;
                                        }
                                    }
                                }
                            })
                            .show();
                } else {
                    new MaterialDialog.Builder(this)
                            .title(R.string.clicked_on_message_title)
                            .items(R.array.clicked_on_peer_overview_message_items_other_self_not_marked)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                    switch (position) {
                                        case 0: {
                                            Intent intent = new Intent(PeerGroupMessagingOverviewActivity.this, ForwardMessageActivity.class);
                                            intent.putExtra("id", clickedOnMessageId);
                                            startActivity(intent);
                                            break;
                                        }
                                        case 1: {
                                            copyToClipboard(clickedOnMessageId);
                                            break;
                                        }
                                        case 2: {
                                            ChatMessageManager.updateCommMessage(null, clickedOnMessageId, null, true);
                                            break;
                                        }
                                        case 3: {
                                            goToGroupActivity(msg.getTopic());
                                            break;
                                        }
                                        case 4: {
                                            if (userId != null && DbManager.getInstance().getUser(userId) != null) {
                                                Intent intent2 = new Intent(PeerGroupMessagingOverviewActivity.this, UserProfileActivity.class);
                                                intent2.putExtra("userId", userId);
                                                startActivity(intent2);
                                            } else {
                                                Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                            }
                                            break;
                                        }
                                        case 5: {
                                            if (userId != null && DbManager.getInstance().getUser(userId) != null) {
                                                UserMessagesManager.reportUser(null, userId, msg.getTopic(), UserCrime.INAPPROPRIATE);
                                            } else {
                                                Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                            }
                                            break;
                                        }
                                        case 6: {
                                            if (userId != null && DbManager.getInstance().getUser(userId) != null) {
                                                UserMessagesManager.reportUser(null, userId, msg.getTopic(), UserCrime.SPAM);
                                            } else {
                                                Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                            }
                                            break;
                                        }
                                    }
                                }
                            })
                            .show();
                }
            } else {
                // Without done marks the item list is shorter, so profile, inappropriate and spam
                // move to positions 2, 3 and 4.
                new MaterialDialog.Builder(this)
                        .title(R.string.clicked_on_message_title)
                        .items(R.array.clicked_on_message_items)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                switch (position) {
                                    case 0: {
                                        Intent intent = new Intent(PeerGroupMessagingOverviewActivity.this, ForwardMessageActivity.class);
                                        intent.putExtra("id", clickedOnMessageId);
                                        startActivity(intent);
                                        break;
                                    }
                                    case 1: {
                                        copyToClipboard(clickedOnMessageId);
                                        break;
                                    }
                                    case 2: {
                                        if (userId != null && DbManager.getInstance().getUser(userId) != null) {
                                            Intent intent = new Intent(PeerGroupMessagingOverviewActivity.this, UserProfileActivity.class);
                                            intent.putExtra("userId", userId);
                                            startActivity(intent);
                                        } else {
                                            Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                        }
                                        break;
                                    }
                                    case 3: {
                                        if (userId != null && DbManager.getInstance().getUser(userId) != null) {
                                            UserMessagesManager.reportUser(null, userId, msg.getTopic(), UserCrime.INAPPROPRIATE);
                                        } else {
                                            Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                        }
                                        break;
                                    }
                                    case 4: {
                                        if (userId != null && DbManager.getInstance().getUser(userId) != null) {
                                            UserMessagesManager.reportUser(null, userId, msg.getTopic(), UserCrime.SPAM);
                                        } else {
                                            Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
                                        }
                                        break;
                                    }
                                }
                            }
                        })
                        .show();
            }
        }
    }

    @Override
    public void handleGroupCreated(Group obj) {
    }

    /**
     * Requests the page before the adapter's oldest timestamp. While mCheckingForNewerMessages is
     * false, handleMessagesAcross appends the result as older messages.
     */
    private void getOlderMessages() {
        mLoadingMessages = true;
        ChatMessageManager.allocateMessagesAcross(null, mPeerGroupId, mAdapter.getOldestTimestamp());
    }

    /**
     * Called with mCheckingForNewerMessages already set, so handleMessagesAcross keeps only the
     * messages newer than the adapter's newest one.
     */
    private void getLatestMessages() {
        mLoadingMessages = true;
        // far-future timestamp in microseconds, so the newest messages are fetched
        ChatMessageManager.allocateMessagesAcross(null, mPeerGroupId, 4102358400000000L);
    }

    /**
     * Only scroll events update paging, the indicator, the badge and the section header; data
     * events never call into this listener.
     */
    private class MyOnScrollListener extends RecyclerView.OnScrollListener {

        /**
         * Makes a nested onScrolled call that arrives while the body is running skip the body.
         */
        private boolean mMutex;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Image loading pauses while the list moves vertically and resumes when an event
            // reports no vertical movement.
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

                // In normal scrolling, the indicator appears once the user leaves position 0 and
                // hides on return; here hideNewMessageIndicator does not scroll, because the first
                // visible position is 0. During a jump to the newest message, the listener waits
                // for position 0 and then clears the flag and the badge.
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

                // A pending load counts as finished once the item count rises above the last
                // recorded total. Example: with 50 recorded and 100 now present, loading ends and
                // 100 is recorded.
                if (mLoadingMessages) {
                    if (mTotalItemCount > mMessagesPreviousTotal) {
                        mLoadingMessages = false;
                        mMessagesPreviousTotal = mTotalItemCount;
                    }
                }
                // Requests the next older page when 10 or fewer older items remain beyond the
                // visible window. Example: total 100, visible 12, first 80 gives 88 <= 90, so a
                // page is loaded; with first at 77, 88 <= 87 is false.
                if (!mLoadingMessages && (mTotalItemCount - mVisibleItemCount) <= (mFirstVisibleItem + 10) && !mEndReached) {
                    mLoadingMessages = true;
                    getOlderMessages();
                }

                // The last visible position is the oldest message on screen, and the section label
                // follows it.
                int vIndex = mLayoutManager.findLastVisibleItemPosition();
                if (vIndex >= 0) {
                    checkSection(vIndex);
                }

                mMutex = false;
            }
        }

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // Resumes image requests when scrolling stops, in case the last onScrolled call paused
            // them.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                GlideApp.with(MyApplication.Companion.getContext()).resumeRequests();
            }
        }
    }

}
