/*
 * Shows the message board attached to a single topic, which is backed by an opinion poll, a news
 * item or an application, together with a slide-up overview of that item. onCreate resolves the
 * topic and item from intent extras or saved state, then builds the header, the details pager, the
 * input bar and the menu. Each onResume registers the broadcast receivers, subscribes to the topic
 * and requests a chunk of messages. The chunk comes back through handleChatAllocatorMessage, which
 * reads the stored messages and merges them into the adapter. onPause undoes the registration and
 * the subscription and clears the stored messages. mGroupType decides which of mOpinion, mNews and
 * mApplication is used, and the vote, update and file handlers route their results to the detail
 * fragments held by mDetailsAdapter.
 */
package team.uplink.app.ui.controller.activities.chat;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.google.gson.GsonBuilder;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;
import com.yalantis.contextmenu.lib.ContextMenuDialogFragment;
import com.yalantis.contextmenu.lib.MenuParams;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.bcreceiver.NotificationReceiver;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.helper.DpToPxConverter;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.GroupsHelper;
import team.uplink.app.model.helper.SoftKeyboardStateHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.listeners.LongClickedOnMessageListener;
import team.uplink.app.model.manager.GroupsManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.model.manager.db.DbApplicationsManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.db.DbNewsManager;
import team.uplink.app.model.manager.messages.ChatMessageManager;
import team.uplink.app.model.objects.Application;
import team.uplink.app.model.objects.BaseOpinion;
import team.uplink.app.model.objects.MultipleChoiceOpinion;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.PollOption;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.media.BaseMedia;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.FileStoredErrorReceiver;
import team.uplink.app.mqtt.bcreceiver.FileStoredReceiver;
import team.uplink.app.mqtt.bcreceiver.application.ApplicationUpdatedReceiver;
import team.uplink.app.mqtt.bcreceiver.chat.ChatAllocatorReceiver;
import team.uplink.app.mqtt.bcreceiver.opinion.AlreadyVotedReceiver;
import team.uplink.app.mqtt.bcreceiver.opinion.OpinionEavesdropperReceiver;
import team.uplink.app.mqtt.bcreceiver.opinion.VoteReceiver;
import team.uplink.app.mqtt.bcreceiver.user.UsersReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.FileStoredErrorHandler;
import team.uplink.app.mqtt.handler.FileStoredHandler;
import team.uplink.app.mqtt.handler.application.ApplicationUpdatedHandler;
import team.uplink.app.mqtt.handler.chat.ChatAllocatorHandler;
import team.uplink.app.mqtt.handler.chat.MessageHandler;
import team.uplink.app.mqtt.handler.opinion.AlreadyVotedHandler;
import team.uplink.app.mqtt.handler.opinion.OpinionEavesdropperHandler;
import team.uplink.app.mqtt.handler.opinion.OpinionsUpdateHandler;
import team.uplink.app.mqtt.handler.opinion.VotesHandler;
import team.uplink.app.mqtt.handler.user.UsersHandler;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.adapters.OverviewDetailsAdapter;
import team.uplink.app.ui.controller.adapters.chat.MessengerBoardAdapter;
import team.uplink.app.ui.controller.fragments.application.ApplicationStateOverviewFragment;
import team.uplink.app.ui.controller.fragments.misc.MediaDetailsFragment;
import team.uplink.app.ui.controller.fragments.news.DetailsTextFragment;
import team.uplink.app.ui.controller.fragments.opinion.OpinionDetailsMultiOpinionFragment;
import team.uplink.app.ui.controller.fragments.opinion.OpinionDetailsMultipleChoiceOpinionFragment;
import team.uplink.app.ui.controller.fragments.opinion.OpinionDetailsRatingOpinionFragment;
import team.uplink.app.ui.controller.fragments.opinion.OpinionDetailsYesNoOpinionFragment;
import team.uplink.app.ui.controller.helper.ScrollingLinearLayoutManager;
import team.uplink.app.ui.controller.helper.Toaster;
import team.uplink.app.ui.objects.listener.QuickReturnRecyclerViewOnScrollListener;
import team.uplink.app.ui.objects.views.ViewPagerFixed;
import team.uplink.app.ui.objects.views.skittles.BottomSkittlesItem;
import team.uplink.app.ui.objects.views.skittles.BottomSkittlesView;

/**
 * Each handler interface listed here is fed by one of the receivers bound in
 * bindBroadcastReceiver. Each handler posts its view changes through runOnUiThread, except
 * handleErrorMessage, which touches views directly. Views that use this class as their click
 * listener must carry an Integer tag of 10, 11 or 12, because onClick casts the tag.
 */
public class BoardMessagingActivity extends BaseMessagingActivity implements View.OnClickListener, SoftKeyboardStateHelper.SoftKeyboardStateListener, TextView.OnEditorActionListener, TextWatcher, MessageHandler, VotesHandler, AlreadyVotedHandler, OpinionEavesdropperHandler, OpinionsUpdateHandler, ApplicationUpdatedHandler, ChatAllocatorHandler, UsersHandler, FileStoredHandler, FileStoredErrorHandler, ErrorMessageHandler, LongClickedOnMessageListener {

    /**
     * Exactly one of these three is filled in onCreate, chosen by mGroupType, and the other two
     * stay null. Most methods below dereference the one that matches mGroupType without a null
     * check.
     */
    private News mNews;
    private BaseOpinion mOpinion;
    private Application mApplication;


    /**
     * The same instance is added in onResume and removed in onPause, so a resume never stacks a
     * second copy.
     */
    private MyOnScrollListener mOnScrollListener;
    /**
     * Chooses the mode of handleChatAllocatorMessage. When it is true, the next chunk is merged as
     * newer messages at the bottom. When it is false, the chunk is appended as an older page.
     */
    private boolean mCheckingForNewerMessages;
    /**
     * When it is true, initOverview opens the details pager right away. onSaveInstanceState does
     * not write it, so after recreation it reads as false.
     */
    private boolean mOpenedFromNotification;

    private View mOverviewLayout;
    private OverviewDetailsAdapter mDetailsAdapter;
    private View mDetailsInterceptorView;
    private ViewPagerFixed mOverviewPager;
    /**
     * Toggled only by clickedOnOverview. onBackPressed reads it to close the details before it
     * leaves the screen.
     */
    private boolean mDetailsVisible;
    /**
     * Holds the pager position that is shown now. The skittle listener and the page listener both
     * compare against it, so each can update the other without looping.
     */
    private int mCurrentDetailsFragment;

    /**
     * Decides whether tapping the overview opens the details pager at all. It is set in
     * initDetailsFragments.
     */
    private boolean mShowOverviewDetails;
    /**
     * Set only when initDetailsFragments adds more than one page. mSkittlesView is looked up only
     * in that case, so every use of mSkittlesView is guarded by this flag.
     */
    private boolean mShowSkittles;
    private BottomSkittlesView mSkittlesView;

    /**
     * Each receiver field is created by its bind method and set back to null by its unbind method.
     * The null check in each unbind method makes a second unbind a no-op.
     */
    private VoteReceiver mVoteReceiver;
    private AlreadyVotedReceiver mAlreadyVotedReceiver;
    private OpinionEavesdropperReceiver mOpinionEavesdropperReceiver;
    private ApplicationUpdatedReceiver mApplicationUpdatedReceiver;
    private ChatAllocatorReceiver mChatAllocatorReceiver;
    private UsersReceiver mUsersReceiver;
    private FileStoredReceiver mFileStoredReceiver;
    private FileStoredErrorReceiver mFileStoredErrorReceiver;
    private ErrorMessageReceiver mErrorRcv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_board);

        // finish() only schedules the activity to close; it does not return from onCreate, so the
        // setup below still runs in this case.
        int hasWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
            finish();
        }

        mRecyclerView = (RecyclerView) findViewById(R.id.messenger_recycler_view);
        mRecyclerView.setHasFixedSize(true);

        // The reverse layout puts adapter position 0 at the bottom. The scroll and chunk code
        // treats position 0 as the newest message.
        mLayoutManager = new ScrollingLinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mTopic = null;
        String json = null;
        // A fresh launch reads the intent extras. A recreated activity reads the bundle that
        // onSaveInstanceState wrote, which holds "topic" and "json" only.
        if (savedInstanceState == null) {
            Bundle b = getIntent().getExtras();
            if (b != null) {
                mTopic = b.getString("topic", null);
                json = b.getString("json", null);
                mOpenedFromNotification = b.getBoolean("from_notification", false);
            }
        } else {
            mTopic = savedInstanceState.getString("topic", null);
            json = savedInstanceState.getString("json", null);
            mOpenedFromNotification = savedInstanceState.getBoolean("from_notification", false);
        }

        // With a topic, the group type is derived from it and the item is loaded from the
        // database. Only a news item can fall back to the JSON extra; opinions and applications
        // have no fallback.
        if (mTopic != null) {
            mGroupType = GroupsHelper.getGroupType(mTopic);
            if (mGroupType != null) {
                switch (mGroupType) {
                    case OPINION:
                        mOpinion = DbManager.getInstance().getOpinionWithTopic(mTopic);
                        break;
                    case NEWS:
                        mNews = DbNewsManager.getNewsWithTopic(mTopic);
                        if (mNews == null && json != null) {
                            mNews = new GsonBuilder().create().fromJson(json, News.class);
                        }
                        break;
                    case APPLICATION:
                        mApplication = DbApplicationsManager.getApplicationWithTopic(mTopic);
                        break;
                }
            }
        } else if (json != null) {
            mGroupType = GroupType.NEWS;
            mNews = new GsonBuilder().create().fromJson(json, News.class);
            if (mNews != null) {
                mTopic = mNews.getTopic();
            }
        }

        if (mTopic != null) {
            // A topic whose item could be found neither in the database nor in the JSON leaves
            // nothing to show, so the activity closes before any view is wired.
            if (mOpinion == null && mNews == null && mApplication == null) {
                finish();
                return;
            }

            mNewMessageIndicator = findViewById(R.id.messenger_new_message_indicator_rl);
            mNewMessageIndicator.setOnClickListener(this);
            // onClick uses tags 10, 11 and 12 to tell apart the send button, this indicator and
            // the attachment action view.
            mNewMessageIndicator.setTag(11);
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
            // The indicator starts one and a half screen widths to the right, which is off screen.
            // For example, a width of 1080 px gives x = 1620.
            mNewMessageIndicator.setX(size.x * 1.5f);
            mNewMessageIndicatorVisible = false;

            switch (mGroupType) {
                case OPINION:
                    initToolbar(getString(R.string.opinion));
                    break;
                case NEWS:
                    initToolbar(getString(R.string.news));
                    break;
                case APPLICATION:
                    initToolbar(getString(R.string.application));
                    break;
            }

            mInputEt = findViewById(R.id.message_prompt_et);
            mInputEt.setOnEditorActionListener(this);
            mInputEt.addTextChangedListener(this);
            // Tapping the text field while the emoji popup is open closes the popup and resets the
            // emoji button colours, so the soft keyboard can take over.
            mInputEt.setOnClickListener(view -> {
                if (mEmojiPopup.isShowing()) {
                    changeEmojiKeyboard(R.color.primary, R.color.grey_light);
                    mEmojiPopup.dismiss();
                }
            });
            initQuotedView();

            mInputEnter = findViewById(R.id.message_prompt_enter);
            mInputEnter.setOnClickListener(this);
            mInputEnter.setTag(10);
            mInputEnter.setBackgroundTintList(ContextCompat.getColorStateList(MyApplication.Companion.getContext(), R.color.primary));

            mEmojiBtn = findViewById(R.id.messenger_emoji_btn);
            mEmojiBtnCardView = findViewById(R.id.messenger_emoji_btn_cv);
            mEmojiBtnIv = mEmojiBtn.findViewById(R.id.messenger_emoji_btn_iv);

            mSectionTv = findViewById(R.id.section_tv);

            // This listener drives onSoftKeyboardOpened and onSoftKeyboardClosed, which hide and
            // show the overview layout.
            SoftKeyboardStateHelper sksh = new SoftKeyboardStateHelper(findViewById(R.id.activity_messenger_root));
            sksh.addSoftKeyboardStateListener(this);

            mLoadingMessages = false;

            initOverview();
            initEmojiView();
            initMenuFragment();
            initMessageBadge();
            initVoiceRecordView();

            // Tells the next onResume that this is the first resume after creation, so it builds a
            // fresh adapter instead of fetching only newer messages.
            mOnCreateCalled = true;
        } else {
            finish();
        }
    }

    /**
     * The menu is inflated into the toolbar here and again through onCreateOptionsMenu. The second
     * inflation is the one that hides or wires the attachment item.
     */
    @Override
    protected void initToolbar(String title) {
        Toolbar toolbar = findViewById(R.id.messenger_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.inflateMenu(R.menu.board_messenger);
    }

    /**
     * Only the topic and the news JSON are saved. An opinion or an application is reloaded from
     * the database by topic when the activity is restored.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("topic", mTopic);
        if (mNews != null) {
            outState.putString("json", new GsonBuilder().create().toJson(mNews));
        }
    }

    /**
     * This runs after onCreate, so mGroupType has already been set from the same bundle there. The
     * item is then reloaded by the saved topic, with the same JSON fallback for news.
     */
    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mTopic = savedInstanceState.getString("topic");
        switch (mGroupType) {
            case OPINION:
                mOpinion = DbManager.getInstance().getOpinionWithTopic(mTopic);
                break;
            case NEWS:
                mNews = DbNewsManager.getNewsWithTopic(mTopic);
                if (mNews == null && savedInstanceState.getString("json") != null) {
                    mNews = new GsonBuilder().create().fromJson(savedInstanceState.getString("json"), News.class);
                }
                break;
            case APPLICATION:
                mApplication = DbApplicationsManager.getApplicationWithTopic(mTopic);
                break;
        }
    }

    /**
     * The receivers are bound first, so that the chunk response triggered below is not missed.
     */
    @Override
    protected void onResume() {
        bindBroadcastReceiver();
        if (mTopic != null) {

            // After creation, a new empty adapter is set and the stored messages for the topic are
            // cleared. Then the first page is requested using the oldest timestamp of the empty
            // adapter. On later resumes the adapter is kept, and only messages newer than its
            // newest one are merged in.
            if (mOnCreateCalled) {
                mAdapter = new MessengerBoardAdapter(new ArrayList<>(), this, new MediaClickListener(), this, new OnForwardClickListener(), new OnQuoteClickListener(), this, new OnReactionsClickListener());
                mRecyclerView.setAdapter(mAdapter);
                DbChatsManager.deleteMessages(mTopic);
                getOlderMessages();
                mCheckingForNewerMessages = false;
                checkSection(mLastVisibleItem);

            } else {
                mCheckingForNewerMessages = true;
                getLatestMessages();
            }
            // Cleared so that every resume after the first one takes the newer-messages path.
            mOnCreateCalled = false;

            GroupsManager.getInstance().subscribeToGroup(mTopic);
            // The listener is created once and added on every resume. onPause removes the same
            // instance.
            if (mOnScrollListener == null) {
                mOnScrollListener = new MyOnScrollListener();
            }
            mRecyclerView.addOnScrollListener(mOnScrollListener);

            // A pending send-media request is sent at once. A media intent is held back while
            // newer messages are still being fetched; in that case handleChatAllocatorMessage
            // sends it after the merge.
            if (mIsSendMediaIntentReceived && mMediaRequestData != null) {
                sendMedia();
            } else if (mIsMediaIntentReceived && mMediaRequestData != null && !mCheckingForNewerMessages) {
                sendMediaFromIntent();
            }

            // The system notification of the matching kind is cleared while this board is visible.
            // For an application, the notification counter kept by NotificationsManager is also
            // reset with the argument 4.
            if (mNews != null) {
                NotificationManagerCompat.from(MyApplication.Companion.getContext()).cancel(NotificationReceiver.NEWS_ID);
            }
            if (mOpinion != null) {
                NotificationManagerCompat.from(MyApplication.Companion.getContext()).cancel(NotificationReceiver.OPINION_ID);
            }
            if (mApplication != null) {
                NotificationsManager.getInstance().resetNotifications(4);
                NotificationManagerCompat.from(MyApplication.Companion.getContext()).cancel(NotificationReceiver.APPLICATION_ID);
            }
        }

        super.onResume();
    }

    /**
     * Every bind method creates a fresh receiver, except bindUsersReceiver, which skips the work
     * when one is still registered.
     */
    @Override
    protected void bindBroadcastReceiver() {
        super.bindBroadcastReceiver();
        bindVoteReceiver();
        bindAlreadyVotedReceiver();
        bindOpinionEavesdropperReceiver();
        bindApplicationUpdatedReceiver();
        bindChatAllocatorReceiver();
        bindUsersReceiver();
        bindFileStoredReceiver();
        bindFileStoredErrorReceiver();
        bindErrorMessageReceiver();
    }

    /**
     * Unbinding, unsubscribing and clearing the stored messages here pairs with the binding, the
     * subscribing and the refetch in onResume. Because of this, the stored messages for the topic
     * exist only while the board is in the foreground.
     */
    @Override
    protected void onPause() {
        unbindBroadcastReceiver();

        mRecyclerView.removeOnScrollListener(mOnScrollListener);

        GroupsManager.getInstance().unsubscribeFromGroup(mTopic);

        DbChatsManager.deleteMessages(mTopic);
        super.onPause();
    }

    @Override
    protected void unbindBroadcastReceiver() {
        super.unbindBroadcastReceiver();
        unbindVoteReceiver();
        unbindAlreadyVotedReceiver();
        unbindOpinionEavesdropperReceiver();
        unbindApplicationUpdatedReceiver();
        unbindChatAllocatorReceiver();
        unbindUsersReceiver();
        unbindFileStoredReceiver();
        unbindFileStoredErrorReceiver();
        unbindErrorMessageReceiver();

    }

    /**
     * Back presses close layers in order: first the context menu, then the details pager, then the
     * emoji popup. Only after these does the activity leave.
     */
    @Override
    public void onBackPressed() {
        if (mMenuDialogFragment != null && mMenuDialogFragment.isAdded()) {
            mMenuDialogFragment.dismiss();
        } else if (mDetailsVisible) {
            clickedOnOverview(null);
        } else if (mEmojiPopup.isShowing()) {
            mEmojiPopup.dismiss();
        } else if (isTaskRoot()) {
            Intent intent = new Intent(this, MainActivity.class);
            if (mOpinion != null) {
                intent.putExtra("pager_position", MainActivity.MAIN_OPINIONS_FRAGMENT_INDEX);
            } else if (mApplication != null) {
                intent.putExtra("pager_position", 0);
            }
            startActivity(intent);
            finish();
        } else {
            // For an opinion or a news item, the topic is returned as the RESULT_OK payload to the
            // calling activity.
            if (mOpinion != null) {
                Intent data = new Intent();
                data.putExtra("topic", mOpinion.getTopic());
                setResult(Activity.RESULT_OK, data);
                super.finish();
            } else if (mNews != null) {
                Intent data = new Intent();
                data.putExtra("topic", mNews.getTopic());
                setResult(Activity.RESULT_OK, data);
                super.finish();
            } else {
                finish();
            }
        }
    }


    /**
     * Builds the header for the group type, the details pager and its adapter, the quick-return
     * scroll behaviour of the overview footer, and the skittles.
     */
    private void initOverview() {
        mOverviewLayout = findViewById(R.id.overview_layout);
        switch (mGroupType) {
            case OPINION:
                initOpinionHeader();
                break;
            case NEWS:
                initNewsHeader();
                break;
            case APPLICATION:
                initApplicationHeader();
                break;
        }

        mOverviewPager = findViewById(R.id.overview_details_vp);
        List<Fragment> fragments = initDetailsFragments();
        mDetailsAdapter = new OverviewDetailsAdapter(getSupportFragmentManager(), fragments);
        int navBarHeight = 0;
        // On devices with a navigation bar, its height is subtracted from the pager's layout
        // height. It is also added to the minimum footer translation. For example, a 600 px pager
        // and a 126 px bar give a pager height of 474 px.
        if (hasNavBar(MyApplication.Companion.getContext().getResources())) {
            int resourceId = MyApplication.Companion.getContext().getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                navBarHeight = MyApplication.Companion.getContext().getResources().getDimensionPixelSize(resourceId);
            }

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mOverviewPager.getLayoutParams();
            params.height -= navBarHeight;
            mOverviewPager.setLayoutParams(params);
        }
        // There are at most three detail pages (poll, text, media), so a limit of 2 keeps every
        // page attached whichever one is shown. The handlers rely on reaching page 0 through
        // getItem(0).
        mOverviewPager.setOffscreenPageLimit(2);
        mOverviewPager.setAdapter(mDetailsAdapter);
        mOverviewPager.addOnPageChangeListener(new DetailsPageChangedListener());
        mDetailsInterceptorView = findViewById(R.id.overview_interceptor);

        // While the list scrolls, this listener moves the overview footer and the section label.
        // The footer never moves less than 125 dp plus the navigation bar height.
        QuickReturnRecyclerViewOnScrollListener scrollListener = new QuickReturnRecyclerViewOnScrollListener.Builder()
                .footer(mOverviewLayout)
                .section(mSectionTv)
                .minFooterTranslation(DpToPxConverter.dpToPx(125) + navBarHeight)
                .build();
        mRecyclerView.addOnScrollListener(scrollListener);

        initSkittles();

        if (mOpenedFromNotification) {
            clickedOnOverview(null);
        }
    }

    /**
     * Fills the shared header views from the opinion. The creator avatar is loaded only when the
     * creator id is non-empty.
     */
    private void initOpinionHeader() {
        ((TextView) findViewById(R.id.text_tv)).setText(mOpinion.getTitle());
        ((TextView) findViewById(R.id.user_tv)).setText(mOpinion.getCreatorName());
        ((TextView) findViewById(R.id.date_tv)).setText(DateHelper.getDateFormattedFromSeconds(mOpinion.getPublishTimestamp()));

        if (mOpinion.getCreator() != null && mOpinion.getCreator().length() > 0) {
            ImageView iv = findViewById(R.id.user_iv);
            GlideApp.with(MyApplication.Companion.getContext())
                    .load(MediaUtils.getUserProfileGlideUrl(mOpinion.getCreator()))
                    .signature(new ObjectKey(mOpinion.getCreator() + mOpinion.getCreatorImageTimestamp()))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(false)
                    .dontAnimate()
                    .error(R.drawable.person_image_placeholder)
                    .placeholder(R.drawable.person_image_placeholder)
                    .into(iv);
        }

        // An anonymous opinion hides the label and clears the background. A named one shows the
        // label on a light grey background.
        if (mOpinion.isAnonymous()) {
            findViewById(R.id.not_anonymous_tv).setVisibility(View.GONE);
            findViewById(R.id.layout).setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), android.R.color.transparent));
        } else {
            findViewById(R.id.not_anonymous_tv).setVisibility(View.VISIBLE);
            findViewById(R.id.layout).setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.grey_light));
        }
    }

    /**
     * This is the same header fill as for an opinion, using the news timestamp in seconds, without
     * the anonymity styling.
     */
    private void initNewsHeader() {
        ((TextView) findViewById(R.id.text_tv)).setText(mNews.getTitle());
        ((TextView) findViewById(R.id.user_tv)).setText(mNews.getCreatorName());
        ((TextView) findViewById(R.id.date_tv)).setText(DateHelper.getDateFormattedFromSeconds(mNews.getTimestamp()));

        if (mNews.getCreator() != null && mNews.getCreator().length() > 0) {
            ImageView iv = findViewById(R.id.user_iv);
            GlideApp.with(MyApplication.Companion.getContext())
                    .load(MediaUtils.getUserProfileGlideUrl(mNews.getCreator()))
                    .signature(new ObjectKey(mNews.getCreator() + mNews.getCreatorImageTimestamp()))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(false)
                    .dontAnimate()
                    .error(R.drawable.person_image_placeholder)
                    .placeholder(R.drawable.person_image_placeholder)
                    .into(iv);
        }
    }

    /**
     * The application timestamp is formatted from microseconds, not seconds. The avatar is loaded
     * only when the creator exists in the local user table, and the cache key comes from that
     * stored user.
     */
    private void initApplicationHeader() {
        ((TextView) findViewById(R.id.text_tv)).setText(mApplication.getTitle());
        ((TextView) findViewById(R.id.user_tv)).setText(mApplication.getCreatorName());
        ((TextView) findViewById(R.id.date_tv)).setText(DateHelper.getDateFormattedFromMicros(mApplication.getTimestamp()));

        if (mApplication.getCreator() != null && mApplication.getCreator().length() > 0) {
            User creator = DbManager.getInstance().getUser(mApplication.getCreator());
            if (creator != null) {
                ImageView iv = findViewById(R.id.user_iv);
                GlideApp.with(MyApplication.Companion.getContext())
                        .load(MediaUtils.getUserProfileGlideUrl(mApplication.getCreator()))
                        .signature(new ObjectKey(creator.getId() + creator.getImageTimestamp()))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .skipMemoryCache(false)
                        .dontAnimate()
                        .error(R.drawable.person_image_placeholder)
                        .placeholder(R.drawable.person_image_placeholder)
                        .into(iv);
            }
        }
    }

    /**
     * Builds the detail pages in a fixed order: first the poll or state page, then the text page,
     * then the media page. index counts the pages that were added. The skittle tags in
     * initSkittles and the getItem(0) casts in the handlers depend on this order. For example, a
     * yes/no poll with text and media gives [poll, text, media], index 3 and skittles with tags 0,
     * 1 and 2. An OPEN poll adds no page at position 0.
     */
    private List<Fragment> initDetailsFragments() {
        List<Fragment> fragments = new ArrayList<>();
        BaseMedia bm = null;
        int index = 0;
        switch (mGroupType) {
            case OPINION:
                switch (mOpinion.getPollType()) {
                    case YES_NO:
                        fragments.add(OpinionDetailsYesNoOpinionFragment.newInstance(DbManager.getInstance().getVote(mTopic)));
                        mShowOverviewDetails = true;
                        index++;
                        break;
                    case MULTI:
                        fragments.add(OpinionDetailsMultiOpinionFragment.newInstance(DbManager.getInstance().getVote(mTopic)));
                        mShowOverviewDetails = true;
                        index++;
                        break;
                    case RATING:
                        fragments.add(OpinionDetailsRatingOpinionFragment.newInstance(DbManager.getInstance().getVote(mTopic)));
                        mShowOverviewDetails = true;
                        index++;
                        break;
                    case MULTIPLE_CHOICE:
                        ((MultipleChoiceOpinion) mOpinion).getVote();
                        fragments.add(OpinionDetailsMultipleChoiceOpinionFragment.newInstance(((MultipleChoiceOpinion) mOpinion).getVote()));
                        mShowOverviewDetails = true;
                        index++;
                        break;
                }

                if (mOpinion.getText() != null && mOpinion.getText().length() > 0) {
                    mShowOverviewDetails = true;
                    fragments.add(DetailsTextFragment.newInstance(mOpinion.getText()));
                    index++;
                }

                bm = mOpinion.getMedia();
                break;
            case NEWS:
                // News gets a text page only when it is of type NEWS_TEXT with non-empty text.
                // Otherwise the flag is cleared, though a media page below can set it again.
                if (mNews.getType() == MessageType.NEWS_TEXT && mNews.getText() != null && mNews.getText().length() != 0) {
                    mShowOverviewDetails = true;
                    fragments.add(DetailsTextFragment.newInstance(mNews.getText()));
                    index++;
                } else {
                    mShowOverviewDetails = false;
                }

                bm = mNews.getMedia();
                break;
            case APPLICATION:
                // An application always gets its state page first. This makes position 0 safe for
                // the casts in handleApplicationUpdated and handleErrorMessage.
                mShowOverviewDetails = true;
                fragments.add(ApplicationStateOverviewFragment.newInstance(mApplication.getTopic(), mApplication.getState()));
                index++;
                if (mApplication.getText() != null && mApplication.getText().length() > 0) {
                    fragments.add(DetailsTextFragment.newInstance(mApplication.getText()));
                    index++;
                }
                break;
        }

        // A media page is added for opinion media, or for news that has media or at least one
        // attachment. Applications never reach it, because msgType stays null for them.
        if (bm != null || (mNews != null && mNews.getAttachments() != null && mNews.getAttachments().size() > 0)) {
            MessageType msgType = null;
            switch (mGroupType) {
                case OPINION:
                    msgType = MessageType.OPINION;
                    break;
                case NEWS:
                    msgType = MessageType.NEWS_TEXT;
                    break;
            }

            if (msgType != null) {
                fragments.add(MediaDetailsFragment.newInstance(msgType, mTopic, mNews));
                mShowOverviewDetails = true;
                index++;
            }
        }

        // Skittles appear only with two or more pages. For example, news with only an image gives
        // index 1 and no skittles.
        if (index > 1) {
            mShowSkittles = true;
        }

        mCurrentDetailsFragment = 0;
        return fragments;
    }

    /**
     * Adds one skittle per detail page. The last argument is the pager position that the skittle
     * selects, so it must match the order of the pages built in initDetailsFragments. When text is
     * missing, the image skittle moves down one position.
     */
    private void initSkittles() {
        if (mShowOverviewDetails && mShowSkittles) {
            mSkittlesView = findViewById(R.id.messenger_skittles_view);
            mSkittlesView.setSkittlesOnStartVisible(false);
            mSkittlesView.addOnClickListener(new SkittlesClickListener());

            switch (mGroupType) {
                case OPINION:
                    BaseMedia bm;
                    switch (mOpinion.getPollType()) {
                        case YES_NO:
                            mSkittlesView.addSkittleView(new BottomSkittlesItem(this, CommunityMaterial.Icon2.cmd_thumbs_up_down, R.color.primary, R.color.white, 0));
                            bm = mOpinion.getMedia();

                            if (mOpinion.getText() != null && mOpinion.getText().length() > 0) {
                                mSkittlesView.addSkittleView(new BottomSkittlesItem(this, CommunityMaterial.Icon2.cmd_newspaper, R.color.accent, R.color.white, 1));
                                if (bm != null) {
                                    mSkittlesView.addSkittleView(new BottomSkittlesItem(this, FontAwesome.Icon.faw_image, R.color.accent, R.color.white, 2));
                                }
                            } else {
                                if (bm != null) {
                                    mSkittlesView.addSkittleView(new BottomSkittlesItem(this, FontAwesome.Icon.faw_image, R.color.accent, R.color.white, 1));
                                }
                            }
                            break;
                        case MULTI:
                        case MULTIPLE_CHOICE:
                            mSkittlesView.addSkittleView(new BottomSkittlesItem(this, CommunityMaterial.Icon2.cmd_view_list, R.color.accent, R.color.white, 0));
                            bm = mOpinion.getMedia();

                            if (mOpinion.getText() != null && mOpinion.getText().length() > 0) {
                                mSkittlesView.addSkittleView(new BottomSkittlesItem(this, CommunityMaterial.Icon2.cmd_newspaper, R.color.accent, R.color.white, 1));
                                if (bm != null) {
                                    mSkittlesView.addSkittleView(new BottomSkittlesItem(this, FontAwesome.Icon.faw_image, R.color.accent, R.color.white, 2));
                                }
                            } else {
                                if (bm != null) {
                                    mSkittlesView.addSkittleView(new BottomSkittlesItem(this, FontAwesome.Icon.faw_image, R.color.accent, R.color.white, 1));
                                }
                            }
                            break;
                        case RATING:
                            mSkittlesView.addSkittleView(new BottomSkittlesItem(this, CommunityMaterial.Icon2.cmd_star, R.color.accent, R.color.white, 0));
                            bm = mOpinion.getMedia();

                            if (mOpinion.getText() != null && mOpinion.getText().length() > 0) {
                                mSkittlesView.addSkittleView(new BottomSkittlesItem(this, CommunityMaterial.Icon2.cmd_newspaper, R.color.accent, R.color.white, 1));
                                if (bm != null) {
                                    mSkittlesView.addSkittleView(new BottomSkittlesItem(this, FontAwesome.Icon.faw_image, R.color.accent, R.color.white, 2));
                                }
                            } else {
                                if (bm != null) {
                                    mSkittlesView.addSkittleView(new BottomSkittlesItem(this, FontAwesome.Icon.faw_image, R.color.accent, R.color.white, 1));
                                }
                            }
                            break;
                        // An OPEN poll has no poll page, so its text skittle starts at position 0
                        // and its image skittle at 0 or 1.
                        case OPEN:
                            bm = mOpinion.getMedia();

                            if (mOpinion.getText() != null && mOpinion.getText().length() > 0) {
                                mSkittlesView.addSkittleView(new BottomSkittlesItem(this, CommunityMaterial.Icon2.cmd_newspaper, R.color.accent, R.color.white, 0));
                                if (bm != null) {
                                    mSkittlesView.addSkittleView(new BottomSkittlesItem(this, FontAwesome.Icon.faw_image, R.color.accent, R.color.white, 1));
                                }
                            } else {
                                if (bm != null) {
                                    mSkittlesView.addSkittleView(new BottomSkittlesItem(this, FontAwesome.Icon.faw_image, R.color.accent, R.color.white, 0));
                                }
                            }
                            break;
                    }
                    break;
                case NEWS:
                    if (mNews.getType() == MessageType.NEWS_TEXT && mNews.getText() != null && mNews.getText().length() > 0) {
                        mSkittlesView.addSkittleView(new BottomSkittlesItem(this, CommunityMaterial.Icon2.cmd_newspaper, R.color.accent, R.color.white, 0));
                    }

                    // The image skittle of a news item is tagged 1. It is only shown with skittles
                    // enabled, which for news needs both a text page and a media page, and then
                    // media is at position 1.
                    if ((mNews.getMedia() != null) || (mNews != null && mNews.getAttachments() != null && mNews.getAttachments().size() > 0)) {
                        mSkittlesView.addSkittleView(new BottomSkittlesItem(this, FontAwesome.Icon.faw_image, R.color.accent, R.color.white, 1));
                    }
                    break;
                case APPLICATION:
                    // The state skittle at position 0 is always present for an application. The
                    // text skittle at position 1 is added only when text exists.
                    mSkittlesView.addSkittleView(new BottomSkittlesItem(this, CommunityMaterial.Icon2.cmd_view_list, R.color.primary, R.color.white, 0));
                    if (mApplication.getText() != null && mApplication.getText().length() > 0) {
                        mSkittlesView.addSkittleView(new BottomSkittlesItem(this, CommunityMaterial.Icon2.cmd_newspaper, R.color.accent, R.color.white, 1));
                    }
                    break;
            }
            mSkittlesView.setSelectionColors(R.color.white, R.color.accent, R.color.black, R.color.white, 0);
        }
    }


    /**
     * Builds the context menu dialog from the entries that getMenuObjects returns. It closes on an
     * outside tap and uses a 50 ms animation. onClick shows it through tag 12.
     */
    @Override
    protected void initMenuFragment() {
        MenuParams menuParams = new MenuParams();
        menuParams.setActionBarSize((int) getResources().getDimension(R.dimen.tool_bar_height));
        menuParams.setMenuObjects(getMenuObjects());
        menuParams.setClosableOutside(true);
        menuParams.setAnimationDuration(50);
        mMenuDialogFragment = ContextMenuDialogFragment.newInstance(menuParams);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.board_messenger, menu);
        // Applications get no attachment action. For other types, the action view is tagged 12 so
        // that taps reach onClick and open the context menu.
        MenuItem item = menu.findItem(R.id.messenger_menu_item_attachment);
        if (mGroupType != null && mGroupType == GroupType.APPLICATION) {
            item.setVisible(false);
        } else {
            item.getActionView().setTag(12);
            item.getActionView().setOnClickListener(this);
        }
        return true;
    }

    /**
     * Every bind method follows this pattern: the action is the company prefix plus a fixed
     * suffix, registered at high priority on the ordered local broadcast manager. The receiver
     * then calls back into this activity through registerHandler.
     */
    private void bindVoteReceiver() {
        mVoteReceiver = new VoteReceiver();
        mVoteReceiver.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "OPINION_VOTE_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mVoteReceiver, filter);
    }

    private void unbindVoteReceiver() {
        if (mVoteReceiver != null) {
            mVoteReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mVoteReceiver);
            mVoteReceiver = null;
        }
    }

    private void bindAlreadyVotedReceiver() {
        mAlreadyVotedReceiver = new AlreadyVotedReceiver();
        mAlreadyVotedReceiver.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "OPINION_ALREADY_VOTED_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mAlreadyVotedReceiver, filter);
    }

    private void unbindAlreadyVotedReceiver() {
        if (mAlreadyVotedReceiver != null) {
            mAlreadyVotedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mAlreadyVotedReceiver);
            mAlreadyVotedReceiver = null;
        }
    }

    private void bindOpinionEavesdropperReceiver() {
        mOpinionEavesdropperReceiver = new OpinionEavesdropperReceiver();
        mOpinionEavesdropperReceiver.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "OPINION_EAVESDROPPER_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mOpinionEavesdropperReceiver, filter);
    }

    private void unbindOpinionEavesdropperReceiver() {
        if (mOpinionEavesdropperReceiver != null) {
            mOpinionEavesdropperReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mOpinionEavesdropperReceiver);
            mOpinionEavesdropperReceiver = null;
        }
    }

    private void bindApplicationUpdatedReceiver() {
        mApplicationUpdatedReceiver = new ApplicationUpdatedReceiver();
        mApplicationUpdatedReceiver.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "UPDATE_APPLICATION_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mApplicationUpdatedReceiver, filter);
    }

    private void unbindApplicationUpdatedReceiver() {
        if (mApplicationUpdatedReceiver != null) {
            mApplicationUpdatedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mApplicationUpdatedReceiver);
            mApplicationUpdatedReceiver = null;
        }
    }

    private void bindChatAllocatorReceiver() {
        mChatAllocatorReceiver = new ChatAllocatorReceiver();
        mChatAllocatorReceiver.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "CHAT_ALLOCATOR_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mChatAllocatorReceiver, filter);
    }

    private void unbindChatAllocatorReceiver() {
        if (mChatAllocatorReceiver != null) {
            mChatAllocatorReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mChatAllocatorReceiver);
            mChatAllocatorReceiver = null;
        }
    }

    /**
     * Guarded by a null check, so a second bind while registered does nothing instead of
     * registering a second receiver.
     */
    private void bindUsersReceiver() {
        if (mUsersReceiver == null) {
            mUsersReceiver = new UsersReceiver();
            mUsersReceiver.registerHandler(this);
            IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GET_USERS_INTENT");
            filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mUsersReceiver, filter);
        }
    }

    private void unbindUsersReceiver() {
        if (mUsersReceiver != null) {
            mUsersReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mUsersReceiver);
            mUsersReceiver = null;
        }
    }

    private void bindFileStoredReceiver() {
        mFileStoredReceiver = new FileStoredReceiver();
        mFileStoredReceiver.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "FILE_STORED_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mFileStoredReceiver, filter);
    }

    private void unbindFileStoredReceiver() {
        if (mFileStoredReceiver != null) {
            mFileStoredReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mFileStoredReceiver);
            mFileStoredReceiver = null;
        }
    }

    private void bindFileStoredErrorReceiver() {
        mFileStoredErrorReceiver = new FileStoredErrorReceiver();
        mFileStoredErrorReceiver.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "FILE_STORED_ERROR_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mFileStoredErrorReceiver, filter);
    }

    private void unbindFileStoredErrorReceiver() {
        if (mFileStoredErrorReceiver != null) {
            mFileStoredErrorReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mFileStoredErrorReceiver);
            mFileStoredErrorReceiver = null;
        }
    }

    private void bindErrorMessageReceiver() {
        mErrorRcv = new ErrorMessageReceiver();
        mErrorRcv.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mErrorRcv, filter);
    }

    private void unbindErrorMessageReceiver() {
        if (mErrorRcv != null) {
            mErrorRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mErrorRcv);
            mErrorRcv = null;
        }
    }

    /**
     * Votes for other topics are ignored. The new options are stored on the model and then passed
     * to the poll page at position 0. The cast chosen by poll type matches the page that
     * initDetailsFragments created.
     */
    @Override
    public void handleVote(String topic, List<PollOption> pollOptions) {
        if (mGroupType == GroupType.OPINION && mOpinion.getTopic().equals(topic)) {
            mOpinion.setPollOptions(pollOptions);
            runOnUiThread(() -> {
                switch (mOpinion.getPollType()) {
                    case YES_NO:
                        ((OpinionDetailsYesNoOpinionFragment) mDetailsAdapter.getItem(0)).onVoteReceived(pollOptions);
                        break;
                    case MULTI:
                        ((OpinionDetailsMultiOpinionFragment) mDetailsAdapter.getItem(0)).onVoteReceived(pollOptions);
                        break;
                    case RATING:
                        ((OpinionDetailsRatingOpinionFragment) mDetailsAdapter.getItem(0)).onVoteReceived(pollOptions);
                        break;
                    case MULTIPLE_CHOICE:
                        ((OpinionDetailsMultipleChoiceOpinionFragment) mDetailsAdapter.getItem(0)).onVoteReceived(pollOptions);
                        break;
                }
            });
        }
    }

    /**
     * Only multiple-choice poll pages take a voted mark. For other poll types this does nothing.
     */
    @Override
    public void setVoted(String topic) {
        if (mGroupType == GroupType.OPINION && mOpinion.getTopic().equals(topic)) {
            runOnUiThread(() -> {
                switch (mOpinion.getPollType()) {
                    case MULTIPLE_CHOICE:
                        ((OpinionDetailsMultipleChoiceOpinionFragment) mDetailsAdapter.getItem(0)).setVoted();
                        break;
                }
            });
        }
    }

    /**
     * Marks the single chosen index on single-answer poll pages. The "already voted" toast is
     * shown for every poll type, including multiple choice, which is not marked.
     */
    @Override
    public void handleAlreadyVoted(String topic, int index) {
        if (mGroupType == GroupType.OPINION && mOpinion.getTopic().equals(topic)) {
            runOnUiThread(() -> {
                switch (mOpinion.getPollType()) {
                    case YES_NO:
                        ((OpinionDetailsYesNoOpinionFragment) mDetailsAdapter.getItem(0)).setAlreadyVoted(topic, index);
                        break;
                    case MULTI:
                        ((OpinionDetailsMultiOpinionFragment) mDetailsAdapter.getItem(0)).setAlreadyVoted(topic, index);
                        break;
                    case RATING:
                        ((OpinionDetailsRatingOpinionFragment) mDetailsAdapter.getItem(0)).setAlreadyVoted(topic, index);
                        break;
                    case MULTIPLE_CHOICE:
                        break;
                }

                Toaster.showToastShort(findViewById(android.R.id.content), MyApplication.Companion.getContext().getString(R.string.already_voted));
            });
        }
    }

    /**
     * The list variant marks several indexes, and only on a multiple-choice page. The toast is
     * shown for any poll type.
     */
    @Override
    public void handleAlreadyVoted(String topic, ArrayList<Integer> indexes) {
        if (mGroupType == GroupType.OPINION && mOpinion.getTopic().equals(topic)) {
            runOnUiThread(() -> {
                switch (mOpinion.getPollType()) {
                    case MULTIPLE_CHOICE:
                        ((OpinionDetailsMultipleChoiceOpinionFragment) mDetailsAdapter.getItem(0)).setAlreadyVoted(indexes);
                        break;
                }

                Toaster.showToastShort(findViewById(android.R.id.content), MyApplication.Companion.getContext().getString(R.string.already_voted));
            });
        }
    }

    /**
     * The updated opinion is read from the database before the UI hop. mOpinion is swapped on the
     * UI thread, so the poll page reads the new object when it is told to update.
     */
    @Override
    public void handleOpinionEavesdropper(String topic, int value) {
        if (mGroupType == GroupType.OPINION && mOpinion.getTopic().equals(topic)) {
            BaseOpinion updatedOpinion = DbManager.getInstance().getOpinionWithTopic(topic);
            runOnUiThread(() -> {
                mOpinion = updatedOpinion;
                switch (mOpinion.getPollType()) {
                    case YES_NO:
                        ((OpinionDetailsYesNoOpinionFragment) mDetailsAdapter.getItem(0)).updateOpinion();
                        break;
                    case MULTI:
                        ((OpinionDetailsMultiOpinionFragment) mDetailsAdapter.getItem(0)).updateOpinion();
                        break;
                    case RATING:
                        ((OpinionDetailsRatingOpinionFragment) mDetailsAdapter.getItem(0)).updateOpinion();
                        break;
                    case MULTIPLE_CHOICE:
                        ((OpinionDetailsMultipleChoiceOpinionFragment) mDetailsAdapter.getItem(0)).updateOpinion();
                        break;
                }
            });
        }
    }

    /**
     * Only an update whose topic matches this board is applied. The new object replaces
     * mApplication, and the state page at position 0 is refreshed.
     */
    @Override
    public void handleApplicationUpdated(Application application) {
        if (application != null && mGroupType == GroupType.APPLICATION && mTopic != null && mTopic.equals(application.getTopic())) {
            mApplication = application;
            runOnUiThread(() -> {
                if (mApplication != null) {
                    ((ApplicationStateOverviewFragment) mDetailsAdapter.getItem(0)).onApplicationUpdated(mApplication);
                }
                Toaster.showToastShort(findViewById(android.R.id.content), R.string.application_state_updated);
            });
        }
    }

    /**
     * A chunk arrived for this topic and its messages are now stored locally. Chunks for other
     * topics, or chunks before the adapter exists, are ignored.
     */
    @Override
    public void handleChatAllocatorMessage(String topicFilter, int cursor) {
        if (mAdapter != null && topicFilter != null && topicFilter.equals(mTopic)) {
            if (mCheckingForNewerMessages) {
                // The loop stops at the first message that is not newer than the adapter's newest,
                // so it expects the messages newest first. For example, with the adapter's newest
                // at 1000 and stored timestamps [1300, 1200, 1000, 900], the new list is [1300,
                // 1200]. If the first stored timestamp equals the newest, nothing is added.
                List<CommMessage> msgs = DbChatsManager.getMessagesFromTopic(topicFilter, 0, false);
                long newestTs = mAdapter.getNewestTimestamp();
                List<CommMessage> newMessages = new ArrayList<>();
                if (msgs.size() > 0 && msgs.get(0).getTimestamp() != newestTs) {
                    for (CommMessage msg : msgs) {
                        if (msg.getTimestamp() > newestTs) {
                            newMessages.add(msg);
                        } else {
                            break;
                        }
                    }
                }

                runOnUiThread(() -> {
                    if (newMessages.size() > 0) {
                        mAdapter.addNewerMessages(newMessages);
                        // The view moves only when no media intent is waiting. A user already at
                        // position 0 is scrolled to the new messages. Otherwise the badge count
                        // grows and mScrollingToFirst is set, so the scroll listener clears the
                        // badge when position 0 is reached.
                        if (!mIsMediaIntentReceived || mMediaRequestData == null) {
                            if (mLayoutManager.findFirstVisibleItemPosition() < 1) {
                                scrollToFirstPosition();
                            } else {
                                mScrollingToFirst = true;
                                mNewMsgCount += newMessages.size();
                                setMsgBadge();
                                showNewMessageIndicator();
                            }
                        }
                    }

                    // Sends the media intent that onResume held back while the newer messages were
                    // being fetched.
                    if (mIsMediaIntentReceived && mMediaRequestData != null) {
                        sendMediaFromIntent();
                    }

                    mCheckingForNewerMessages = false;
                });
            } else {
                // The older page is read from an offset equal to the adapter's item count. Fewer
                // than 50 messages marks the end, which stops loading from scrolling. For example,
                // 100 shown and 30 returned sets mEndReached.
                List<CommMessage> messages = DbChatsManager.getMessagesFromTopic(topicFilter, mAdapter.getItemCount(), false);
                if (messages.size() < 50) {
                    mEndReached = true;
                }
                runOnUiThread(() -> {
                    if (messages.size() > 0) {
                        mAdapter.addOlderMessages(messages);
                    }
                });
            }
        }
    }

    /**
     * Only the first updated opinion whose topic matches this board is applied. Its options are
     * copied into mOpinion and passed to the poll page at position 0.
     */
    @Override
    public void handleOpinionsUpdate(List<BaseOpinion> updatedOpinions) {
        if (mGroupType == GroupType.OPINION) {
            for (BaseOpinion updatedOpinion : updatedOpinions) {
                if (mOpinion.getTopic().equals(updatedOpinion.getTopic())) {
                    mOpinion.setPollOptions(updatedOpinion.getPollOptions());
                    runOnUiThread(() -> {
                        switch (mOpinion.getPollType()) {
                            case YES_NO:
                                ((OpinionDetailsYesNoOpinionFragment) mDetailsAdapter.getItem(0)).onVoteReceived(updatedOpinion.getPollOptions());
                                break;
                            case MULTI:
                                ((OpinionDetailsMultiOpinionFragment) mDetailsAdapter.getItem(0)).onVoteReceived(updatedOpinion.getPollOptions());
                                break;
                            case RATING:
                                ((OpinionDetailsRatingOpinionFragment) mDetailsAdapter.getItem(0)).onVoteReceived(updatedOpinion.getPollOptions());
                                break;
                            case MULTIPLE_CHOICE:
                                ((OpinionDetailsMultipleChoiceOpinionFragment) mDetailsAdapter.getItem(0)).onVoteReceived(updatedOpinion.getPollOptions());
                                break;
                        }
                    });
                    break;
                }
            }
        }
    }

    /**
     * A null or empty member list is ignored. Otherwise the drawer list is refreshed when its
     * adapter exists.
     */
    @Override
    public void handleUsers(List<User> members) {
        if (members != null && members.size() > 0) {
            if (mDrawerMembersAdapter != null) {
                runOnUiThread(() -> mDrawerMembersAdapter.updateMembers(members));
            }
        }
    }

    /**
     * Each media details page is told about the stored file. Only initDetailsFragments creates
     * such pages, and it creates at most one.
     */
    @Override
    public void handleFileStoredMessage(String msgId, String fileName) {
        List<Fragment> fragments = mDetailsAdapter.getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof MediaDetailsFragment) {
                runOnUiThread(() -> ((MediaDetailsFragment) fragment).handleFileStored(msgId, fileName));
            }
        }
    }

    /**
     * Besides resetting the media page, this shows a generic attachment error once for each media
     * page.
     */
    @Override
    public void handleFileStoredErrorMessage(String messageId, String fileName) {
        List<Fragment> fragments = mDetailsAdapter.getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof MediaDetailsFragment) {
                runOnUiThread(() -> {
                    ((MediaDetailsFragment) fragment).handleFileStoredError();
                    ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), StatusCode.UNKNOWN_ERROR, MessageType.ATTACHMENT);
                });
            }
        }
    }

    /**
     * With no connection, only reports, votes and application changes show an error; failed text
     * or media sends stay silent. For any other status, those sends also bring the send button
     * back. Failed application changes reload the stored application into the state page, so it
     * shows the stored state again.
     */
    @Override
    public void handleErrorMessage(StatusCode status, MessageType type) {
        switch (status) {
            case NO_CONNECTION:
                switch (type) {
                    case REPORT_USER:
                    case OPINION_VOTE:
                        ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), status, type);
                        break;
                    case UPDATE_APPLICATION:
                    case UPDATE_APPLICATION_STATE:
                        if (mApplication != null) {
                            mApplication = DbApplicationsManager.getApplicationWithTopic(mApplication.getTopic());
                            ((ApplicationStateOverviewFragment) mDetailsAdapter.getItem(0)).onApplicationUpdated(mApplication);
                        }
                        ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), status, type);
                        break;
                }
                break;
            default:
                switch (type) {
                    case REPORT_USER:
                    case OPINION_VOTE:
                        ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), status, type);
                        break;
                    case UPDATE_APPLICATION:
                    case UPDATE_APPLICATION_STATE:
                        if (mApplication != null) {
                            mApplication = DbApplicationsManager.getApplicationWithTopic(mApplication.getTopic());
                            ((ApplicationStateOverviewFragment) mDetailsAdapter.getItem(0)).onApplicationUpdated(mApplication);
                        }
                        ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), status, type);
                        break;
                    case TEXT:
                    case IMAGE:
                    case VIDEO:
                    case FILE:
                        mInputEnter.setVisibility(View.VISIBLE);
                        ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), status, type);
                        break;
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The tag cast means every view wired to this listener must carry an Integer tag: 10 sends
        // the text, 11 hides the new-message indicator and 12 opens the context menu.
        int tag = (int) v.getTag();

        switch (tag) {
            case 10:
                sendMqttTextMessage(mInputEt.getText().toString());
                onTypingChanged(false);
                break;
            case 11:
                hideNewMessageIndicator();
                break;
            case 12:
                // Checking the fragment manager first keeps a double tap from showing the same
                // dialog twice.
                if (getSupportFragmentManager().findFragmentByTag(ContextMenuDialogFragment.TAG) == null) {
                    mMenuDialogFragment.show(getSupportFragmentManager(), ContextMenuDialogFragment.TAG);
                }
                break;
        }
    }

    @Override
    public void onSoftKeyboardOpened(int keyboardHeight) {
        // INVISIBLE keeps the overview's space in the layout while the keyboard is up.
        // onSoftKeyboardClosed shows it again.
        mOverviewLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onSoftKeyboardClosed() {
        mOverviewLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action sends. Returning true consumes it, so the keyboard does not act on
        // it further.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            sendMqttTextMessage(mInputEt.getText().toString());
            return true;
        }

        return false;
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

    /**
     * Toggles the details pager and does nothing when there are no details. Closing calls
     * checkSection to update the section label for the last visible item. Opening hides the label
     * so it does not cover the pager.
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
                checkSection(mLastVisibleItem);
            } else {
                mDetailsVisible = true;
                mDetailsInterceptorView.setVisibility(View.VISIBLE);
                mOverviewPager.setVisibility(View.VISIBLE);
                if (mShowSkittles) {
                    mSkittlesView.showSkittles();
                }
                mSectionTv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The guard skips setCurrentItem when the page is already shown.
     */
    private void changeDetailsFragment(int index) {
        if (mCurrentDetailsFragment != index) {
            mCurrentDetailsFragment = index;
            mOverviewPager.setCurrentItem(index);
        }
    }

    /**
     * The tag of each skittle is its pager position. Setting mCurrentDetailsFragment before the
     * pager moves means onPageSelected then sees an equal index and does not update the skittle
     * again.
     */
    private class SkittlesClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int index = (int) v.getTag();
            if (mCurrentDetailsFragment != index) {
                changeDetailsFragment(index);
                if (mShowSkittles) {
                    mSkittlesView.changeSelectedSkittle(index);
                }
                mOverviewPager.requestLayout();
            }
        }
    }

    /**
     * Keeps the skittle selection in step when the user swipes the pager. The guard stops it from
     * acting on changes that SkittlesClickListener started.
     */
    class DetailsPageChangedListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            if (mCurrentDetailsFragment != position) {
                mCurrentDetailsFragment = position;
                if (mShowSkittles) {
                    mSkittlesView.changeSelectedSkittle(position);
                }
                mOverviewPager.requestLayout();
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

    }

    /**
     * Pauses image loading while the list moves, and drives the new-message indicator, the badge,
     * paging of older messages and the section label.
     */
    private class MyOnScrollListener extends RecyclerView.OnScrollListener {
        /**
         * While one onScrolled pass is running, mMutex makes any call that overlaps it return
         * without doing the indicator, paging or section work.
         */
        private boolean mMutex;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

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

                // When no scroll to the newest is pending, the indicator is shown once the user
                // leaves position 0 and hidden on return. When one is pending, reaching position 0
                // clears the badge count.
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


                // A load counts as finished once the item count grows past the total recorded last
                // time. The new total is then recorded.
                if (BoardMessagingActivity.this.mLoadingMessages) {
                    if (BoardMessagingActivity.this.mTotalItemCount > BoardMessagingActivity.this.mMessagesPreviousTotal) {
                        BoardMessagingActivity.this.mLoadingMessages = false;
                        BoardMessagingActivity.this.mMessagesPreviousTotal = BoardMessagingActivity.this.mTotalItemCount;
                    }
                }
                // Loads older messages when nearing the end of the list
                if (!BoardMessagingActivity.this.mLoadingMessages && (BoardMessagingActivity.this.mTotalItemCount - BoardMessagingActivity.this.mVisibleItemCount) <= (BoardMessagingActivity.this.mFirstVisibleItem + 10) && !BoardMessagingActivity.this.mEndReached) {
                    BoardMessagingActivity.this.getOlderMessages();
                }

                BoardMessagingActivity.this.checkSection(mLayoutManager.findLastVisibleItemPosition());
                mMutex = false;
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Image loading resumes when scrolling stops, pairing with the pause in onScrolled.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) { // load images now
                GlideApp.with(MyApplication.Companion.getContext()).resumeRequests();
            }
        }
    }

    /**
     * The tag of the clicked view is the message id. The reactions dialog opens only after the
     * member list has been loaded.
     */
    protected class OnReactionsClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            String messageId = (String) v.getTag();
            if (mDrawerMembersAdapter != null) {
                List<User> members = mDrawerMembersAdapter.getMembers();
                if (members != null && members.size() > 0) {
                    showReactionsDialog(messageId, members);
                }
            }
        }
    }

    /**
     * Uses the oldest timestamp in the adapter as the cursor. The reply arrives in
     * handleChatAllocatorMessage, which appends it as an older page because
     * mCheckingForNewerMessages is false.
     */
    private void getOlderMessages() {
        mLoadingMessages = true;
        ChatMessageManager.allocateChatMessages(null, mTopic, mAdapter.getOldestTimestamp(), false);
    }

    /**
     * The reply arrives in handleChatAllocatorMessage while mCheckingForNewerMessages is true, so
     * only messages newer than those shown are merged.
     */
    private void getLatestMessages() {
        mLoadingMessages = true;
        ChatMessageManager.allocateChatMessages(null, mTopic, 4102358400000000L, false); // far-future timestamp in microseconds
    }

    public BaseOpinion getOpinion() {
        return mOpinion;
    }

    public News getNews() {
        return mNews;
    }

    /**
     * Returns null for an application. It expects mOpinion or mNews to be non-null for the
     * matching type.
     */
    public BaseMedia getMedia() {
        switch (mGroupType) {
            case OPINION:
                return mOpinion.getMedia();
            case NEWS:
                return mNews.getMedia();
        }

        return null;
    }

    /**
     * Returns an empty list for an application rather than null.
     */
    public List<Tag> getTags() {
        switch (mGroupType) {
            case OPINION:
                return mOpinion.getTags();
            case NEWS:
                return mNews.getTags();
        }

        return new ArrayList<>();
    }

    public String getTopic() {
        return mTopic;
    }

    /**
     * Does nothing on this board, so any call from the shared messaging code sends no typing
     * signal from this screen.
     */
    @Override
    protected void sendTyping() {
    }
}
