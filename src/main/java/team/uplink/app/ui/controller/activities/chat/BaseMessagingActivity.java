/*
 * Drives a chat screen for one topic held in mTopic. It lists the topic's messages, sends text,
 * photo, video, file and voice messages, and updates rows when broadcasts report new messages,
 * status changes, typing, edits, deletions or transfer progress. Subclasses build the views, call
 * the init methods, and pair bindBroadcastReceiver with unbindBroadcastReceiver. Every handler
 * drops events for other topics and moves onto the UI thread before it touches the adapter. Picked
 * or captured media returns through onActivityResult as MediaRequestData, is reviewed in
 * SendMediaActivity under request code 7, and is then stored through DbChatsManager and sent by
 * MediaManager.
 */
package team.uplink.app.ui.controller.activities.chat;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.devlomi.record_view.OnRecordListener;
import com.devlomi.record_view.RecordButton;
import com.devlomi.record_view.RecordView;
import com.github.piasy.rxandroidaudio.AudioRecorder;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.mikepenz.iconics.IconicsColor;
import com.mikepenz.iconics.view.IconicsImageView;
import com.rygelouv.audiosensei.player.AudioSenseiListObserver;
import com.rygelouv.audiosensei.player.MediaPlayerHolder;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;
import com.yalantis.contextmenu.lib.ContextMenuDialogFragment;
import com.yalantis.contextmenu.lib.MenuObject;
import com.yalantis.contextmenu.lib.MenuParams;
import com.yalantis.contextmenu.lib.interfaces.OnMenuItemClickListener;
import com.yalantis.contextmenu.lib.interfaces.OnMenuItemLongClickListener;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.bcreceiver.FileUploadErrorReceiver;
import team.uplink.app.model.bcreceiver.FileUploadProgressReceiver;
import team.uplink.app.model.bcreceiver.FileUploadedReceiver;
import team.uplink.app.model.bcreceiver.ShareDataReceiver;
import team.uplink.app.model.bcreceiver.SnackBarMessageReceiver;
import team.uplink.app.model.handler.FileUploadErrorHandler;
import team.uplink.app.model.handler.FileUploadProgressHandler;
import team.uplink.app.model.handler.FileUploadedHandler;
import team.uplink.app.model.handler.ShareDataHandler;
import team.uplink.app.model.handler.SnackBarMessageHandler;
import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.helper.DataHelper;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.helper.DpToPxConverter;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.GroupsHelper;
import team.uplink.app.model.helper.RealPathUtil;
import team.uplink.app.model.helper.ShareHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.listeners.LongClickedOnMessageListener;
import team.uplink.app.model.listeners.UserClickedListener;
import team.uplink.app.model.manager.MediaManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.ChatMessageManager;
import team.uplink.app.model.manager.messages.MyMessageManager;
import team.uplink.app.model.manager.messages.UserMessagesManager;
import team.uplink.app.model.objects.DoneMark;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.MediaRequestData;
import team.uplink.app.model.objects.MessageToken;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.objects.enums.ReactionType;
import team.uplink.app.model.objects.enums.UserCrime;
import team.uplink.app.model.util.DataUtils;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.bcreceiver.MinionResponseReceiver;
import team.uplink.app.mqtt.bcreceiver.StatusReceiver;
import team.uplink.app.mqtt.bcreceiver.chat.ChatTypingReceiver;
import team.uplink.app.mqtt.bcreceiver.chat.MessageDeletedReceiver;
import team.uplink.app.mqtt.bcreceiver.chat.MessageReceiver;
import team.uplink.app.mqtt.bcreceiver.chat.MessageStatusReceiver;
import team.uplink.app.mqtt.bcreceiver.chat.MessageUpdatedReceiver;
import team.uplink.app.mqtt.bcreceiver.misc.DownloadProgressReceiver;
import team.uplink.app.mqtt.handler.MinionResponseHandler;
import team.uplink.app.mqtt.handler.StatusHandler;
import team.uplink.app.mqtt.handler.chat.ChatTypingHandler;
import team.uplink.app.mqtt.handler.chat.MessageDeletedHandler;
import team.uplink.app.mqtt.handler.chat.MessageHandler;
import team.uplink.app.mqtt.handler.chat.MessageStatusHandler;
import team.uplink.app.mqtt.handler.chat.MessageUpdatedHandler;
import team.uplink.app.mqtt.handler.misc.DownloadProgressHandler;
import team.uplink.app.mqtt.helper.CommMessageHelper;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.mqtt.util.MqttUtils;
import team.uplink.app.ui.UiSettings;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.activities.misc.ChatPdfActivity;
import team.uplink.app.ui.controller.activities.misc.ForwardMessageActivity;
import team.uplink.app.ui.controller.activities.misc.MediaPagerActivity;
import team.uplink.app.ui.controller.activities.misc.PhotoActivity;
import team.uplink.app.ui.controller.activities.misc.SearchMessagesActivity;
import team.uplink.app.ui.controller.activities.misc.SendMediaActivity;
import team.uplink.app.ui.controller.activities.misc.VideoActivity;
import team.uplink.app.ui.controller.activities.user.UserProfileActivity;
import team.uplink.app.ui.controller.adapters.chat.BaseMessengerAdapter;
import team.uplink.app.ui.controller.adapters.user.DrawerMembersAdapter;
import team.uplink.app.ui.controller.adapters.user.UserMentionsAdapter;
import team.uplink.app.ui.controller.adapters.user.UserReactionsAdapter;
import team.uplink.app.ui.controller.helper.AnimationHelper;
import team.uplink.app.ui.controller.helper.ScrollingLinearLayoutManager;
import team.uplink.app.ui.controller.helper.Toaster;
import team.uplink.app.ui.objects.listener.LatestMessageVisibleListener;
import team.uplink.app.ui.objects.views.WrapContentLinearLayoutManager;

/**
 * Implements every receiver handler interface so that each registered receiver can call straight
 * back into the activity. The class is abstract because subclasses must supply sendTyping, which
 * the typing timer calls.
 */
abstract public class BaseMessagingActivity extends BaseActivity implements MessageHandler, StatusHandler, MessageStatusHandler,
        ChatTypingHandler, MessageDeletedHandler, MessageUpdatedHandler, FileUploadProgressHandler, FileUploadedHandler,
        FileUploadErrorHandler, DownloadProgressHandler, LatestMessageVisibleListener, OnMenuItemClickListener,
        OnMenuItemLongClickListener, LongClickedOnMessageListener, SnackBarMessageHandler, ShareDataHandler, MinionResponseHandler, MediaPlayerHolder.OnCompletionListener {

    /**
     * Period of the repeating typing task, in milliseconds, and also the window in which the last
     * keystroke still counts as typing. With a keystroke at 1000 ms, the run at 2500 ms sees a gap
     * of 1500 and sends typing. The run at 5000 ms sees a gap of 4000 and stops.
     */
    private static final long TYPING_CHECKER_TIMER_INTERVAL = 2500;

    /**
     * Each receiver field is null while unbound. The bind methods create and register a receiver,
     * and the unbind methods unregister it and set the field back to null. Most binders treat a
     * non-null field as already registered.
     */
    private StatusReceiver mStatusReceiver;
    private ChatTypingReceiver mTypingReceiver;
    private MessageReceiver mMsgReceiver;
    private MessageStatusReceiver mMessageStatusRcv;
    private FileUploadProgressReceiver mFileUploadProgressRcv;
    private FileUploadedReceiver mFileUploadedRcv;
    private MessageDeletedReceiver mMessageDeletedReceiver;
    private MessageUpdatedReceiver mMessageUpdatedReceiver;
    private DownloadProgressReceiver mDownloadProgressRcv;
    private FileUploadErrorReceiver mFileUploadErrorRcv;
    private SnackBarMessageReceiver mSnackbarMessageRcv;
    private ShareDataReceiver mShareDataReceiver;
    private MinionResponseReceiver mMinionResponseRcv;

    /**
     * Tracks whether the new-message indicator has slid in, so showNewMessageIndicator and
     * hideNewMessageIndicator each animate once per state change.
     */
    boolean mNewMessageIndicatorVisible;
    /**
     * Set when SendMediaActivity returns a non-empty list under request code 7. sendMedia clears
     * it after sending.
     */
    boolean mIsSendMediaIntentReceived;
    /**
     * Set when a picker or camera result produced at least one MediaRequestData.
     * sendMediaFromIntent clears it.
     */
    boolean mIsMediaIntentReceived;
    /**
     * onActivityResult resets this to false when a request code 17 result carries
     * group_profile_edited set to true.
     */
    boolean mOnCreateCalled = false;
    boolean mLoadingMessages = true;
    protected Group mGroup;
    protected long mSelectedEventId = -1;
    protected GroupType mGroupType;
    TextView mSectionTv;
    DrawerState mRightDrawerState;

    /**
     * Topic of the open conversation. It filters incoming broadcasts, keys the saved draft in
     * shared preferences and the last-visited entry, and is stamped on outgoing messages.
     * onSaveInstanceState and onRestoreInstanceState carry it across recreation.
     */
    String mTopic;
    /**
     * Wall-clock milliseconds of the latest call with typing set to true. The typing task compares
     * this value with the current time.
     */
    private long mTypingTimestamp;
    /**
     * Created in onResume and cancelled and nulled in onPause. A cancelled java.util.Timer cannot
     * schedule again, so a fresh one is needed after each resume.
     */
    private Timer mTypingTimer;
    private TimerTask mTypingTimerTask;
    protected boolean mCurrentTextExisting;

    /**
     * Counts messages that arrived while the user was scrolled away from position 0, where the
     * newest message sits. scrollToFirstPosition resets it, and setMsgBadge displays it.
     */
    int mNewMsgCount = 0;

    View mNewMessageIndicator;
    boolean mScrollingToFirst;

    protected boolean mTyping;

    private ImageView mBadgeIv;
    private TextView mBadgeTv;

    EmojiEditText mInputEt;
    EmojiPopup mEmojiPopup;
    DialogFragment mMenuDialogFragment;

    BaseMessengerAdapter mAdapter;
    RecyclerView mRecyclerView;
    DrawerLayout mDrawerLayout;
    View mRightDrawer;
    DrawerMembersAdapter mDrawerMembersAdapter;
    RecyclerView mDrawerRv;
    FloatingActionButton mInputEnter;
    private AudioRecorder mAudioRecorder;
    private UserMentionsAdapter mUserMentionsAdapter;
    private RecyclerView mUserMentionsRv;
    ScrollingLinearLayoutManager mLayoutManager;
    LinearLayoutManager mMembersLayoutManager;
    boolean mEndReached;

    private MediaType mMediaRequestType;
    /**
     * Holds the items picked or captured between onActivityResult and sendMediaFromIntent or
     * sendMedia. Both methods set it back to null once they have consumed it.
     */
    List<MediaRequestData> mMediaRequestData;

    /**
     * Message being replied to. It is attached to the next outgoing text, media or voice message
     * and then cleared through setQuotedMessage(null).
     */
    @Nullable
    CommMessage mQuotedMessage;
    @Nullable
    View mQuotedView;

    /**
     * Cache-directory file name of the running voice recording. It is set together with
     * mAudioRecorder in startAudioRecording and nulled when the recording finishes, is cancelled
     * or is too short.
     */
    private String mLastAudioFilename;

    protected View mRecordLayout;

    View mEmojiBtn;
    IconicsImageView mEmojiBtnIv;
    CardView mEmojiBtnCardView;

    Animation mFadeInAnim;
    Animation mFadeOutAnim;
    LinearInterpolator mLinearInterpolator;

    /**
     * Request code of the latest activity result. sendMediaFromIntent forwards media to
     * SendMediaActivity only when this is 1, 2, 3, 4 or 6.
     */
    private int mLastIntentCode = -1;

    int mFirstVisibleItem;
    int mVisibleItemCount;
    int mTotalItemCount;

    int mMessagesPreviousTotal = 0;
    /**
     * Timestamp of the message whose date mSectionTv currently shows, or -1 before the first one.
     * checkSection replaces the label only when a visible message falls on a different date.
     */
    private long mLastSectionTimestamp = -1;
    /**
     * Adapter position last passed to checkSection. Repeated calls for the same position skip the
     * section update.
     */
    int mLastVisibleItem;

    /**
     * Must run before setMsgBadge can show anything, because setMsgBadge does nothing while either
     * badge view is null.
     */
    void initMessageBadge() {
        mBadgeTv = (TextView) findViewById(R.id.msg_badge_tv);
        mBadgeIv = (ImageView) findViewById(R.id.msg_badge_bg);
    }

     /**
      * Turns picker and camera results into MediaRequestData. Only the two flags and
      * mMediaRequestData are set here; sending happens later in sendMediaFromIntent and sendMedia.
      * Results that are not RESULT_OK, or that lack data where data is needed, leave the previous
      * list untouched.
      */
     @Override
     protected void onActivityResult(int code, int resultCode, Intent data) {
        super.onActivityResult(code, resultCode, data);
        // Runs for every request code and result, before any per-code handling.
        MyApplication.setForegroundUnlocked(true);
         // Recorded before the switch, so even failed or cancelled results update it.
         this.mLastIntentCode = code;
         switch (code) {
            // Gallery images, started by openImage. A single pick arrives in getData with null
            // ClipData, and a multiple pick arrives as ClipData. Every item becomes an IMAGE entry
            // with its resolved file path, display name and resolver MIME type.
            case 1:
                if (resultCode == RESULT_OK && data != null) {
                    mMediaRequestData = new ArrayList<>();
                    ClipData clipData = data.getClipData();
                    if (clipData == null) {
                        String mimetype = getContentResolver().getType(data.getData());
                        mMediaRequestData.add(new MediaRequestData(RealPathUtil.getFilePathFromURI(data.getData()), MessageType.IMAGE, RealPathUtil.getFilename(getContentResolver(), data.getData()), mimetype));
                    } else {
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            String mimetype = getContentResolver().getType(clipData.getItemAt(i).getUri());
                            mMediaRequestData.add(new MediaRequestData(RealPathUtil.getFilePathFromURI(clipData.getItemAt(i).getUri()), MessageType.IMAGE, RealPathUtil.getFilename(getContentResolver(), clipData.getItemAt(i).getUri()), mimetype));
                        }

                    }
                    if (mMediaRequestData.size() > 0) {
                        mIsMediaIntentReceived = true;
                    }
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    mIsMediaIntentReceived = true;
                    mMediaRequestData = new ArrayList<>();
                    mMediaRequestData.add(new MediaRequestData(MediaManager.getInstance().getLastPictureTakenPath(), MessageType.IMAGE, MediaManager.getInstance().getLastPictureTakenPath(), "image/*"));
                }
                break;
            // Gallery videos from openVideo, handled like request code 1 but typed VIDEO.
            case 3:
                if (resultCode == RESULT_OK && data != null) {
                    mMediaRequestData = new ArrayList<>();
                    ClipData clipData = data.getClipData();
                    if (clipData == null) {
                        String mimetype = getContentResolver().getType(data.getData());
                        mMediaRequestData.add(new MediaRequestData(RealPathUtil.getFilePathFromURI(data.getData()), MessageType.VIDEO, RealPathUtil.getFilename(getContentResolver(), data.getData()), mimetype));
                    } else {
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            String mimetype = getContentResolver().getType(clipData.getItemAt(i).getUri());
                            mMediaRequestData.add(new MediaRequestData(RealPathUtil.getFilePathFromURI(clipData.getItemAt(i).getUri()), MessageType.VIDEO, RealPathUtil.getFilename(getContentResolver(), clipData.getItemAt(i).getUri()), mimetype));
                        }

                    }
                    if (mMediaRequestData.size() > 0) {
                        mIsMediaIntentReceived = true;
                    }
                }
                break;
            case 4:
                if (resultCode == RESULT_OK) {
                    mIsMediaIntentReceived = true;
                    mMediaRequestData = new ArrayList<>();
                    mMediaRequestData.add(new MediaRequestData(MediaManager.getInstance().getLastVideoTakenPath(), MessageType.VIDEO, MediaManager.getInstance().getLastVideoTakenPath(), "video/*"));
                }
                break;
            // Any document from openFile. The message type comes from the MIME prefix: "image/png"
            // becomes IMAGE, "video/mp4" becomes VIDEO and "application/pdf" becomes FILE. Items
            // whose MIME type the resolver cannot supply are dropped, so the list can end up empty
            // and the flag stays false.
            case 6:
                if (resultCode == RESULT_OK && data != null) {
                    mMediaRequestData = new ArrayList<>();
                    ClipData clipData = data.getClipData();
                    if (clipData == null) {
                        if (data.getData() != null) {
                            String mimetype = getContentResolver().getType(data.getData());
                            if (mimetype != null) {
                                if (mimetype.startsWith("image")) {
                                    mMediaRequestData.add(new MediaRequestData(RealPathUtil.getFilePathFromURI(data.getData()), MessageType.IMAGE, RealPathUtil.getFilename(getContentResolver(), data.getData()), mimetype));
                                } else if (mimetype.startsWith("video")) {
                                    mMediaRequestData.add(new MediaRequestData(RealPathUtil.getFilePathFromURI(data.getData()), MessageType.VIDEO, RealPathUtil.getFilename(getContentResolver(), data.getData()), mimetype));
                                } else {
                                    mMediaRequestData.add(new MediaRequestData(RealPathUtil.getFilePathFromURI(data.getData()), MessageType.FILE, RealPathUtil.getFilename(getContentResolver(), data.getData()), mimetype));
                                }
                            }
                        }
                    } else {
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            String mimetype = getContentResolver().getType(clipData.getItemAt(i).getUri());

                            if (mimetype != null) {
                                if (mimetype.startsWith("image")) {
                                    mMediaRequestData.add(new MediaRequestData(RealPathUtil.getFilePathFromURI(clipData.getItemAt(i).getUri()), MessageType.IMAGE, RealPathUtil.getFilename(getContentResolver(), clipData.getItemAt(i).getUri()), mimetype));
                                } else if (mimetype.startsWith("video")) {
                                    mMediaRequestData.add(new MediaRequestData(RealPathUtil.getFilePathFromURI(clipData.getItemAt(i).getUri()), MessageType.VIDEO, RealPathUtil.getFilename(getContentResolver(), clipData.getItemAt(i).getUri()), mimetype));
                                } else {
                                    mMediaRequestData.add(new MediaRequestData(RealPathUtil.getFilePathFromURI(clipData.getItemAt(i).getUri()), MessageType.FILE, RealPathUtil.getFilename(getContentResolver(), clipData.getItemAt(i).getUri()), mimetype));
                                }
                            }
                        }
                    }
                    if (mMediaRequestData.size() > 0) {
                        mIsMediaIntentReceived = true;
                    }
                }
                break;

            // SendMediaActivity returns the reviewed list as JSON under "json". A TypeToken is
            // needed because the generic list type is erased at runtime. The "[]" default yields
            // an empty list, so nothing is flagged.
            case 7:
                if (resultCode == RESULT_OK && data != null) {
                    String json = data.getExtras().getString("json", "[]");
                    mMediaRequestData = new Gson().fromJson(json, new TypeToken<List<MediaRequestData>>() {
                    }.getType());
                    if (mMediaRequestData.size() > 0) {
                        mIsSendMediaIntentReceived = true;
                    }
                }
                break;
            // A request code 17 result with group_profile_edited set to true clears
            // mOnCreateCalled. Any other result under this code changes nothing.
            case 17:
                if (resultCode == RESULT_OK && data != null) {
                    if (data.getBooleanExtra("group_profile_edited", false)) {
                        mOnCreateCalled = false;
                    }
                }
                break;
            default:
                break;
            }
    }

    /**
     * Hands the activity lifecycle to the AudioSensei list observer, so the audio views in the
     * message list can follow it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AudioSenseiListObserver.getInstance().registerLifecycle(getLifecycle());
    }

    /**
     * Recreates the typing timer, marks the messaging screen as active in ShareHelper, restores
     * the draft, and registers for playback completion.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mTypingTimer = new Timer();
        ShareHelper.setInMessagingActivity(true);

        // Uses mInputEt, so a subclass must assign the input field before this resume step runs.
        setSavedInputText();
        // Registering here routes playback completion to onCompletion, which chains the next audio
        // message.
        MediaPlayerHolder.getInstance(getApplicationContext()).setOnCompletionListener(this);

    }

    /**
     * Saves state and stops all typing work before the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        ShareHelper.setInMessagingActivity(false);

        // Both the draft and the last-visited time are keyed by topic, so nothing is stored while
        // mTopic is unset.
        if (mTopic != null) {
            if (mInputEt != null) {
                saveInputText(mInputEt.getText().toString());
            }

            // Milliseconds times 1000, so 1,500 ms is stored as 1,500,000.
            DbManager.getInstance().insertGroupLastVisited(mTopic, System.currentTimeMillis() * 1000);
        }

        // Clearing mTyping first makes any already-running task run take its stop branch. The task
        // is cancelled and nulled so that onTypingChanged builds a new one, because a cancelled
        // TimerTask cannot be scheduled again.
        mTyping = false;
        if (mTypingTimerTask != null) {
            mTypingTimerTask.cancel();
            mTypingTimerTask = null;
        }
        if (mTypingTimer != null) {
            mTypingTimer.cancel();
            mTypingTimer = null;
        }
        
        super.onPause();
    }

    /**
     * Only the topic survives recreation. Everything else is rebuilt by the subclass.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("topic", mTopic);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mTopic = savedInstanceState.getString("topic");
    }

    /**
     * Registers every receiver this screen reacts to, except the share-data receiver, which has
     * its own bind method. Calls must be paired with unbindBroadcastReceiver.
     */
    void bindBroadcastReceiver() {
        bindStatusReceiver();
        bindMessageReceiver();
        bindMessageStatusReceiver();
        bindTypingReceiver();
        bindMessageDeletedReceiver();
        bindMessageUpdatedReceiver();

        bindFileUploadProgressReceiver();
        bindFileUploadedReceiver();
        bindFileUploadErrorReceiver();
        bindDownloadProgressReceiver();
        bindSnackbarMessageReceiver();
        bindMinionResponseReceiver();

    }

    /**
     * Unregisters the same set of receivers that bindBroadcastReceiver registers. Each unbind
     * method checks for null, so calling this twice is harmless.
     */
    void unbindBroadcastReceiver() {
        unbindMessageReceiver();
        unbindStatusReceiver();
        unbindMessageStatusReceiver();
        unbindTypingReceiver();

        unbindMessageDeletedReceiver();
        unbindMessageUpdatedReceiver();
        unbindFileUploadProgressReceiver();
        unbindFileUploadedReceiver();
        unbindFileUploadErrorReceiver();
        unbindDownloadProgressReceiver();
        unbindSnackbarMessageReceiver();
        unbindMinionResponseReceiver();

    }


    /**
     * Wires the toolbar and drawer and prepares the fade animations. It must run before anything
     * uses mDrawerLayout, mFadeInAnim or mFadeOutAnim.
     */
    protected void initToolbar(String title) {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.messenger_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mLinearInterpolator = new LinearInterpolator();
        mFadeInAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        mFadeInAnim.setInterpolator(mLinearInterpolator);
        mFadeOutAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        mFadeOutAnim.setInterpolator(mLinearInterpolator);
        toolbar.inflateMenu(R.menu.messenger);
    }


    /**
     * Builds the attachment menu shown from onOptionsItemSelected. Its closable-outside setting
     * and 50 ms animation are set here, and the right margin is 44 dp converted to pixels.
     */
    void initMenuFragment() {
        MenuParams menuParams = new MenuParams();
        menuParams.setActionBarSize((int) getResources().getDimension(R.dimen.tool_bar_height));
        // The order of getMenuObjects is the index that onMenuItemClick passes to startMenuAction.
        menuParams.setMenuObjects(getMenuObjects());
        menuParams.setClosableOutside(true);
        menuParams.setAnimationDuration(50);
        menuParams.setLayoutMarginRight(DpToPxConverter.dpToPx(44));
        mMenuDialogFragment = ContextMenuDialogFragment.newInstance(menuParams);
    }

    /**
     * Sets up the hold-to-record voice button. When RECORD_AUDIO is missing, a press does not
     * record; it asks for the permission and enables recording only after a grant.
     */
    void initVoiceRecordView() {
        mRecordLayout = findViewById(R.id.record_layout);
        final RecordView recordView = (RecordView) findViewById(R.id.record_view);
        final RecordButton recordButton = (RecordButton) findViewById(R.id.record_button);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

            // With listening off, a tap reaches the click listener below instead of starting a
            // recording.
            recordButton.setListenForRecord(false);
            recordButton.setOnRecordClickListener(v -> Dexter.withContext(MyApplication.Companion.getContext())
                    .withPermission(Manifest.permission.RECORD_AUDIO)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            enableRecordView(recordView, recordButton);
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            // A denial only shows a toast, and the button stays in request mode.
                            Toaster.showToastShort(findViewById(android.R.id.content), R.string.storage_permission_denied);
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            token.continuePermissionRequest();
                        }
                    }).check());
        } else {
            enableRecordView(recordView, recordButton);
        }


    }

    /**
     * Connects the button to the record view and listens for the recording lifecycle. The emoji
     * and input row is hidden while recording and shown again when recording ends.
     */
    private void enableRecordView(RecordView recordView, RecordButton recordButton) {
        recordButton.setRecordView(recordView);
        recordButton.setListenForRecord(true);
        recordView.setOnRecordListener(new OnRecordListener() {
            @Override
            public void onStart() {
                Log.d("RecordView", "onStart");
                // Starts the recorder before hiding the emoji and input row, so only the recording
                // UI remains.
                startAudioRecording();

                findViewById(R.id.messenger_emoji_ll).setVisibility(View.INVISIBLE);
                findViewById(R.id.message_prompt_et_rl).setVisibility(View.INVISIBLE);
            }

            @Override
            public void onCancel() {
                // Stops only a recording that actually started. The row is restored by the basket
                // animation listener set further down.
                if (mAudioRecorder != null && mLastAudioFilename != null) {
                    mAudioRecorder.stopRecord();
                    new File(getCacheDir(), mLastAudioFilename).delete();
                    mAudioRecorder = null;
                    mLastAudioFilename = null;
                }
            }

            @Override
            public void onFinish(long recordTime) {
                // Rebuilds the file from the same cache directory and name that
                // startAudioRecording used, then sends it as a voice message.
                if (mAudioRecorder != null && mLastAudioFilename != null) {
                    stopAudioRecording();

                    File file = new File(getCacheDir(), mLastAudioFilename);

                    sendAudioMessage(file.getAbsolutePath());
                    mAudioRecorder = null;
                    mLastAudioFilename = null;
                }

                findViewById(R.id.messenger_emoji_ll).setVisibility(View.VISIBLE);
                findViewById(R.id.message_prompt_et_rl).setVisibility(View.VISIBLE);
            }

            @Override
            public void onLessThanSecond() {
                if (mAudioRecorder != null && mLastAudioFilename != null) {
                    stopAudioRecording();
                    new File(getCacheDir(), mLastAudioFilename).delete();
                }
                mAudioRecorder = null;
                mLastAudioFilename = null;

                findViewById(R.id.messenger_emoji_ll).setVisibility(View.VISIBLE);
                findViewById(R.id.message_prompt_et_rl).setVisibility(View.VISIBLE);

                Toaster.showToastShort(findViewById(android.R.id.content), MyApplication.Companion.getContext().getString(R.string.audio_message_too_short));
            }
        });
        // Runs when the discard animation ends after a cancel, and brings back the emoji and input
        // row.
        recordView.setOnBasketAnimationEndListener(() -> {
            findViewById(R.id.messenger_emoji_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.message_prompt_et_rl).setVisibility(View.VISIBLE);
        });
    }


    /**
     * Attaches the emoji popup to mInputEt. mInputEt, mEmojiBtn, mEmojiBtnIv and mEmojiBtnCardView
     * must already be set. The microphone layout is hidden while the soft keyboard is open.
     */
    void initEmojiView() {
        mEmojiPopup = EmojiPopup.Builder.fromRootView(findViewById(R.id.activity_messenger_root))
                .setOnEmojiClickListener((emoji, imageView) -> {


                })
                .setOnEmojiBackspaceClickListener(view -> {

                })
                .setOnSoftKeyboardCloseListener(() -> {

                    // When the keyboard closes, an open emoji popup closes too and the button
                    // returns to its idle colours.
                    if (mEmojiPopup.isShowing()) {
                        changeEmojiKeyboard(R.color.primary, R.color.grey_light);
                        mEmojiPopup.dismiss();
                    }
                    // The microphone layout comes back only when the input holds no text.
                    if (mRecordLayout != null && !mCurrentTextExisting) {
                        mRecordLayout.setVisibility(View.VISIBLE);
                    }
                })
                .setOnSoftKeyboardOpenListener(keyBoardHeight -> {
                    if (mRecordLayout != null) {
                        mRecordLayout.setVisibility(View.GONE);
                    }
                })
                .setIconColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.grey))
                .setOnEmojiPopupDismissListener(() -> {
                    changeEmojiKeyboard(R.color.primary, R.color.grey_light);
                })
                .build(mInputEt);

        // Colours are swapped before toggling. An open popup gets idle colours (primary icon on
        // grey_light); a closed one gets active colours (grey_light icon on primary).
        mEmojiBtn.setOnClickListener(view -> {
            if (mEmojiPopup.isShowing()) {
                changeEmojiKeyboard(R.color.primary, R.color.grey_light);
            } else {
                changeEmojiKeyboard(R.color.grey_light, R.color.primary);
            }
            mEmojiPopup.toggle();
        });

        // Starts in the idle colour scheme.
        changeEmojiKeyboard(R.color.primary, R.color.grey_light);
    }

    /**
     * colorFrom tints the icon and colorTo fills the card behind it.
     */
    void changeEmojiKeyboard(int colorFrom, int colorTo) {

        mEmojiBtnIv.getIcon().color(IconicsColor.colorRes(colorFrom));
        mEmojiBtnCardView.setCardBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), colorTo));
    }

    /**
     * Builds the five attachment entries. Their indices 0 to 4 must stay in step with
     * startMenuAction: image gallery, take picture, video gallery, make video, choose file.
     */
    List<MenuObject> getMenuObjects() {
        List<MenuObject> menuObjects = new ArrayList<>();

        MenuObject send = new MenuObject(getString(R.string.image_gallery));
        send.setResource(R.drawable.ic_image);
        send.setMenuTextAppearanceStyle(R.style.MenuAppearence);
        send.setBgColor(ContextCompat.getColor(MyApplication.Companion.getContext(),R.color.primary));
        send.setTextBgColor(ContextCompat.getColor(MyApplication.Companion.getContext(),R.color.primary));
        send.setDividerColor(ContextCompat.getColor(MyApplication.Companion.getContext(),R.color.white));

        menuObjects.add(send);

        MenuObject like = new MenuObject(getString(R.string.take_picture));
        like.setMenuTextAppearanceStyle(R.style.MenuAppearence);
        like.setResource(R.drawable.ic_camera_alt);
        like.setBgColor(ContextCompat.getColor(MyApplication.Companion.getContext(),R.color.primary));
        like.setTextBgColor(ContextCompat.getColor(MyApplication.Companion.getContext(),R.color.primary));
        like.setDividerColor(ContextCompat.getColor(MyApplication.Companion.getContext(),R.color.white));
        menuObjects.add(like);

        MenuObject addFr = new MenuObject(getString(R.string.video_gallery));
        addFr.setMenuTextAppearanceStyle(R.style.MenuAppearence);
        addFr.setResource(R.drawable.ic_movie);
        addFr.setBgColor(ContextCompat.getColor(MyApplication.Companion.getContext(),R.color.primary));
        addFr.setTextBgColor(ContextCompat.getColor(MyApplication.Companion.getContext(),R.color.primary));
        addFr.setDividerColor(ContextCompat.getColor(MyApplication.Companion.getContext(),R.color.white));
        menuObjects.add(addFr);

        MenuObject addFav = new MenuObject(getString(R.string.make_video));
        addFav.setMenuTextAppearanceStyle(R.style.MenuAppearence);
        addFav.setResource(R.drawable.ic_videocam);
        addFav.setBgColor(ContextCompat.getColor(MyApplication.Companion.getContext(),R.color.primary));
        addFav.setTextBgColor(ContextCompat.getColor(MyApplication.Companion.getContext(),R.color.primary));
        addFav.setDividerColor(ContextCompat.getColor(MyApplication.Companion.getContext(),R.color.white));
        menuObjects.add(addFav);

        MenuObject block = new MenuObject(getString(R.string.choose_file));
        block.setMenuTextAppearanceStyle(R.style.MenuAppearence);
        block.setResource(R.drawable.ic_file);
        block.setBgColor(ContextCompat.getColor(MyApplication.Companion.getContext(),R.color.primary));
        block.setTextBgColor(ContextCompat.getColor(MyApplication.Companion.getContext(),R.color.primary));
        block.setDividerColor(ContextCompat.getColor(MyApplication.Companion.getContext(),R.color.white));
        menuObjects.add(block);

        return menuObjects;
    }


    /**
     * The attachment menu opens only when no copy is already showing; otherwise the event falls
     * through to super. Search starts its activity and also falls through.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.messenger_menu_item_attachment:
                if (getSupportFragmentManager().findFragmentByTag(ContextMenuDialogFragment.TAG) == null) {
                    mMenuDialogFragment.show(getSupportFragmentManager(), ContextMenuDialogFragment.TAG);
                    return true;
                }
                break;
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.messenger_menu_item_members:
                // Toggles the right-hand members drawer.
                if (!mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    mDrawerLayout.openDrawer(Gravity.RIGHT);
                } else {
                    mDrawerLayout.closeDrawer(Gravity.RIGHT);
                }
                return true;
            case R.id.messenger_menu_item_search:
                startActivity(new Intent(this, SearchMessagesActivity.class));
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Registers with the system rather than the local manager. The permission string limits
     * senders to those that hold it, and priority 1000 puts this receiver early in ordered
     * delivery. There is no null guard, so calls must be paired one-to-one with
     * unbindMessageReceiver.
     */
    private void bindMessageReceiver() {
        mMsgReceiver = new MessageReceiver();
        mMsgReceiver.registerHandler(this);
        IntentFilter msgFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix()+"MSG_REC");
        msgFilter.setPriority(1000);
        registerReceiver(mMsgReceiver, msgFilter, "team.uplink.app.zwettler.RECEIVE_BROADCAST", null);
    }

    /**
     * Removes the handler before unregistering, then nulls the field so a repeated call does
     * nothing.
     */
    private void unbindMessageReceiver() {
        if (mMsgReceiver != null) {
            mMsgReceiver.unregisterHandler(this);
            unregisterReceiver(mMsgReceiver);
            mMsgReceiver = null;
        }
    }

    /**
     * The guarded binder pattern used by most receivers. A second call while registered is
     * ignored, and every action name is the company prefix followed by a fixed suffix.
     */
    private void bindStatusReceiver() {
        if (mStatusReceiver == null) {
            mStatusReceiver = new StatusReceiver();
            mStatusReceiver.registerHandler(this);

            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(
                    mStatusReceiver,
                    new IntentFilter(MyCompanyManager.getInstance().getPrefix()+"STATUS"));
        }
    }

    private void unbindStatusReceiver() {
        if (mStatusReceiver != null) {
            mStatusReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mStatusReceiver);
            mStatusReceiver = null;
        }
    }

    /**
     * Delivers client-to-server id swaps and readiness to handleMessageStatusChange.
     */
    private void bindMessageStatusReceiver() {
        if (mMessageStatusRcv == null) {
            mMessageStatusRcv = new MessageStatusReceiver();
            mMessageStatusRcv.registerHandler(this);

            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(
                    mMessageStatusRcv,
                    new IntentFilter(MyCompanyManager.getInstance().getPrefix()+"MSG_STATUS"));
        }
    }

    private void unbindMessageStatusReceiver() {
        if (mMessageStatusRcv != null) {
            mMessageStatusRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mMessageStatusRcv);
            mMessageStatusRcv = null;
        }
    }

    /**
     * Delivers other users' typing events to handleTyping.
     */
    private void bindTypingReceiver() {
        if (mTypingReceiver == null) {
            mTypingReceiver = new ChatTypingReceiver();
            mTypingReceiver.registerHandler(this);

            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(
                    mTypingReceiver,
                    new IntentFilter(MyCompanyManager.getInstance().getPrefix()+"CHAT_TYPING"));
        }
    }

    private void unbindTypingReceiver() {
        if (mTypingReceiver != null) {
            mTypingReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mTypingReceiver);
            mTypingReceiver = null;
        }
    }

    private void bindMessageDeletedReceiver() {
        if (mMessageDeletedReceiver == null) {
            mMessageDeletedReceiver = new MessageDeletedReceiver();
            mMessageDeletedReceiver.registerHandler(this);

            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(
                    mMessageDeletedReceiver,
                    new IntentFilter(MyCompanyManager.getInstance().getPrefix()+"MESSAGE_DELETED_INTENT"));
        }
    }

    private void unbindMessageDeletedReceiver() {
        if (mMessageDeletedReceiver != null) {
            mMessageDeletedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mMessageDeletedReceiver);
            mMessageDeletedReceiver = null;
        }
    }

    private void bindMessageUpdatedReceiver() {
        if (mMessageUpdatedReceiver == null) {
            mMessageUpdatedReceiver = new MessageUpdatedReceiver();
            mMessageUpdatedReceiver.registerHandler(this);

            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(
                    mMessageUpdatedReceiver,
                    new IntentFilter(MyCompanyManager.getInstance().getPrefix()+"MESSAGE_UPDATED_INTENT"));
        }
    }

    private void unbindMessageUpdatedReceiver() {
        if (mMessageUpdatedReceiver != null) {
            mMessageUpdatedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mMessageUpdatedReceiver);
            mMessageUpdatedReceiver = null;
        }
    }

    /**
     * Upload progress receiver. Its handler does not filter by topic.
     */
    private void bindFileUploadProgressReceiver() {
        if (mFileUploadProgressRcv == null) {
            mFileUploadProgressRcv = new FileUploadProgressReceiver();
            mFileUploadProgressRcv.registerHandler(this);

            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(
                    mFileUploadProgressRcv,
                    new IntentFilter(MyCompanyManager.getInstance().getPrefix()+"FILE_UPLOAD_PROGRESS_INTENT"));
        }
    }

    private void unbindFileUploadProgressReceiver() {
        if (mFileUploadProgressRcv != null) {
            mFileUploadProgressRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mFileUploadProgressRcv);
            mFileUploadProgressRcv = null;
        }
    }

    private void bindFileUploadedReceiver() {
        if (mFileUploadedRcv == null) {
            mFileUploadedRcv = new FileUploadedReceiver();
            mFileUploadedRcv.registerHandler(this);

            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(
                    mFileUploadedRcv,
                    new IntentFilter(MyCompanyManager.getInstance().getPrefix()+"FILE_UPLOADED_INTENT"));
        }
    }

    private void unbindFileUploadedReceiver() {
        if (mFileUploadedRcv != null) {
            mFileUploadedRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mFileUploadedRcv);
            mFileUploadedRcv = null;
        }
    }

    private void bindFileUploadErrorReceiver() {
        if (mFileUploadErrorRcv == null) {
            mFileUploadErrorRcv = new FileUploadErrorReceiver();
            mFileUploadErrorRcv.registerHandler(this);

            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(
                    mFileUploadErrorRcv,
                    new IntentFilter(MyCompanyManager.getInstance().getPrefix()+"FILE_UPLOAD_ERROR_INTENT"));
        }
    }

    private void unbindFileUploadErrorReceiver() {
        if (mFileUploadErrorRcv != null) {
            mFileUploadErrorRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mFileUploadErrorRcv);
            mFileUploadErrorRcv = null;
        }
    }

    /**
     * Download progress receiver, handled per topic in handleDownloadProgress.
     */
    private void bindDownloadProgressReceiver() {
        if (mDownloadProgressRcv == null) {
            mDownloadProgressRcv = new DownloadProgressReceiver();
            mDownloadProgressRcv.registerHandler(this);

            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(
                    mDownloadProgressRcv,
                    new IntentFilter(MyCompanyManager.getInstance().getPrefix()+"FILE_DOWNLOAD_PROGRESS_INTENT"));
        }
    }

    private void unbindDownloadProgressReceiver() {
        if (mDownloadProgressRcv != null) {
            mDownloadProgressRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mDownloadProgressRcv);
            mDownloadProgressRcv = null;
        }
    }

    /**
     * Registers a new receiver on every call, with priority 1000 on the local manager, so it must
     * be paired with unbindSnackbarMessageReceiver.
     */
    private void bindSnackbarMessageReceiver() {
        mSnackbarMessageRcv = new SnackBarMessageReceiver();
        mSnackbarMessageRcv.registerHandler(this);
        IntentFilter shareFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix()+"fntn_snackbar_msg_intent");
        shareFilter.setPriority(1000);

        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(
                mSnackbarMessageRcv,
                shareFilter);
    }

    private void unbindSnackbarMessageReceiver() {
        if (mSnackbarMessageRcv != null) {
            mSnackbarMessageRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mSnackbarMessageRcv);
            mSnackbarMessageRcv = null;
        }
    }

    /**
     * Share receiver registered with the system for the prefixed ACTION_SEND.
     * bindBroadcastReceiver does not call it, so it has its own unbind.
     */
    private void bindDataSharedReceiver() {
        mShareDataReceiver = new ShareDataReceiver();
        mShareDataReceiver.registerHandler(this);
        IntentFilter shareFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix()+android.content.Intent.ACTION_SEND);
        shareFilter.setPriority(1000);
        registerReceiver(mShareDataReceiver, shareFilter);
    }

    private void unbindDataSharedReceiver() {
        if (mShareDataReceiver != null) {
            mShareDataReceiver.unregisterHandler(this);
            unregisterReceiver(mShareDataReceiver);
            mShareDataReceiver = null;
        }
    }

    /**
     * Registers a new receiver on every call, like the snackbar binder, for prefixed MINION_INTENT
     * responses.
     */
    private void bindMinionResponseReceiver() {
        mMinionResponseRcv = new MinionResponseReceiver();
        mMinionResponseRcv.registerHandler(this);
        IntentFilter shareFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix()+"MINION_INTENT");
        shareFilter.setPriority(1000);

        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(
                mMinionResponseRcv,
                shareFilter);
    }

    private void unbindMinionResponseReceiver() {
        if (mMinionResponseRcv != null) {
            mMinionResponseRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mMinionResponseRcv);
            mMinionResponseRcv = null;
        }
    }

    /**
     * Broadcasts for other topics are ignored. forceUpdate is false, so the list scrolls only when
     * the user is already at the newest message.
     */
    @Override
    public void handleMessage(final CommMessage msg) {

        // Each message may trigger a UI update, so it is applied on the UI thread
        if (msg.getTopic().equals(mTopic)) {
            runOnUiThread(() -> {
                updateMessages(msg, false);
            });
        }
    }

    /**
     * Posts an empty action, so connection status changes cause no visible change on this screen.
     */
    @Override
    public void handleStatus(final MqttUtils.ConnectionStatus status, final String cause) {
        runOnUiThread(() -> {
        });
    }
    /**
     * Replaces the client id of a row with its server id. When readyToUse is true, a voice message
     * is played in place and any other media is opened.
     */
    @Override
    public void handleMessageStatusChange(final String topic, final String clientMsgId, final String serverMsgId, final boolean readyToUse) {
        if (topic.equals(mTopic)) {
            runOnUiThread(() -> {
                mAdapter.updateMessage(clientMsgId, serverMsgId);

                if (readyToUse) {
                    CommMessage msg = DbChatsManager.getMessage(serverMsgId);
                    // Audio is recognised as a FILE message whose media source MediaUtils
                    // classifies as audio. The audio target is set only on a holder that is
                    // currently laid out.
                    if (mAdapter != null && msg.getType() == MessageType.FILE && MediaUtils.isAudioFile(((MediaMessage) msg).getMediaSrc())) {
                        if (mRecyclerView.findViewHolderForAdapterPosition(mAdapter.getItemPosition(serverMsgId))!=null) {
                            ((BaseMessengerAdapter.AudioViewHolder)mRecyclerView.findViewHolderForAdapterPosition(mAdapter.getItemPosition(serverMsgId))).mAudioView.setAudioTarget(MediaUtils.Storage.getMediaMessageStoragePath(((MediaMessage) msg)), msg.getId());

                        }
                        playAudioAt(mAdapter.getItemPosition(serverMsgId));
                    } else {
                        // showMedia signals a missing file with readyToUse set to false, so
                        // reopening through this path cannot loop.
                        showMedia(serverMsgId);
                    }
                }
            });
        }
    }

    /**
     * The user's own typing echoes are ignored. For others, the drawer entry and the list
     * indicator are switched on.
     */
    @Override
    public void handleTyping(String topic, final String userId) {
        if (topic.equals(mTopic)) {
            if (!MyUserManager.getInstance().isMyUserId(userId)) {
                runOnUiThread(() -> {
                    if (mDrawerMembersAdapter != null) {
                        mDrawerMembersAdapter.updateTyping(userId, true);
                    }
                    mAdapter.showTypingIndicator(true);

                    // Position 0 is the newest row, so a first visible position below 1 means the
                    // user is at the bottom and the indicator is brought into view.
                    if (mLayoutManager.findFirstVisibleItemPosition() < 1) {
                        scrollToFirstPosition();
                    }
                });
            }
        }
    }

    /**
     * Edits and deletions both refresh the row from the adapter's own data for that id.
     */
    @Override
    public void handleMessageUpdated(final String messageId, String topic) {
        if (topic.equals(mTopic)) {
            runOnUiThread(() -> {
                mAdapter.updateMessage(messageId);
            });
        }
    }

    @Override
    public void handleMessageDeleted(final String messageId, String topic) {
        if (topic.equals(mTopic)) {

            runOnUiThread(() -> {
                mAdapter.updateMessage(messageId);
            });
        }
    }

    /**
     * Unlike handleDownloadProgress, this does not filter by topic. Removing the item animator
     * stops each frequent progress update from running a change animation, and a fresh
     * DefaultItemAnimator is installed afterwards.
     */
    @Override
    public void handleFileUploadProgress(final String messageId, int progress) {
        if (mRecyclerView != null && mAdapter != null) {
            runOnUiThread(() -> {
                mRecyclerView.setItemAnimator(null);
                Log.i("download progress", "activity progress: " + progress);
                mAdapter.updateDownloadProgress(messageId, progress);
                mRecyclerView.setItemAnimator(new DefaultItemAnimator());
            });
        }
    }

    /**
     * Passes the uploaded media source to the adapter together with the id.
     */
    @Override
    public void handleFileUploaded(String topic, final String messageId, String mediaSrc) {
        if (topic.equals(mTopic)) {
            runOnUiThread(() -> {
                mAdapter.updateMessage(messageId, mediaSrc);
            });
        }
    }

    @Override
    public void handleFileUploadError(String topic, final String messageId) {
        if (topic.equals(mTopic)) {
            runOnUiThread(() -> {
                mAdapter.updateMessage(messageId);
            });
        }
    }

    /**
     * Same animator handling as upload progress, but only for this topic. messageType is not used.
     */
    @Override
    public void handleDownloadProgress(MessageType messageType, String topic, final String messageId, int progress) {
        if (topic.equals(mTopic)) {
            if (mRecyclerView != null && mAdapter != null) {
                runOnUiThread(() -> {
                    mRecyclerView.setItemAnimator(null);
                    Log.i("download progress", "activity progress: " + progress);
                    mAdapter.updateDownloadProgress(messageId, progress);
                    mRecyclerView.setItemAnimator(new DefaultItemAnimator());
                });
            }
        }
    }

    @Override
    public void handleSnackbarMessage(String msg) {
        Toaster.showToastShort(findViewById(android.R.id.content), msg);
    }

    /**
     * Stores shared data as a media message to get its id, then sends it. It is not passed to
     * onMessageSent, so the list gets it only through later broadcasts.
     */
    @Override
    public void handleDataShared(final String dataSource, final MessageType messageType) {
        MediaMessage mediaMessage = MediaUtils.getMediaMessage(dataSource, messageType, mTopic, RealPathUtil.getFilenameFromPath(dataSource), mQuotedMessage, "");

        mediaMessage.setId(DbChatsManager.insertMessage(((MediaMessage) mediaMessage)));
        MediaManager.getInstance().sendMediaMessage((mediaMessage), null);
    }

    /**
     * Only REPORT_USER responses produce feedback, a toast on the UI thread. Other types are
     * ignored.
     */
    @Override
    public void handleMinionResponse(MessageType messageType) {

        switch (messageType) {
            case REPORT_USER:
                runOnUiThread(() -> {
                    Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_reported));

                });
                break;
        }

    }

    /**
     * Drafts are stored in the default shared preferences with the topic as key. An empty or
     * missing draft leaves the input untouched, which is why clearing works by saving "".
     */
    private void setSavedInputText() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.Companion.getContext());
        String text = prefs.getString(mTopic, null);
        if (text != null && text.length()> 0) {
            mInputEt.setText(text);
            mInputEt.requestFocus();

        }
    }

    /**
     * apply() writes asynchronously, so onPause does not block on disk.
     */
    private void saveInputText(String text) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.Companion.getContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(mTopic, text);
        editor.apply();
    }

    /**
     * Clears the input and the saved draft even when content is empty, but only non-empty content
     * produces a message.
     */
    void sendMqttTextMessage(String content) {
        mInputEt.setText("");
        saveInputText("");

        if (content.length() > 0) {
            CommMessage newMessage = CommMessageHelper.createNewTextMessage(content, mTopic, mQuotedMessage);
            // The message is shown and the quote cleared before any network attempt, so it appears
            // at once whether or not it can be sent.
            onMessageSent(newMessage);
            setQuotedMessage(null);
            if (ConnectionDetector.isConnected()) {
                ChatMessageManager.sendTextMessage(null, newMessage);
            } else {
                // Offline, a message token with -1 and status SIGNED is stored and an error is
                // shown. After 5000 ms, on the Timer's background thread, the adapter rechecks
                // unsent messages.
                DbChatsManager.insertMessageToken(new MessageToken(newMessage.getId(), -1, MessageStatus.SIGNED));
                ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), StatusCode.NO_CONNECTION, MessageType.UNKNOWN);
                Timer t = new Timer();
                t.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        t.cancel();
                        mAdapter.checkNotSentMessages();
                    }
                }, 5000);

            }
        }
    }

    /**
     * Retries a stored message. A media message stuck in UPLOADING is first reset to NOT_UPLOADED
     * and saved, and offline only an error is shown.
     */
    private void resendMessage(CommMessage msg) {
        if (msg instanceof MediaMessage) {
            if (((MediaMessage) msg).getDownloadStatus() == MediaDownloadStatus.UPLOADING) {
                ((MediaMessage) msg).setDownloadStatus(MediaDownloadStatus.NOT_UPLOADED);
                DbChatsManager.insertMessage(msg);
            }
        }
        if (ConnectionDetector.isConnected()) {
            MyMessageManager.getInstance().sendPendingMessage(null, msg);
        } else {
            ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), StatusCode.NO_CONNECTION, MessageType.UNKNOWN);
        }
    }

    /**
     * Adds the message at the newest end, clears the typing state of a foreign sender, then
     * scrolls or counts. When the user sits at position 10 and three foreign messages arrive, the
     * badge shows 3 and the indicator slides in.
     */
    void updateMessages(final CommMessage newMessage, boolean forceUpdate) {
        runOnUiThread(() -> {
            mAdapter.addNewerMessage(newMessage);

            //hide only typing indication for the sending user
            if (mDrawerMembersAdapter != null && !MyUserManager.getInstance().isMyUserId(newMessage.getUserId())) {
                mDrawerMembersAdapter.updateTyping(newMessage.getUserId(), false);

                //hide chat typing if all users are not typing anymore
                if (!mDrawerMembersAdapter.isSomebodyTyping()) {
                    mAdapter.showTypingIndicator(false);

                }
            }
            if (mLayoutManager.findFirstVisibleItemPosition() < 1 || forceUpdate) {
                scrollToFirstPosition();
            } else {
                mNewMsgCount++;
                setMsgBadge();
                showNewMessageIndicator();
            }
        });
    }

    /**
     * Hides both badge views at zero. Above 99 it shows the ninety_nine_plus string, so 150 shows
     * that string and 42 shows "42".
     */
    void setMsgBadge() {
        if (this.mBadgeIv != null && this.mBadgeTv != null) {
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
     * Compares topics without regard to case and reloads the whole list from the database. It
     * scrolls when the first visible position is 1 or less, a threshold one wider than the other
     * handlers use.
     */
    private void updateAllMessages(String topic) {
        if (mTopic.equalsIgnoreCase(topic)) {
            mAdapter.updateMessages(DbChatsManager.getMessagesFromTopic(mTopic, 0));
            if (mLayoutManager.findFirstVisibleItemPosition() <= 1) {
                scrollToFirstPosition();
            }
        }
    }

    /**
     * forceUpdate is true, so the user's own messages always scroll the list to the newest row.
     */
    void onMessageSent(final CommMessage sentMessage) {
        if (sentMessage != null) {
            updateMessages(sentMessage, true);
        }
    }


    @Override
    public void onLatestMessageVisible() {
        hideNewMessageIndicator();
    }

    /**
     * Requests storage permissions before running the picked attachment action.
     * READ_EXTERNAL_STORAGE is requested with code 42, and the action starts right away without
     * waiting for that answer.
     */
    @Override
    public void onMenuItemClick(View clickedView, final int position) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            Dexter.withContext(MyApplication.Companion.getContext())
                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {

                            if (ContextCompat.checkSelfPermission(BaseMessagingActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(BaseMessagingActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 42);
                            }
                            startMenuAction(position);
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            Toaster.showToastShort(findViewById(android.R.id.content), R.string.storage_permission_denied);
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            token.continuePermissionRequest();
                        }
                    }).check();
        } else {
            if (ContextCompat.checkSelfPermission(BaseMessagingActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 42);
            }

            startMenuAction(position);
        }

    }

    /**
     * Maps the attachment menu index to its action, in the order built by getMenuObjects. An index
     * outside 0 to 4 does nothing.
     */
    private void startMenuAction(int position) {
        switch (position) {
            case 0:
                openImage();
                break;
            case 1:
                takeImageWithCamera();
                break;
            case 2:
                openVideo();
                break;
            case 3:
                makeVideoWithCamera();
                break;
            case 4:
                openFile();
                break;
        }

    }


    @Override
    public void onMenuItemLongClick(View clickedView, int position) {

    }

    /**
     * Prepares a timestamped JPEG path (second resolution) and stores it in MediaManager so
     * onActivityResult code 2 can find it, then launches the camera with a FileProvider URI.
     */
    private void takeImageWithCamera() {
        String timestamp = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault()).format(new Date());
        String fileName = "uplink_" + timestamp;
        String dest = MediaUtils.Storage.getStoragePath(MessageType.IMAGE, fileName + ".jpg");

        MediaManager.getInstance().setLastPictureTakenPath(dest);
        File file = new File(dest);
        try {
            // Creates parent folders and an empty file so the FileProvider URI points at an
            // existing file. An IOException is ignored and the camera still launches.
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
        } catch (IOException ignored) {
            //no catch action
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // When no camera app can handle the intent, nothing is launched, but the prepared path
        // stays recorded.
        if (intent.resolveActivity(getPackageManager()) != null) {
            // The authority, the package name plus ".provider", must match the provider declared
            // for the app, or getUriForFile throws.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(MyApplication.Companion.getContext(),
                    MyApplication.Companion.getContext().getApplicationContext().getPackageName() + ".provider", file));
            startActivityForResult(intent, 2);
        }
    }

    /**
     * Same flow as takeImageWithCamera but for MP4 video, finishing under request code 4.
     */
    private void makeVideoWithCamera() {
        String timestamp = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault()).format(new Date());
        String fileName = "uplink_" + timestamp;
        String dest = MediaUtils.Storage.getStoragePath(MessageType.VIDEO, fileName + ".mp4");

        MediaManager.getInstance().setLastVideoTakenPath(dest);
        File file = new File(dest);
        try {
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
        } catch (IOException ignored) {
            //no catch action
        }
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (intent.resolveActivity(getPackageManager()) != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(MyApplication.Companion.getContext(),
                    MyApplication.Companion.getContext().getApplicationContext().getPackageName() + ".provider", file));
            // MediaStore.EXTRA_VIDEO_QUALITY 1 asks the camera for high quality.
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY,1);

            startActivityForResult(intent, 4);
        }

    }

    /**
     * ACTION_OPEN_DOCUMENT with EXTRA_ALLOW_MULTIPLE can return several images as ClipData, which
     * request code 1 handles.
     */
    private void openImage() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, 1);
    }

    private void openVideo() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, 3);
    }

    private void openFile() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, 6);
    }

    /**
     * Forwards picker and camera results to SendMediaActivity for review, serialising the list as
     * JSON. The edited list returns under request code 7.
     */
    protected void sendMediaFromIntent() {
        mIsMediaIntentReceived = false;
        if(mLastIntentCode == 1 || mLastIntentCode == 2 || mLastIntentCode == 3 || mLastIntentCode == 4 || mLastIntentCode == 6){ //if is from gallery or camera or document
            final Intent intent = new Intent(MyApplication.Companion.getContext(), SendMediaActivity.class);
            intent.putExtra("topic", mTopic);
            intent.putExtra("json", new GsonBuilder().create().toJson(mMediaRequestData));
            startActivityForResult(intent, 7);
        }
        // Cleared in every case, including when the last code is not a media code. The
        // SendMediaActivity copy travels in the intent.
        mMediaRequestData = null;

    }

    /**
     * Sends each reviewed item. Inserting first yields the id used by the list row and the upload.
     * Items that MediaUtils cannot turn into a message are skipped, and every item in the batch
     * carries the same quote, which is cleared afterwards.
     */
    protected void sendMedia() {
        mIsSendMediaIntentReceived = false;
        for (MediaRequestData mediaRequestData : mMediaRequestData) {
            MediaMessage mediaMessage;
            mediaMessage = MediaUtils.getMediaMessage(mediaRequestData.getFilePath(), mediaRequestData.getType(), mTopic, mediaRequestData.getFilename(), mQuotedMessage, mediaRequestData.getText() );

            if (mediaMessage != null) {
                mediaMessage.setId(DbChatsManager.insertMessage(mediaMessage));
                onMessageSent((mediaMessage));
                MediaManager.getInstance().sendMediaMessage((mediaMessage), mediaRequestData.getFilename());
            }
        }

        setQuotedMessage(null);
        mMediaRequestData = null;
        mIsSendMediaIntentReceived = false;
    }

    /**
     * Records microphone input as AAC in an ADTS container into a timestamped file in the cache
     * directory. onFinish rebuilds the same path from mLastAudioFilename.
     */
    private void startAudioRecording() {
        mAudioRecorder = AudioRecorder.getInstance();
        String timestamp = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault()).format(new Date());
        mLastAudioFilename = "uplink_" + timestamp + ".aac";
        File file = new File(getCacheDir(), mLastAudioFilename);
        mAudioRecorder.prepareRecord(MediaRecorder.AudioSource.MIC,
                MediaRecorder.OutputFormat.AAC_ADTS, MediaRecorder.AudioEncoder.AAC, file);

        mAudioRecorder.startRecord();
    }

    private void stopAudioRecording() {
        if (mAudioRecorder != null) {
            mAudioRecorder.stopRecord();
        }
    }

    /**
     * Sends a recording as a FILE message. The quote is cleared before the null check, so it is
     * dropped even when no message could be built.
     */
    private void sendAudioMessage(String dataPath) {
        MediaMessage mediaMessage;
        mediaMessage = MediaUtils.getMediaMessage(dataPath, MessageType.FILE, mTopic, RealPathUtil.getFilenameFromPath(dataPath), mQuotedMessage, "");
        setQuotedMessage(null);
        if (mediaMessage != null) {
            mediaMessage.setId(DbChatsManager.insertMessage(mediaMessage));
            onMessageSent(mediaMessage);
            MediaManager.getInstance().sendMediaMessage((mediaMessage), null);
        }
    }


    /**
     * The cancel icon in the preview clears the pending reply.
     */
    void initQuotedView() {
        mQuotedView = findViewById(R.id.quoted_preview);
        mQuotedView.findViewById(R.id.quoted_cancel_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setQuotedMessage(null);
            }
        });
    }

    /**
     * Shows or hides the reply preview for the given message and stores it for the next send. Only
     * TEXT, IMAGE, VIDEO and FILE fill in a preview body.
     */
    void setQuotedMessage(@Nullable final CommMessage quotedMessage) {

        mQuotedMessage = quotedMessage;
        if (mQuotedView != null) {
            // Clearing also hides the video play overlay, so a later text quote does not inherit
            // it.
            if (quotedMessage == null) {
                mQuotedView.setVisibility(View.GONE);
                mQuotedView.findViewById(R.id.play_iv).setVisibility(View.GONE);
                mQuotedView.findViewById(R.id.play_bg).setVisibility(View.GONE);
            } else {

                mQuotedView.setVisibility(View.VISIBLE);
                ((TextView)mQuotedView.findViewById(R.id.quoted_username_tv)).setText(mQuotedMessage.getDisplayName());
                String content = null;
                switch (mQuotedMessage.getType()) {
                    // Text quotes show no thumbnail, and the cancel icon is tinted grey. Media and
                    // file quotes tint it white instead.
                    case TEXT:
                        content = mQuotedMessage.getText();
                        mQuotedView.findViewById(R.id.quoted_image_iv).setVisibility(View.GONE);

                        mQuotedView.findViewById(R.id.play_iv).setVisibility(View.GONE);
                        mQuotedView.findViewById(R.id.play_bg).setVisibility(View.GONE);

                        ((ImageView)mQuotedView.findViewById(R.id.quoted_cancel_iv)).setColorFilter(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.grey));

                        break;
                    case VIDEO:
                    case IMAGE:
                        // An empty caption falls back to the helper's text representation of the
                        // message.
                        content = mQuotedMessage.getText();
                        if (content == null || content.length() == 0 ) {
                            content = CommMessageHelper.getTextRepresentation(null, mQuotedMessage);
                        }
                        GlideApp.with(MyApplication.Companion.getContext()).load(MediaUtils.Storage.getMediaMessageStoragePath(((MediaMessage) mQuotedMessage))).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(((ImageView)mQuotedView.findViewById(R.id.quoted_image_iv)));
                        mQuotedView.findViewById(R.id.quoted_image_iv).setVisibility(View.VISIBLE);
                        // Only videos get the play overlay drawn over the loaded thumbnail.
                        if (mQuotedMessage.getType() == MessageType.VIDEO) {
                            mQuotedView.findViewById(R.id.play_iv).setVisibility(View.VISIBLE);
                            mQuotedView.findViewById(R.id.play_bg).setVisibility(View.VISIBLE);
                        } else {
                            mQuotedView.findViewById(R.id.play_iv).setVisibility(View.GONE);
                            mQuotedView.findViewById(R.id.play_bg).setVisibility(View.GONE);

                        }
                        ((ImageView)mQuotedView.findViewById(R.id.quoted_cancel_iv)).setColorFilter(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.white));

                        break;
                    case FILE:
                        content = mQuotedMessage.getText();
                        if (content == null || content.length() == 0) {
                            content = CommMessageHelper.getTextRepresentation(null, mQuotedMessage);
                        }
                        mQuotedView.findViewById(R.id.quoted_image_iv).setVisibility(View.GONE);
                        mQuotedView.findViewById(R.id.play_iv).setVisibility(View.GONE);
                        mQuotedView.findViewById(R.id.play_bg).setVisibility(View.GONE);

                        ((ImageView) mQuotedView.findViewById(R.id.quoted_cancel_iv)).setColorFilter(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.white));
                        break;
                    default:
                        break;
                }
                // For other message types, content stays null and the previous quote text is left
                // in place.
                if (content != null) {
                    ((TextView) mQuotedView.findViewById(R.id.quoted_text_tv)).setText(content);
                }
                // Focus moves to the input so the user can type the reply at once.
                mInputEt.requestFocus();
            }
        }
    }


    /**
     * Scrolls to position 0, the newest message, and resets the new-message count and badge. The
     * scroll is posted, so it runs on a later pass of the main looper, after work queued by the
     * current call.
     */
    void scrollToFirstPosition() {

        mScrollingToFirst = true;

        Handler handler = new Handler();
        handler.post(() -> mLayoutManager.smoothScrollToPosition(mRecyclerView, null, 0));
        mNewMsgCount = 0;
        setMsgBadge();
    }

    /**
     * Slides the indicator in from off-screen so a quarter of it stays past the edge. With a 1080
     * px list and a 200 px indicator, it moves from 1290 to 930. It does nothing until both views
     * have a measured width.
     */
    void showNewMessageIndicator(){

        if (mRecyclerView.getWidth() > 0 && mNewMessageIndicator.getWidth() > 0) {
            if (!mNewMessageIndicatorVisible) {
                // animate in the new message indicator
                mNewMessageIndicatorVisible = true;
                AnimationHelper.animateX(mNewMessageIndicator, mRecyclerView.getWidth() + mNewMessageIndicator.getWidth()+10, mRecyclerView.getWidth() - (float) mNewMessageIndicator.getWidth()/4*3, true);
            }
        }
    }

    /**
     * Runs the reverse slide, from 930 to 1290 in the same example, then returns to the newest
     * message if the user is elsewhere. Before layout, both widths are 0, nothing happens and the
     * flag is unchanged.
     */
    void hideNewMessageIndicator(){

        if (mRecyclerView.getWidth() > 0 && mNewMessageIndicator.getWidth() > 0) {
            if (mNewMessageIndicatorVisible) {
                mNewMessageIndicatorVisible = false;
                AnimationHelper.animateX(mNewMessageIndicator,
                        mRecyclerView.getWidth() - (float)mNewMessageIndicator.getWidth()/4*3,
                        mRecyclerView.getWidth() + mNewMessageIndicator.getWidth()+10,
                        false);
                if (mLayoutManager.findFirstVisibleItemPosition() > 0) {
                    scrollToFirstPosition();
                }
            }
        }

    }


    /**
     * True only when the platform resource config_showNavigationBar exists and is true, and the
     * device lacks a hardware back key or a hardware home key.
     */
    boolean hasNavBar (Resources resources)
    {
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);

        return id > 0 && resources.getBoolean(id) && (!hasBackKey || !hasHomeKey);
    }

    /**
     * Copies the text of the stored message. Messages with null text and a missing clipboard
     * service are skipped silently.
     */
    void copyToClipboard(String messageId) {
        final CommMessage msg = DbChatsManager.getMessage(messageId);

        if (msg != null) {
                String content = msg.getText();
                if (content != null) {
                    ClipboardManager clipboard = (ClipboardManager) MyApplication.Companion.getContext().getSystemService(Context.CLIPBOARD_SERVICE);

                    ClipData clip = ClipData.newPlainText("uplink message", content);
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(clip);
                        Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.copied_to_clipboard));

                    }
                }
            }
    }

    /**
     * Opens a message's media in the matching viewer. When the local file is missing but the
     * message is marked DOWNLOADED, the status becomes TRANSMISSION_FAILED, is saved, and is
     * broadcast with readyToUse false so the row refreshes without reopening.
     */
    private void showMedia(String messageId) {
        CommMessage msg = mAdapter.getMessageWithId(messageId);
        if (msg != null) {
            switch (msg.getType()) {
                case IMAGE:
                    MediaMessage mediaMsg = (MediaMessage) msg;
                    if (MediaUtils.fileExists(MediaUtils.Storage.getMediaMessageStoragePath(mediaMsg, false))) {
                        // In NEWS, OPINION and APPLICATION groups, an image opens in PhotoActivity
                        // whatever its download status. Other groups use the pager, but only for
                        // the listed statuses.
                        switch (GroupsHelper.getGroupType(msg.getTopic())) {
                            case NEWS:
                            case OPINION:
                            case APPLICATION:
                                final Intent photoIntent = new Intent(this, PhotoActivity.class);
                                photoIntent.putExtra("id", msg.getId());
                                photoIntent.putExtra("media_src", mediaMsg.getMediaSrc());
                                photoIntent.putExtra("topic", msg.getTopic());
                                photoIntent.putExtra("type", msg.getType().getValue());
                                startActivity(photoIntent);
                                break;
                            default:
                                // Images in any other status, still loading for instance, only get
                                // a toast.
                                switch (mediaMsg.getDownloadStatus()) {
                                    case DOWNLOADED:
                                    case UPLOADED:
                                    case UPLOADING:
                                    case NOT_UPLOADED:
                                        final Intent imgIntent = new Intent(this, MediaPagerActivity.class);
                                        imgIntent.putExtra("id", msg.getId());
                                        imgIntent.putExtra("media_src", mediaMsg.getMediaSrc());
                                        imgIntent.putExtra("topic", msg.getTopic());
                                        imgIntent.putExtra("type", msg.getType().getValue());
                                        startActivity(imgIntent);
                                        break;
                                    default:
                                        Toaster.showToastShort(findViewById(android.R.id.content), MyApplication.Companion.getContext().getString(R.string.img_not_downloaded));
                                        break;
                                }
                                break;
                        }
                    } else {
                        if (mediaMsg.getDownloadStatus() == MediaDownloadStatus.DOWNLOADED) {
                            mediaMsg.setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                            DbChatsManager.insertMessage(msg);
                            // Passing the same id as both client and server id makes
                            // handleMessageStatusChange refresh the row in place.
                            MessageBroadcaster.broadcastMessageStatusChanged(mTopic, messageId, messageId, false);
                        }
                    }
                    break;
                case VIDEO:
                    MediaMessage videoMsg = (MediaMessage) msg;
                    if (MediaUtils.fileExists(MediaUtils.Storage.getMediaMessageStoragePath(videoMsg, false))) {
                        switch (videoMsg.getDownloadStatus()) {
                            case DOWNLOADED:
                            case UPLOADED:
                            case UPLOADING:
                            case NOT_UPLOADED:
                                final Intent videoIntent = new Intent(this, VideoActivity.class);
                                videoIntent.putExtra("id", msg.getId());
                                videoIntent.putExtra("media_src", videoMsg.getMediaSrc());
                                videoIntent.putExtra("topic", msg.getTopic());
                                videoIntent.putExtra("type", msg.getType().getValue());
                                startActivity(videoIntent);
                                break;
                            default:
                                Toaster.showToastShort(findViewById(android.R.id.content), MyApplication.Companion.getContext().getString(R.string.video_not_downloaded));
                                break;
                        }
                    } else {
                        if (videoMsg.getDownloadStatus() == MediaDownloadStatus.DOWNLOADED) {
                            videoMsg.setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                            DbChatsManager.insertMessage(msg);
                            MessageBroadcaster.broadcastMessageStatusChanged(mTopic, messageId, messageId, false);
                        }
                    }
                    break;
                case FILE:
                    MediaMessage fileMsg = (MediaMessage) msg;
                    // The existence check uses the one-argument storage path, while the viewers
                    // below use the path built with false.
                    if (MediaUtils.fileExists(MediaUtils.Storage.getMediaMessageStoragePath(fileMsg))) {
                        switch (fileMsg.getDownloadStatus()) {
                            case DOWNLOADED:
                            case UPLOADED:
                            case UPLOADING:
                            case NOT_UPLOADED:
                                // open the file depending on its type
                                Intent fileIntent;
                                switch (DataUtils.getFileType(fileMsg.getMediaSrc())) {

                                    case IMAGE:
                                        fileIntent = new Intent(this, PhotoActivity.class);
                                        fileIntent.putExtra("id", msg.getId());
                                        fileIntent.putExtra("media_src", fileMsg.getMediaSrc());
                                        fileIntent.putExtra("topic", msg.getTopic());
                                        fileIntent.putExtra("type", msg.getType().getValue());
                                        startActivity(fileIntent);
                                        break;
                                    case VIDEO:
                                        fileIntent = new Intent(this, VideoActivity.class);
                                        fileIntent.putExtra("id", msg.getId());
                                        fileIntent.putExtra("media_src", fileMsg.getMediaSrc());
                                        fileIntent.putExtra("topic", msg.getTopic());
                                        fileIntent.putExtra("type", msg.getType().getValue());
                                        startActivity(fileIntent);
                                        break;
                                    case PDF:
                                        // UiSettings.SHOW_PDF_IN_APP chooses between the in-app
                                        // PDF screen and an external viewer.
                                        if (UiSettings.SHOW_PDF_IN_APP) {
                                            fileIntent = new Intent(this, ChatPdfActivity.class);
                                            fileIntent.putExtra("id", msg.getId());
                                            fileIntent.putExtra("media_src", fileMsg.getMediaSrc());
                                            fileIntent.putExtra("topic", msg.getTopic());
                                            startActivity(fileIntent);
                                        } else {
                                            fileIntent = new Intent(Intent.ACTION_VIEW);
                                            fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            fileIntent.setDataAndType(FileProvider.getUriForFile(MyApplication.Companion.getContext(), MyApplication.Companion.getContext().getApplicationContext().getPackageName() + ".provider", new File(MediaUtils.Storage.getMediaMessageStoragePath(fileMsg, false))), "*/*");
                                            startActivity(fileIntent);
                                        }
                                        break;
                                    case APK:
                                        try {
                                            // Copies the package to a public directory before
                                            // installing. If the copy throws an IOException,
                                            // nothing is opened.
                                            String path = DataHelper.exportToPublicDirectory(((MediaMessage) msg).getMediaSrc(), ((MediaMessage) msg).getMediaType());

                                            final Intent installIntent = new Intent(Intent.ACTION_VIEW);
                                            if (Build.VERSION.SDK_INT >= 24) {
                                                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                installIntent.setDataAndType(FileProvider.getUriForFile(MyApplication.Companion.getContext(), MyApplication.Companion.getContext().getApplicationContext().getPackageName() + ".provider", new File(path)), "application/vnd.android.package-archive");
                                            } else {
                                                installIntent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
                                                installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            }


                                            startActivity(installIntent);

                                        } catch (IOException e) {
                                            //no catch action
                                        }
                                        break;
                                    default:
                                        fileIntent = new Intent(Intent.ACTION_VIEW);
                                        fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        fileIntent.setDataAndType(FileProvider.getUriForFile(MyApplication.Companion.getContext(), MyApplication.Companion.getContext().getApplicationContext().getPackageName() + ".provider", new File(MediaUtils.Storage.getMediaMessageStoragePath(fileMsg, false))), "*/*");
                                        startActivity(fileIntent);
                                        break;
                                }
                                break;
                            default:
                                Toaster.showToastShort(findViewById(android.R.id.content), MyApplication.Companion.getContext().getString(R.string.file_not_downloaded));
                                break;
                        }
                    } else {
                        if (fileMsg.getDownloadStatus() == MediaDownloadStatus.DOWNLOADED) {
                            fileMsg.setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                            DbChatsManager.insertMessage(msg);
                            MessageBroadcaster.broadcastMessageStatusChanged(mTopic, messageId, messageId, false);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens a profile only for users found in the local database; otherwise it shows
     * user_not_found.
     */
    private void showUserProfile(String userId) {

        if (userId != null && DbManager.getInstance().getUser(userId) != null) {
            final Intent userIntent = new Intent(this, UserProfileActivity.class);
            userIntent.putExtra("userId", userId);
            startActivity(userIntent);
        } else {
            Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
        }

    }

    /**
     * Reports only users known locally. No confirmation is shown here; handleMinionResponse shows
     * one when a REPORT_USER response arrives.
     */
    private void reportUser(String userId, UserCrime crime) {

        if (userId != null && DbManager.getInstance().getUser(userId) != null) {
            UserMessagesManager.reportUser(null, userId, mTopic, crime);
        } else {
            Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.user_not_found));
        }
    }

    private void forwardMessage(String messageId) {
        final Intent forwardIntent = new Intent(this, ForwardMessageActivity.class);
        forwardIntent.putExtra("id", messageId);
        startActivity(forwardIntent);
    }

    /**
     * Copies the file only when it exists at the chat message URL. An IOException is printed and
     * otherwise ignored.
     */
    private void saveMediaPublic(MediaMessage msg) {

        if (MediaUtils.fileExists(MediaUtils.getChatMessageGetUrl(msg.getMediaSrc(), msg.getTopic()))) {
            try {
                DataUtils.copyFile(MediaUtils.getChatMessageGetUrl(msg.getMediaSrc(), msg.getTopic()), MediaUtils.Storage.getMediaMessageStoragePath(((MediaMessage)msg), true));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forces a fresh download of a message's media. Glide requires clearDiskCache off the main
     * thread and clearMemory on it, hence the split between doInBackground and onPostExecute. The
     * status is set to DOWNLOADING and the local file deleted before saving, refreshing and
     * downloading again.
     */
    private void reloadMedia(MediaMessage msg) {
        if (msg != null) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    Glide.get(MyApplication.Companion.getContext()).clearDiskCache();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    Glide.get(MyApplication.Companion.getContext()).clearMemory();
                    msg.setDownloadStatus(MediaDownloadStatus.DOWNLOADING);
                    MediaUtils.Storage.deleteFileOrFolder(MediaUtils.Storage.getMediaMessageStoragePath(msg, false));
                    DbChatsManager.insertMessage(msg);
                    mAdapter.updateMessage(msg.getId());
                    MediaManager.getInstance().downloadChatMedia(msg.getMediaSrc(), msg.getId(), msg.getTopic(), true);
                }
            }.execute();
        }

    }




    /**
     * True when any done mark belongs to the current user. An empty list gives false.
     */
    private boolean isSelfMarked(List<DoneMark> marks) {
        for (DoneMark mark : marks) {
            if (MyUserManager.getInstance().isMyUserId(mark.getUserId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The mentions list uses a wrap-content layout manager and reports picks through the given
     * listener.
     */
    public void initUserMentionsView(List<User> members, UserClickedListener userClickedListener) {
        mUserMentionsAdapter = new UserMentionsAdapter(members, userClickedListener);
        mUserMentionsRv = findViewById(R.id.messenger_mentions_members);
        mUserMentionsRv.setLayoutManager(new WrapContentLinearLayoutManager(MyApplication.Companion.getContext()));
        mUserMentionsRv.setAdapter(mUserMentionsAdapter);
    }

    /**
     * Shows or hides the floating date header and updates its text. With 50 items, position 49
     * hides the header when the last visible row is also fully visible. Position 0 always hides
     * it.
     */
    protected void checkSection(int position) {
        final int listItemCount = mAdapter.getItemCount() - 1;
        if (position <= 0 || (position == listItemCount && mLayoutManager.findLastVisibleItemPosition() == mLayoutManager.findLastCompletelyVisibleItemPosition())) {
            new Handler().post(() -> mSectionTv.setVisibility(View.GONE));
        } else {
            new Handler().post(() -> mSectionTv.setVisibility(View.VISIBLE));
        }
        // A new date label is posted only when the message at the new position falls on a
        // different date than the one shown, but the adapter is told about every position change.
        if (position != mLastVisibleItem) {
            mLastVisibleItem = position;
            CommMessage item = mAdapter.getItemAt(mLastVisibleItem);
            if (item != null) {
                if (!DateHelper.isSameDate(item.getTimestamp(), mLastSectionTimestamp)) {
                    mLastSectionTimestamp = item.getTimestamp();
                    new Handler().post(() -> mSectionTv.setText(DateHelper.getRelativeDateString(mLastSectionTimestamp)));
                }
                mAdapter.onSectionHeaderChanged(mLastVisibleItem, mLayoutManager.findFirstVisibleItemPosition());
            }
        }

    }

    /**
     * typing=true refreshes the timestamp and, on the first keystroke, schedules the task
     * immediately and then every 2500 ms. Each run sends typing while the last keystroke is under
     * 2500 ms old, otherwise it stops. typing=false cancels and nulls the task so the next
     * keystroke builds a new one.
     */
    protected void onTypingChanged(boolean typing) {
        // refresh last typing timestamp:
        if (typing) {
            mTypingTimestamp = System.currentTimeMillis();
            if (!mTyping) {
                mTyping = true;
                if (mTypingTimerTask == null) {
                    mTypingTimerTask = new TimerTask() {
                        @Override
                        public void run() {
                            if (mTyping) {
                                if (System.currentTimeMillis() - mTypingTimestamp < TYPING_CHECKER_TIMER_INTERVAL) {
                                    sendTyping();
                                } else {
                                    onTypingChanged(false);
                                }
                            } else {
                                onTypingChanged(false);
                            }
                        }
                    };
                }

                // No timer exists between onPause and onResume, so keystrokes in that window set
                // mTyping without scheduling anything.
                if (mTypingTimer != null) {
                    mTypingTimer.schedule(mTypingTimerTask, 0, TYPING_CHECKER_TIMER_INTERVAL);
                }
            }
        } else {
            if (mTyping) {
                mTyping = false;
                if (mTypingTimerTask != null) {
                    mTypingTimerTask.cancel();
                    mTypingTimerTask = null;
                }

            }
        }
    }

    /**
     * Follows the same steps as onTypingChanged and shares mTyping, mTypingTimestamp,
     * mTypingTimerTask and mTypingTimer with it. The task it schedules stops through
     * onTypingChanged(false).
     */
    protected void check(boolean typing) {
        // refresh last typing timestamp:
        if (typing) {
            mTypingTimestamp = System.currentTimeMillis();

            if (!mTyping) {
                mTyping = true;

                if (mTypingTimerTask == null) {
                    mTypingTimerTask = new TimerTask() {
                        @Override
                        public void run() {
                            if (mTyping) {
                                if (System.currentTimeMillis() - mTypingTimestamp < TYPING_CHECKER_TIMER_INTERVAL) {
                                    sendTyping();
                                } else {
                                    onTypingChanged(false);
                                }
                            } else {
                                onTypingChanged(false);
                            }
                        }
                    };
                }

                if (mTypingTimer != null) {
                    mTypingTimer.schedule(mTypingTimerTask, 0, TYPING_CHECKER_TIMER_INTERVAL);
                }
            }
        } else {
            if (mTyping) {
                mTyping = false;

                if (mTypingTimerTask != null) {
                    mTypingTimerTask.cancel();
                    mTypingTimerTask = null;
                }

            }
        }
    }

    /**
     * Opens the action sheet first, then gives long-press haptic feedback, ignoring the global
     * haptic setting.
     */
    @Override
    public void onLongClickedOnMessage(final String messageId, String userId) {
        showBottomDialog(messageId, userId);

        getWindow().getDecorView().getRootView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);

    }

    /**
     * Decides which actions the sheet offers from the message's status, type, author and done-mark
     * setting, then hides every action that is not allowed. For another user's sent image with
     * done marks on and no own mark, it offers forward, reply, reload, mark done, profile, report
     * and spam.
     */
    private void showBottomDialog(String messageId, String userId) {

        final CommMessage msg = DbChatsManager.getMessage(messageId);
        if (msg != null) {
            boolean delete = false;
            boolean copy = false;
            boolean forward = false;
            boolean retry = false;
            boolean reload = false;
            boolean markAsDone = false;
            boolean unmarkAsDone = false;
            boolean profile = false;
            boolean report = false;
            boolean spam = false;
            boolean reply = false;

            // A pending message offers only retry and copy. Copy also appears for pending media,
            // where copyToClipboard skips null text.
            if (msg.getStatus() == MessageStatus.PENDING) {
                forward = false;
                retry = true;
                delete = false;
                copy = true;
            } else {
                forward = true;
                reply = true;
                // Text can be copied. Any other type gets reload, which casts the message to
                // MediaMessage.
                if (msg.getType() == MessageType.TEXT) {
                    copy = true;
                } else {
                    reload = true;
                }

                if (MyUserManager.getInstance().areDoneMarksEnabled()) {
                    if (isSelfMarked(msg.getDoneMarks())) {
                        unmarkAsDone = true;
                    } else {
                        markAsDone = true;
                    }
                }

                // The user's own messages can be deleted in every group type. Messages from others
                // add profile, report and spam.
                if (MyUserManager.getInstance().isMyUserId(userId)) {
                    if (mTopic != null) {
                        // own messages can be deleted in every group type
                        switch (GroupsHelper.getGroupType(mTopic)) {
                            default:
                                delete = true;
                                break;
                        }
                    }
                } else {
                    delete = false;
                    profile = true;
                    report = true;
                    spam = true;
                    reply = true;
                }
            }

            BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(this);

            mBottomSheetDialog.setContentView(R.layout.message_bottom_sheet_dialog);

            View forwardView = mBottomSheetDialog.findViewById(R.id.forward);
            if (forward) {
                forwardView.setOnClickListener(view -> {
                    forwardMessage(messageId);
                    mBottomSheetDialog.dismiss();
                });
            } else {
                forwardView.setVisibility(View.GONE);
            }

            // Save, favorite and reactions are always hidden in this sheet.
            View saveView = mBottomSheetDialog.findViewById(R.id.save);
            saveView.setVisibility(View.GONE);

            View replyView = mBottomSheetDialog.findViewById(R.id.reply);
            if (reply) {
                replyView.setOnClickListener(view -> {
                    setQuotedMessage(msg);
                    mBottomSheetDialog.dismiss();
                });
            } else {
                replyView.setVisibility(View.GONE);
            }

            View favorizedView = mBottomSheetDialog.findViewById(R.id.favorize);
            View favorizedCancelView = mBottomSheetDialog.findViewById(R.id.unfavorize);
            favorizedView.setVisibility(View.GONE);
            favorizedCancelView.setVisibility(View.GONE);


            View deleteView = mBottomSheetDialog.findViewById(R.id.delete);
            if (delete) {
                deleteView.setOnClickListener(view -> {
                    showDeleteMessageDialog(messageId);
                    mBottomSheetDialog.dismiss();
                });
            } else {
                deleteView.setVisibility(View.GONE);
            }

            View copyView = mBottomSheetDialog.findViewById(R.id.copy);
            if (copy) {
                copyView.setOnClickListener(view -> {
                    copyToClipboard(messageId);
                    mBottomSheetDialog.dismiss();
                });
            } else {
                copyView.setVisibility(View.GONE);
            }

            View retryView = mBottomSheetDialog.findViewById(R.id.retry);
            if (retry) {
                retryView.setOnClickListener(view -> {
                    resendMessage(msg);
                    mBottomSheetDialog.dismiss();
                });
            } else {
                retryView.setVisibility(View.GONE);
            }

            View reloadView = mBottomSheetDialog.findViewById(R.id.reload);
            if (reload) {
                reloadView.setOnClickListener(view -> {
                    reloadMedia(((MediaMessage) msg));
                    mBottomSheetDialog.dismiss();
                });
            } else {
                reloadView.setVisibility(View.GONE);
            }

            View markDoneView = mBottomSheetDialog.findViewById(R.id.mark_as_done);
            if (markAsDone) {
                markDoneView.setOnClickListener(view -> {
                    // true marks the message as done and false, below, removes the mark.
                    ChatMessageManager.updateCommMessage(null, messageId, null, true);
                    mBottomSheetDialog.dismiss();
                });
            } else {
                markDoneView.setVisibility(View.GONE);
            }

            View unmarkDoneView = mBottomSheetDialog.findViewById(R.id.unmark_as_done);
            if (unmarkAsDone) {
                unmarkDoneView.setOnClickListener(view -> {
                    ChatMessageManager.updateCommMessage(null, messageId, null, false);
                    mBottomSheetDialog.dismiss();
                });
            } else {
                unmarkDoneView.setVisibility(View.GONE);
            }

            View profileView = mBottomSheetDialog.findViewById(R.id.user_profile);
            if (profile) {
                profileView.setOnClickListener(view -> {
                    showUserProfile(userId);
                    mBottomSheetDialog.dismiss();
                });
            } else {
                profileView.setVisibility(View.GONE);
            }

            View reportView = mBottomSheetDialog.findViewById(R.id.report_user);
            if (report) {
                reportView.setOnClickListener(view -> {
                    reportUser(userId, UserCrime.INAPPROPRIATE);
                    mBottomSheetDialog.dismiss();
                });
            } else {
                reportView.setVisibility(View.GONE);
            }

            View spamView = mBottomSheetDialog.findViewById(R.id.report_spam);
            if (spam) {
                spamView.setOnClickListener(view -> {
                    reportUser(userId, UserCrime.SPAM);
                    mBottomSheetDialog.dismiss();
                });
            } else {
                spamView.setVisibility(View.GONE);
            }

            setBottomSheetReactions(mBottomSheetDialog, msg);

            mBottomSheetDialog.show();
        }
    }

    /**
     * Exports the media publicly and closes the sheet.
     */
    private void saveMediaPublicAndDismiss(final CommMessage msg, final BottomSheetDialog mBottomSheetDialog, final View view) {
        saveMediaPublic((MediaMessage)msg);
        mBottomSheetDialog.dismiss();
    }

    /**
     * These helpers change the emphasis or favorite flag through ChatMessageManager and then close
     * the sheet.
     */
    private static void emphasizeAndDismiss(final String messageId, final BottomSheetDialog mBottomSheetDialog, final View view) {
        ChatMessageManager.updateCommMessageEmphasize(null, messageId, true);
        mBottomSheetDialog.dismiss();
    }

    private static void favorizeAndDismiss(final String messageId, final BottomSheetDialog mBottomSheetDialog, final View view) {
        ChatMessageManager.updateCommMessageFavorize(null, messageId, true);
        mBottomSheetDialog.dismiss();
    }

    private static void unemphasizeAndDismiss(final String messageId, final BottomSheetDialog mBottomSheetDialog, final View view) {
        ChatMessageManager.updateCommMessageEmphasize(null, messageId, false);
        mBottomSheetDialog.dismiss();
    }

    private static void unfavorizeAndDismiss(final String messageId, final BottomSheetDialog mBottomSheetDialog, final View view) {
        ChatMessageManager.updateCommMessageFavorize(null, messageId, false);
        mBottomSheetDialog.dismiss();
    }

    private void setBottomSheetReactions(BottomSheetDialog mBottomSheetDialog, CommMessage msg) {

        View reactionsRl = mBottomSheetDialog.findViewById(R.id.reactions);
        reactionsRl.setVisibility(View.GONE);

    }

    protected class OnCardClickedListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

        }
    }

    /**
     * Shows who reacted to the message whose id is stored as the view's tag. Only USER, ONE_ON_ONE
     * and PEER groups show a dialog; other group types do nothing.
     */
    protected class OnReactionsClickListener implements View.OnClickListener {


        @Override
        public void onClick(View v) {

            String messageId = (String )v.getTag();

            switch (mGroupType) {
                case USER:
                case ONE_ON_ONE:
                    Group group = DbManager.getInstance().getGroup(mTopic);
                    showReactionsDialog(messageId, group.getMembers());
                    break;
                // When no group is stored under the peer topic, the group under the old peer group
                // id is loaded and given this topic and the peer owner.
                case PEER:
                    group = DbManager.getInstance().getGroup(mTopic);

                    if (group == null) {
                        String oldGroupId = DbManager.getInstance().getPeerGroupId(mTopic);
                        if (oldGroupId != null) {
                            group = DbManager.getInstance().getGroup(oldGroupId);
                            if (group != null) {
                                group.setTopic(mTopic);
                                group.setOwnerId(DbManager.getInstance().getPeerGroupOwner(mTopic));
                            }
                        }
                    }
                    if (group == null) {
                        break;
                    }
                    // Adds the owner to the listed members when the owner is known locally but not
                    // yet among them.
                    if (group.getOwnerId() != null) {
                        User owner = DbManager.getInstance().getUser(group.getOwnerId());
                        if (group != null && owner != null && !group.getMembers().contains(owner)) {
                            group.addMember(owner);
                        }
                    }
                    showReactionsDialog(messageId, group.getMembers());
                    break;
            }

        }
    }

    /**
     * Scrolls to the quoted message whose id is the view's tag. When the message is not loaded
     * yet, older messages are loaded from the database and the search is repeated once.
     */
    protected class OnQuoteClickListener implements View.OnClickListener {


        @Override
        public void onClick(View v) {
            int i;
            int position = -1;

            String serverMessageId = (String )v.getTag();

            final CommMessage msg = DbChatsManager.getMessage(serverMessageId);
            if (msg != null) {
                for (i=0; i<mAdapter.getMessages().size(); i++) {
                    if (msg.equals(mAdapter.getMessages().get(i))) {
                        position = i;
                        break;
                    }
                }
                // Loads messages older than the adapter's oldest timestamp and searches again. If
                // the quote is still missing, the list stays where it is.
                if (position < 0) {
                    List<CommMessage> newMessages = DbChatsManager.getMessages(mTopic, mAdapter.getOldestTimestamp(), -1);
                    mAdapter.addOlderMessages(newMessages);
                    i = 0;
                    while (i<mAdapter.getMessages().size()) {
                        if (msg.equals(mAdapter.getMessages().get(i))) {
                            position = i;
                            break;
                        }
                        i++;
                    }

                }

            }
            if (position >= 0) {
                mLayoutManager.smoothScrollToPosition(mRecyclerView, null, position);
            }
        }
    }

    /**
     * Retries a pending message that is old enough and forwards any other. Stored timestamps are
     * divided by 1000 before comparing: 1,000,000,000 becomes 1,000,000 ms, so a retry happens
     * only after 1,005,000 ms.
     */
    protected class OnForwardClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            String messageId = (String) v.getTag(R.string.tag_msg_id);

            final CommMessage msg = DbChatsManager.getMessage(messageId);
            if (msg != null) {
                if (msg.getStatus() == MessageStatus.PENDING && msg.getTimestamp()/1000 +5000 < System.currentTimeMillis()) {
                    resendMessage(msg);
                } else {
                    Intent forwardIntent = new Intent(BaseMessagingActivity.this, ForwardMessageActivity.class);
                    forwardIntent.putExtra("id", messageId);
                    startActivity(forwardIntent);
                }
            }
        }
    }

    /**
     * Opens media for the message id stored under tag_msg_id.
     */
    public class MediaClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            String messageId = (String) view.getTag(R.string.tag_msg_id);

            showMedia(messageId);
        }
    }

    /**
     * Lists the reactions on a message for the given users. The tabs filter by type: tab 0 shows
     * all, 1 LOVE, 2 THUMB and 3 CHECK.
     */
    protected void showReactionsDialog(String serverMessageId, List<User> users) {
        final CommMessage msg = DbChatsManager.getMessage(serverMessageId);

        if (msg != null) {
            BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(this);

            mBottomSheetDialog.setContentView(R.layout.message_reactions_dialog);

            RecyclerView usersRv = (RecyclerView) mBottomSheetDialog.findViewById(R.id.users_rv);
            UserReactionsAdapter userReactionsAdapter = new UserReactionsAdapter(null, users, msg.getReactions(), null);
            usersRv.setLayoutManager(new WrapContentLinearLayoutManager(MyApplication.Companion.getContext()));
            usersRv.setItemAnimator(null);
            usersRv.setAdapter(userReactionsAdapter);

            TabLayout tabLayout = (TabLayout)mBottomSheetDialog.findViewById(R.id.tab_layout);
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {

                    switch (tab.getPosition()) {
                        case 0:
                            userReactionsAdapter.updateType(null);
                            break;
                        case 1:
                            userReactionsAdapter.updateType(ReactionType.LOVE);
                            break;
                        case 2:
                            userReactionsAdapter.updateType(ReactionType.THUMB);
                            break;
                        case 3:
                            userReactionsAdapter.updateType(ReactionType.CHECK);
                            break;
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });

            mBottomSheetDialog.show();
        }
    }


    /**
     * Deletes the message only after the user confirms. Cancel or tapping outside the dialog
     * closes it without deleting.
     */
    private void showDeleteMessageDialog(String messageId) {
        new MaterialDialog.Builder(this)
            .content(R.string.delete_message)
            .positiveText(android.R.string.ok)
            .negativeText(android.R.string.cancel)
            .cancelable(true)
            .onPositive((dialog, action) -> {
                ChatMessageManager.deleteMessage(messageId);
            })
            .show();
    }

    /**
     * Called from the Timer's background thread about every 2500 ms while the user keeps typing.
     */
    protected abstract void sendTyping();

    /**
     * When playback ends and the adapter reports nextId as an audio message, it plays the row one
     * position before nextId, toward position 0. If nextId sits at the first fully visible
     * position, the list scrolls to that row first.
     */
    @Override
    public void onCompletion(final String nextId) {
        if (this.mAdapter.isNextAudio(nextId)) {
            if (mRecyclerView != null) {
                int newPos = mAdapter.getItemPosition(nextId);
                if (newPos == mLayoutManager.findFirstCompletelyVisibleItemPosition()) {
                    mRecyclerView.smoothScrollToPosition(mAdapter.getItemPosition(nextId) - 1);
                }
                playAudioAt(newPos - 1);
            }
        }
    }

    /**
     * No-op in this class.
     */
    public void setAudioTarget(String audioTarget) {
        //No implementation needed in base Activity
    }

    /**
     * Autoplays only a downloaded audio FILE message. The type check comes first, so the
     * MediaMessage casts run only for FILE messages. A tap is simulated on the row's play button
     * after a 1 ms delay; if that row is not laid out by then, nothing plays.
     */
    public void playAudioAt(final int position) {

        if (((CommMessage) mAdapter.getMessages().get(position)).getType() == MessageType.FILE
                && MediaUtils.isAudioFile(((MediaMessage) mAdapter.getMessages().get(position)).getMediaSrc())
                && ((MediaMessage) mAdapter.getMessages().get(position)).getDownloadStatus() == MediaDownloadStatus.DOWNLOADED)
                {

           new Handler().postDelayed(new Runnable() {
               @Override
               public void run() {
                   if (mRecyclerView.findViewHolderForAdapterPosition(position) != null) {
                       ((BaseMessengerAdapter.AudioViewHolder) mRecyclerView.findViewHolderForAdapterPosition(position)).mAudioView.getPlayButton().performClick();
                   }
               }
           }, 1);
        }
    }

    /**
     * Values stored in mRightDrawerState for the right-hand members drawer.
     */
    enum DrawerState {
        INIT,
        INVISIBLE,
        VISIBLE
    }

}
