/*
 * Shows the chat thread of one suggestion, parsed from a JSON extra or from saved state, under a
 * collapsible overview header with the suggestion's title, date and text. Messages arrive
 * indirectly: getOlderMessages and getLatestMessages ask SuggestionsManager to allocate messages
 * for the topic, and a chat-allocator broadcast then calls handleChatAllocatorMessage, which reads
 * the local database and feeds the adapter. The flags mCheckingForNewerMessages and
 * mLoadingOlderMessages tell that callback which request it is answering. onResume binds the
 * receivers, builds or refreshes the list and starts a periodic pull timer, and onPause undoes
 * each of these and clears the topic's cached messages.
 */
package team.uplink.app.ui.controller.activities.chat;

import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.helper.DpToPxConverter;
import team.uplink.app.model.helper.SoftKeyboardStateHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.listeners.LongClickedOnMessageListener;
import team.uplink.app.model.manager.MediaManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.messages.SuggestionsManager;
import team.uplink.app.model.objects.MediaRequestData;
import team.uplink.app.model.objects.Suggestion;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.MinionResponseReceiver;
import team.uplink.app.mqtt.bcreceiver.chat.ChatAllocatorReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.MinionResponseHandler;
import team.uplink.app.mqtt.handler.chat.ChatAllocatorHandler;
import team.uplink.app.mqtt.handler.chat.MessageHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.ui.controller.adapters.OverviewDetailsAdapter;
import team.uplink.app.ui.controller.adapters.chat.MessengerSuggestionAdapter;
import team.uplink.app.ui.controller.fragments.news.DetailsTextFragment;
import team.uplink.app.ui.controller.helper.ScrollingLinearLayoutManager;
import team.uplink.app.ui.objects.listener.QuickReturnRecyclerViewOnScrollListener;
import team.uplink.app.ui.objects.views.ViewPagerFixed;
import team.uplink.app.ui.objects.views.skittles.BottomSkittlesItem;
import team.uplink.app.ui.objects.views.skittles.BottomSkittlesView;

public class SuggestionMessagingActivity extends BaseMessagingActivity implements View.OnClickListener,
        SoftKeyboardStateHelper.SoftKeyboardStateListener, TextView.OnEditorActionListener, TextWatcher,
        MessageHandler, ChatAllocatorHandler, MinionResponseHandler, ErrorMessageHandler,
        LongClickedOnMessageListener {

    /**
     * 15 000 ms, used as both the initial delay and the period of the pull timer.
     */
    private final static long PULL_MESSAGES_INTERVAL = 1000 * 15;

    private View mOverviewLayout;
    private ViewPagerFixed mOverviewPager;
    private View mDetailsInterceptorView;

    private BottomSkittlesView mSkittlesView;

    /**
     * Index of the overview page on screen, kept in step by the page listener and skittle clicks
     * so changeDetailsFragment can skip a redundant setCurrentItem.
     */
    private int mCurrentDetailsFragment;

    /**
     * Both flags are set by initDetailsFragments; the skittles view is only looked up in
     * initSkittles when both are true, so every later use checks mShowSkittles first.
     */
    private boolean mShowSkittles;
    private boolean mShowOverviewDetails;
    private boolean mDetailsVisible;
    /**
     * True from getLatestMessages until the allocator callback has merged the newer messages; it
     * routes that callback to the newer-message branch instead of the older-page branch.
     */
    private boolean mCheckingForNewerMessages;
    /**
     * True while a page of older messages is pending; the pull timer skips its refresh while it is
     * set, and it is cleared by the allocator callback, by a SUGGESTION_MESSAGES error or by
     * onPause.
     */
    private boolean mLoadingOlderMessages;

    private MyOnScrollListener mOnScrollListener;

    private Suggestion mSuggestion;

    private ChatAllocatorReceiver mChatAllocatorReceiver;

    private MinionResponseReceiver mMinionResponseRcv;
    private ErrorMessageReceiver mErrorRcv;

    /**
     * A cancelled Timer cannot be scheduled again, so startPullMessagesTimer creates a new one
     * each time.
     */
    private Timer mPullMessagesTimer;
    private TimerTask mPullMessagesTimerTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_board);

        mRecyclerView = findViewById(R.id.messenger_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        // Reverse layout puts position 0 at the bottom, so position 0 is the newest message and
        // "first visible item is 0" means the user sees the newest message.
        mLayoutManager = new ScrollingLinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mRecyclerView.setItemAnimator(null);

        String json = null;

        // A fresh start reads the intent extra, a recreation reads the saved state; both use the
        // "json" key written by onSaveInstanceState.
        if (savedInstanceState == null) {
            Bundle bundle = getIntent().getExtras();

            if (bundle != null) {
                json = bundle.getString("json", null);
            }
        } else {
            json = savedInstanceState.getString("json", null);
        }

        if (json != null) {
            Gson gson = new Gson();

            mSuggestion = gson.fromJson(json, Suggestion.class);
            mTopic = mSuggestion.getTopic();

            if (mSuggestion != null) {
                mNewMessageIndicator = findViewById(R.id.messenger_new_message_indicator_rl);
                mNewMessageIndicator.setOnClickListener(this);
                // Tag 11 makes onClick treat a tap on the indicator as a request to hide it.
                mNewMessageIndicator.setTag(11);

                Point displaySize = new Point();
                getWindowManager().getDefaultDisplay().getSize(displaySize);

                // Parks the indicator off screen to the right at one and a half display widths,
                // e.g. x = 1620 on a 1080 px wide display, which matches
                // mNewMessageIndicatorVisible being false.
                mNewMessageIndicator.setX(displaySize.x * 1.5f);

                mNewMessageIndicatorVisible = false;

                // The toolbar subtitle follows the suggestion state; any other state leaves
                // initToolbar uncalled, so no action bar is set up.
                switch (mSuggestion.getState()) {
                    case PENDING:
                        initToolbar(MyApplication.Companion.getContext().getString(R.string.pending_suggestion));
                        break;
                    case OPEN:
                        initToolbar(MyApplication.Companion.getContext().getString(R.string.open_suggestion));
                        break;
                    case CLOSED:
                        initToolbar(MyApplication.Companion.getContext().getString(R.string.closed_suggestion));
                        break;
                    default:
                        break;
                }

                mInputEt = findViewById(R.id.message_prompt_et);
                mInputEt.setOnEditorActionListener(this);
                mInputEt.addTextChangedListener(this);
                // Tapping the input while the emoji popup is open closes the popup and restores
                // the emoji button colours.
                mInputEt.setOnClickListener(new View.OnClickListener() {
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
                // Tag 10 makes onClick send the current input text.
                mInputEnter.setTag(10);

                mInputEnter.setBackgroundTintList(ContextCompat.getColorStateList(MyApplication.Companion.getContext(), R.color.primary));

                mEmojiBtn = findViewById(R.id.messenger_emoji_btn);
                mEmojiBtnCardView = findViewById(R.id.messenger_emoji_btn_cv);
                mEmojiBtnIv = mEmojiBtn.findViewById(R.id.messenger_emoji_btn_iv);

                mSectionTv = findViewById(R.id.section_tv);

                // The keyboard listener hides the overview while the soft keyboard is open and
                // shows it again when it closes.
                SoftKeyboardStateHelper softKeyboardStateHelper = new SoftKeyboardStateHelper(findViewById(R.id.activity_messenger_root));
                softKeyboardStateHelper.addSoftKeyboardStateListener(this);

                mLoadingMessages = false;

                // initOverview must run before initSkittles, because initDetailsFragments, called
                // from it, sets the two flags that initSkittles checks.
                initOverview();
                initEmojiView();
                initMenuFragment();
                initSkittles();
                initMessageBadge();

                // Tells onResume to build a fresh adapter and load the first page, rather than
                // only pulling newer messages as on later resumes.
                mOnCreateCalled = true;
            } else {
                // Without a parsable suggestion the screen cannot show anything, so it closes.
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void initToolbar(String subtitle) {
        Toolbar toolbar = findViewById(R.id.messenger_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(subtitle);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The messenger menu is inflated onto the toolbar itself, while onCreateOptionsMenu
        // inflates an empty menu for the options menu.
        toolbar.inflateMenu(R.menu.messenger);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Gson gson = new Gson();
        // The whole suggestion is stored so onCreate can rebuild the screen from the same key
        // after recreation.
        String json = gson.toJson(mSuggestion, Suggestion.class);

        outState.putString("json", json);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Only mSuggestion is restored here; the views were already set up from the same JSON in
        // onCreate.
        String json = savedInstanceState.getString("json", null);

        if (json != null) {
            Gson gson = new Gson();
            mSuggestion = gson.fromJson(json, Suggestion.class);
        }
    }

    @Override
    protected void onResume() {
        bindBroadcastReceiver();

        // With no suggestion nothing is bound to the list and no timer starts, though the
        // receivers above are still bound.
        if (mSuggestion != null) {
            if (mOnCreateCalled) {
                // A new empty adapter replaces any previous list, so the first page is loaded from
                // scratch.
                mAdapter = new MessengerSuggestionAdapter(new ArrayList<CommMessage>(), this, new MediaClickListener(), this, new OnQuoteClickListener());
                mRecyclerView.setAdapter(mAdapter);

                // Clears the topic's cached messages so the database starts as empty as the
                // adapter; the older-page branch of handleChatAllocatorMessage reads at an offset
                // equal to the adapter's item count.
                DbChatsManager.deleteMessages(mTopic);

                mCheckingForNewerMessages = false;

                // The first page is requested from the empty adapter's oldest timestamp, and
                // mCheckingForNewerMessages was cleared just before so the answer is handled as an
                // older page.
                getOlderMessages();

                checkSection(mLastVisibleItem);
            } else {
                // On a resume without onCreate the existing list is kept and only newer messages
                // are pulled.
                getLatestMessages();
            }

            mOnCreateCalled = false;

            if (mOnScrollListener == null) {
                mOnScrollListener = new MyOnScrollListener();
            }

            // The same listener instance is added here and removed in onPause, so the removal
            // matches the addition.
            mRecyclerView.addOnScrollListener(mOnScrollListener);

            // Media handed to the screen while it was away is sent now: each item is stored to get
            // an id, shown through onMessageSent and then uploaded; the list is cleared so nothing
            // is sent twice.
            if (mIsMediaIntentReceived && mMediaRequestData != null) {
                mIsMediaIntentReceived = false;

                for (MediaRequestData mediaRequestData: mMediaRequestData) {
                    MediaMessage mediaMessage = MediaUtils.getMediaMessage(mediaRequestData.getFilePath(),
                            mediaRequestData.getType(), mTopic, mediaRequestData.getFilename(),
                            mQuotedMessage, mediaRequestData.getText());

                    mediaMessage.setId(DbChatsManager.insertMessage(mediaMessage));
                    onMessageSent(mediaMessage);

                    MediaManager.getInstance().sendMediaMessage(mediaMessage, mediaRequestData.getFilename());
                }

                mMediaRequestData = null;
            }

            startPullMessagesTimer();
        }

        // super.onResume runs last, after this screen's receivers and list are set up.
        super.onResume();
    }

    @Override
    protected void bindBroadcastReceiver() {
        super.bindBroadcastReceiver();

        bindChatAllocatorReceiver();

        bindMinionResponseReceiver();

        bindErrorMessageReceiver();
    }

    @Override
    protected void onPause() {
        unbindBroadcastReceiver();

        // Stops periodic pulls while the screen is not visible.
        stopPullMessagesTimer();

        // Cleared so a request left unanswered does not keep the timer from refreshing after the
        // next resume.
        mLoadingOlderMessages = false;

        mRecyclerView.removeOnScrollListener(mOnScrollListener);

        // Drops the topic's cached messages, as onResume does before a fresh load.
        DbChatsManager.deleteMessages(mTopic);

        super.onPause();
    }

    @Override
    protected void unbindBroadcastReceiver() {
        super.unbindBroadcastReceiver();

        unbindChatAllocatorReceiver();

        unbindMinionResponseReceiver();

        unbindErrorMessageReceiver();
    }

    private void startPullMessagesTimer() {
        // Stopping first means a second call, such as from handleMinionResponse, replaces the
        // running timer instead of adding another.
        stopPullMessagesTimer();

        mPullMessagesTimer = new Timer();

        mPullMessagesTimerTask = new TimerTask() {

            @Override
            public void run() {
                // TimerTask runs on the timer's background thread, so the refresh is posted to the
                // UI thread where the loading flags and the adapter are used.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (!mLoadingOlderMessages) {
                            getLatestMessages();
                        }
                    }
                });
            }
        };

        // First pull after 15 s, then every 15 s until stopPullMessagesTimer.
        mPullMessagesTimer.schedule(mPullMessagesTimerTask, PULL_MESSAGES_INTERVAL, PULL_MESSAGES_INTERVAL);
    }

    private void stopPullMessagesTimer() {
        if (mPullMessagesTimerTask != null) {
            mPullMessagesTimerTask.cancel();
        }

        if (mPullMessagesTimer != null) {
            mPullMessagesTimer.cancel();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes one layer at a time: the menu dialog, then the overview details, then the
        // emoji popup, and only then the screen.
        if (mMenuDialogFragment != null && mMenuDialogFragment.isAdded()) {
            mMenuDialogFragment.dismiss();
        } else if (mDetailsVisible) {
            clickedOnOverview(null);
        } else if (mEmojiPopup.isShowing()) {
            mEmojiPopup.dismiss();
        } else {
            finish();
        }
    }

    private void initOverview() {
        mOverviewLayout = findViewById(R.id.overview_layout);

        initSuggestionHeader();

        mOverviewPager = findViewById(R.id.overview_details_vp);
        mOverviewPager.addOnPageChangeListener(new SuggestionMessagingActivity.DetailsPageChangedListener());

        OverviewDetailsAdapter adapter = new OverviewDetailsAdapter(getSupportFragmentManager(), initDetailsFragments());

        int navBarHeight = 0;

        // When a navigation bar exists, the pager height is reduced by the bar's height; with a
        // fixed height of 600 px and a 126 px bar the pager becomes 474 px. The bar height stays 0
        // if the dimension is not found.
        if (hasNavBar(MyApplication.Companion.getContext().getResources())) {
            int resourceId = MyApplication.Companion.getContext().getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                navBarHeight = MyApplication.Companion.getContext().getResources().getDimensionPixelSize(resourceId);
            }

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mOverviewPager.getLayoutParams();
            params.height = mOverviewPager.getLayoutParams().height - navBarHeight;
            mOverviewPager.setLayoutParams(params);
        }

        mOverviewPager.setAdapter(adapter);

        mOverviewPager.addOnPageChangeListener(new SuggestionMessagingActivity.DetailsPageChangedListener());
        mDetailsInterceptorView = findViewById(R.id.overview_interceptor);

        // The overview is a quick-return footer that slides with list scrolling, translated by at
        // most 140 dp plus the navigation bar height.
        QuickReturnRecyclerViewOnScrollListener scrollListener = new QuickReturnRecyclerViewOnScrollListener.Builder()
                .footer(mOverviewLayout)
                .minFooterTranslation(DpToPxConverter.dpToPx(140) + navBarHeight)
                .build();

        mRecyclerView.addOnScrollListener(scrollListener);
    }

    private void initSuggestionHeader() {
        TextView mText = findViewById(R.id.text_tv);
        mText.setText(mSuggestion.getTitle());

        TextView mUser = findViewById(R.id.user_tv);
        // The user row is emptied and its image hidden, so the header shows only title and date.
        mUser.setText("");

        TextView mDate = findViewById(R.id.date_tv);
        // The suggestion timestamp is in microseconds.
        mDate.setText(DateHelper.getDateFormattedFromMicros(mSuggestion.getTimestamp()));

        findViewById(R.id.user_iv).setVisibility(View.GONE);
    }

    private List<Fragment> initDetailsFragments() {
        List<Fragment> fragments = new ArrayList<>();

        // A text page is only added when the suggestion has non-empty text; otherwise the pager
        // gets an empty list and clickedOnOverview does nothing.
        if (mSuggestion.getText() != null && mSuggestion.getText().length() != 0) {
            mShowOverviewDetails = true;

            fragments.add(DetailsTextFragment.newInstance(mSuggestion.getText()));
        } else {
            mShowOverviewDetails = false;
        }

        // Skittles are turned off here and the pager starts on page 0.
        mShowSkittles = false;
        mCurrentDetailsFragment = 0;

        return fragments;
    }

    private void initSkittles() {
        if (mShowOverviewDetails && mShowSkittles) {
            mSkittlesView = findViewById(R.id.messenger_skittles_view);
            mSkittlesView.setSkittlesOnStartVisible(false);

            mSkittlesView.addOnClickListener(new SkittlesClickListener());

            if (mSuggestion.getText() != null && mSuggestion.getText().length() > 0) {
                mSkittlesView.addSkittleView(new BottomSkittlesItem(this, CommunityMaterial.Icon2.cmd_newspaper, R.color.accent, R.color.white, 0));
            }

            // Only reached when both flags are true, which initDetailsFragments decides.
            mSkittlesView.setSelectionColors(R.color.white, R.color.accent, R.color.black, R.color.white, 0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.empty_menu, menu);

        return true;
    }

    private void bindChatAllocatorReceiver() {
        mChatAllocatorReceiver = new ChatAllocatorReceiver();
        mChatAllocatorReceiver.registerHandler(this);

        // The action is the company prefix plus a fixed suffix, and the high priority places this
        // receiver early when OrderEnabledLocalBroadcastManager delivers in order.
        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "CHAT_ALLOCATOR_INTENT");
        intentFilter.setPriority(1000);

        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mChatAllocatorReceiver , intentFilter);
    }

    private void unbindChatAllocatorReceiver() {
        // Handler removal, unregistering and nulling the field make a second unbind a no-op, and a
        // new receiver is created on each bind.
        if (mChatAllocatorReceiver != null) {
            mChatAllocatorReceiver.unregisterHandler(this);

            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mChatAllocatorReceiver);

            mChatAllocatorReceiver = null;
        }
    }

    private void bindMinionResponseReceiver() {
        mMinionResponseRcv = new MinionResponseReceiver();
        mMinionResponseRcv.registerHandler(this);

        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MINION_INTENT");
        intentFilter.setPriority(1000);

        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mMinionResponseRcv, intentFilter);
    }

    private void unbindMinionResponseReceiver() {
        if (mMinionResponseRcv != null) {
            mMinionResponseRcv.unregisterHandler(this);

            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mMinionResponseRcv);

            mMinionResponseRcv = null;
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
    public void handleChatAllocatorMessage(String topic, int offset) {
        // Broadcasts for other topics are ignored.
        if (topic.equals(mSuggestion.getTopic())) {
            if (mCheckingForNewerMessages) {
                // Reading from offset 0 returns the newest messages first, which the loop below
                // relies on.
                List<CommMessage> messages = DbChatsManager.getMessagesFromTopic(topic, 0, false);

                final long newestTimestamp = mAdapter.getNewestTimestamp();
                final List<CommMessage> msgsToAdd = new ArrayList<>();

                // Takes the leading run of messages newer than the adapter's newest one; with
                // newest 1000 and stored timestamps 1300, 1200, 1000, 900, it adds 1300 and 1200
                // and stops at 1000.
                if (messages.size() > 0 && messages.get(0).getTimestamp() != newestTimestamp) {
                    for (CommMessage commMessage: messages) {
                        if (commMessage.getTimestamp() > newestTimestamp) {
                            msgsToAdd.add(commMessage);
                        } else {
                            break;
                        }
                    }
                }

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (msgsToAdd.size() > 0) {
                            mAdapter.addNewerMessages(msgsToAdd);

                            // If the user is at the newest message the list scrolls to it;
                            // otherwise the new count is added to the badge, the indicator is
                            // shown, and mScrollingToFirst lets the scroll listener reset the
                            // badge once position 0 is reached.
                            if (mLayoutManager.findFirstVisibleItemPosition() < 1) {
                                scrollToFirstPosition();
                            } else {
                                mScrollingToFirst = true;
                                mNewMsgCount += msgsToAdd.size();

                                setMsgBadge();
                                showNewMessageIndicator();
                            }
                        }

                        // Cleared on the UI thread even when nothing was added, so the next
                        // allocator callback is treated as an older page unless another pull
                        // starts.
                        mCheckingForNewerMessages = false;
                    }
                });
            } else {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mLoadingOlderMessages = false;

                        // The offset skips what is already shown; with 50 items in the adapter,
                        // reading starts at the 51st stored message.
                        final List<CommMessage> messages = DbChatsManager.getMessagesFromTopic(topic, mAdapter.getItemCount(), false);

                        // Fewer than a full page means there is nothing older left to load
                        if (messages.size() < 50) {
                            mEndReached = true;
                        }

                        if (messages.size() > 0) {
                            mAdapter.addOlderMessages(messages);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void handleMinionResponse(MessageType messageType) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (messageType) {
                    // After a suggestion message is answered, the newest messages are pulled and
                    // the timer restarts, so the next periodic pull is a full interval away.
                    case SUGGESTION_MESSAGE:
                        getLatestMessages();
                        startPullMessagesTimer();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void handleErrorMessage(StatusCode statusCode, MessageType messageType) {
        // A failed page request releases the older-load flag so the timer may pull again.
        if (messageType == MessageType.SUGGESTION_MESSAGES) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mLoadingOlderMessages = false;
                }
            });
        }

        // Connection errors change nothing here; any other error for a text message shows the send
        // button again.
        switch (statusCode) {
            case NO_CONNECTION:
                break;
            default:
                switch (messageType) {
                    case TEXT:
                        mInputEnter.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the integer tags set in onCreate: 10 for the send button, 11 for the
        // new-message indicator.
        int tag = (int) v.getTag();

        switch (tag) {
            case 10:
                String text = mInputEt.getText().toString();
                sendTextMessage(text);
                break;

            case 11:
                hideNewMessageIndicator();
                break;

            default:
                break;
        }
    }

    private void sendTextMessage(String text) {
        // The input is cleared before the length check, so an empty send still resets the field
        // but sends nothing.
        mInputEt.setText("");

        if (text.length() > 0) {
            SuggestionsManager.sendSuggestionMessage(mSuggestion.getTopic(), text);
        }
    }

    @Override
    public void onSoftKeyboardOpened(int keyboardHeightInPx) {
        mOverviewLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onSoftKeyboardClosed() {
        mOverviewLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The IME done action sends the input through the base class and returns true to consume
        // the event; other actions are left to the default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            String msg = mInputEt.getText().toString();

            sendMqttTextMessage(msg);

            return true;
        }
        return false;
    }

    @Override
    protected void sendTyping() {

    }

    /**
     * Takes a View so it can act as a click handler; onBackPressed passes null since v is never
     * read. It toggles the pager, the touch interceptor and, if enabled, the skittles together.
     */
    public void clickedOnOverview(View v) {
        if (mShowOverviewDetails) {
            if (mDetailsVisible) {
                mDetailsVisible = false;
                mDetailsInterceptorView.setVisibility(View.GONE);

                mOverviewPager.setVisibility(View.GONE);

                if (mShowSkittles) {
                    mSkittlesView.hideSkittles();
                }
            } else {
                mDetailsVisible = true;
                mDetailsInterceptorView.setVisibility(View.VISIBLE);

                mOverviewPager.setVisibility(View.VISIBLE);

                if (mShowSkittles) {
                    mSkittlesView.showSkittles();
                }
            }
        }
    }

    private class SkittlesClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Each skittle's tag is the pager position it selects.
            int position = (int) v.getTag();

            changeDetailsFragment(position);

            if (mShowSkittles) {
                mSkittlesView.changeSelectedSkittle(position);
            }
        }
    }

    public class DetailsPageChangedListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageSelected(int position) {
            // Keeps mCurrentDetailsFragment in step when the user swipes, so changeDetailsFragment
            // compares against the page actually shown.
            mCurrentDetailsFragment = position;

            if (mShowSkittles) {
                mSkittlesView.changeSelectedSkittle(position);
            }

            mOverviewPager.requestLayout();
        }
    }

    private void changeDetailsFragment(int position) {
        // Does nothing when the page is already selected.
        if (mCurrentDetailsFragment != position) {
            mCurrentDetailsFragment = position;
            mOverviewPager.setCurrentItem(position);
        }
    }

    private void getOlderMessages() {
        // mLoadingMessages holds off further older-page requests from the scroll listener, and
        // mLoadingOlderMessages holds off the pull timer.
        mLoadingMessages = true;
        mLoadingOlderMessages = true;

        // Asks for messages before the oldest one shown; the answer comes through
        // handleChatAllocatorMessage.
        SuggestionsManager.allocateSuggestionMessages(mTopic, mAdapter.getOldestTimestamp());
    }

    private void getLatestMessages() {
        mCheckingForNewerMessages = true;
        mLoadingMessages = true;

        // Far-future timestamp in microseconds, so the newest messages are requested
        SuggestionsManager.allocateSuggestionMessages(mTopic, 4102358400000000L);
    }

    public Suggestion getSuggestion() {
        return mSuggestion;
    }

    private class MyOnScrollListener extends RecyclerView.OnScrollListener {

        /**
         * Guards against a re-entrant call to onScrolled while its body is still running.
         */
        private boolean mMutex;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Image loading pauses while the list moves vertically and resumes when a scroll event
            // has no vertical movement or scrolling goes idle.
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

                // Normally the indicator appears once the user scrolls away from the newest
                // message and hides on return; after new messages were counted, reaching position
                // 0 instead resets the badge count.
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

                // The loading flag is released once the item count grows past the last recorded
                // total; with 50 recorded and 100 now, it clears and records 100.
                if (mLoadingMessages && (mTotalItemCount > mMessagesPreviousTotal)) {
                    mLoadingMessages = false;
                    mMessagesPreviousTotal = mTotalItemCount;
                }

                // Loads more when at most ten items remain beyond the visible ones; with 100
                // items, 10 visible and first visible 80, 90 is at most 90, so older messages are
                // requested. mEndReached stops this once a short page arrived.
                if (!mLoadingMessages && (mTotalItemCount - mVisibleItemCount) <= (mFirstVisibleItem + 10) && !mEndReached) {
                    getOlderMessages();
                }

                // The section label follows the last visible position, which in the reversed list
                // is the topmost row.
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

    @Override
    public void onLongClickedOnMessage(String text, String msgId) {
        // A long press copies the message text to the clipboard through the base class.
        copyToClipboard(text);
    }
}
