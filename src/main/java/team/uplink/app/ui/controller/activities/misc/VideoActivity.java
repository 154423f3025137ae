/*
 * Plays one video full screen in ExoPlayer. The source can be a local file path, a stored media
 * file, or an HTTP URL built from the source id, topic and message type. onCreate reads these
 * inputs from the launching intent or saved state and resolves mUri, plus mHeaders when streaming,
 * and initializePlayer builds playback from those two fields. Lifecycle callbacks create and
 * release the player, keeping the window and position across each release. While the activity is
 * resumed it listens for file-stored broadcasts, so a file downloaded after opening can still be
 * played.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.DataHelper;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MediaManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.bcreceiver.FileStoredErrorReceiver;
import team.uplink.app.mqtt.bcreceiver.FileStoredReceiver;
import team.uplink.app.mqtt.handler.FileStoredErrorHandler;
import team.uplink.app.mqtt.handler.FileStoredHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.controller.helper.Toaster;

public class VideoActivity extends AppCompatActivity implements FileStoredHandler, FileStoredErrorHandler, Player.Listener, View.OnClickListener {
    private PlayerView myVideoView;
    private ProgressDialog progressDialog;
    private int position = 0;
    private MediaController mediaControls;

    /**
     * Inputs from the intent or saved state: source id, topic, message type, whether type-based
     * storage may be used, and whether mSrc is a plain file path.
     */
    private String mSrc;
    private String mTopic;
    private MessageType mType;
    private boolean mIsNormal;
    private boolean mIsLocal;
    /**
     * Null before the first initializePlayer and after each releasePlayer; initializePlayer builds
     * a new player only while this is null.
     */
    private SimpleExoPlayer mPlayer;
    private boolean startAutoPlay;
    private Uri mUri;
    /**
     * Starts at 0, not C.INDEX_UNSET, so on first launch initializePlayer seeks to window 0 at 0
     * ms and keeps that position when setting the media.
     */
    private int startWindow;
    private long startPosition;
    private FileStoredReceiver mFileStoredReceiver;
    private FileStoredErrorReceiver mFileStoredErrorReceiver;
    private View overlay;
    /**
     * Non-null only when the video is streamed; its presence makes initializePlayer use an HTTP
     * data source that sends these headers.
     */
    private Map<String, String> mHeaders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_video);

        // A fresh launch reads intent extras. A recreation reads the same keys from the bundle,
        // plus the saved window and position. Missing keys fall back to type 0, boolean_flag true
        // and is_local false.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mSrc = extras.getString("media_src", null);
                mTopic = extras.getString("topic", null);
                mType = MessageType.fromInteger(extras.getInt("type", 0));
                mIsNormal = extras.getBoolean("boolean_flag", true);
                mIsLocal = extras.getBoolean("is_local", false);
            }
        } else {
            position = savedInstanceState.getInt("Position");
            mSrc = savedInstanceState.getString("media_src", null);
            mTopic = savedInstanceState.getString("topic", null);
            mType = MessageType.fromInteger(savedInstanceState.getInt("type", 0));
            mIsNormal = savedInstanceState.getBoolean("boolean_flag", true);
            mIsLocal = savedInstanceState.getBoolean("is_local", false);
            startWindow = savedInstanceState.getInt("start_window", 0);
            startPosition = savedInstanceState.getLong("start_position", 0);
        }
        // The external "open with" control is hidden for plain local paths and shown for every
        // other source.
        findViewById(R.id.open_with).setVisibility(mIsLocal ? View.GONE : View.VISIBLE);

        // A source is required, and so is a DATA type, a topic or a local path; otherwise the
        // activity closes at once.
        if (mSrc != null && (mType == MessageType.DATA || mTopic != null || mIsLocal)) {
            myVideoView = findViewById(R.id.video_view);

            // The cancelable dialog stays up until the player reports playing or an error.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.loading) + "...");
            progressDialog.setCancelable(true);
            progressDialog.show();
            try {
                // The first match wins: an explicit local path, then per-message storage for
                // IMAGE/VIDEO/FILE, then DATA storage, then type-based storage, which is used only
                // when mIsNormal is set.
                if (mIsLocal) {
                    mUri = Uri.fromFile(new File(mSrc));
                }
                else if ((mType == MessageType.IMAGE || mType == MessageType.VIDEO || mType == MessageType.FILE)
                        && MediaUtils.fileExists(MediaUtils.Storage.getMediaMessageStoragePath(mSrc, mTopic, mType, false))) {
                    mUri = DataHelper.getUriWithScheme(MediaUtils.Storage.getMediaMessageStoragePath(mSrc, mTopic, mType, false));
                }
                else if (mType == MessageType.DATA && MediaUtils.fileExists(MediaUtils.Storage.getStoragePath(mSrc, mTopic))) {
                    mUri = DataHelper.getUriWithScheme(MediaUtils.Storage.getStoragePath(mSrc, mTopic));
                }
                else if (MediaUtils.fileExists(MediaUtils.Storage.getStoragePath(mType, mSrc)) && mIsNormal) {
                    mUri = DataHelper.getUriWithScheme(MediaUtils.Storage.getStoragePath(mType, mSrc));
                }
                else {
                    // Not stored locally: stream with basic auth or request a download
                    Map<String, String> headers = new HashMap<>(1);
                    // Every streamed case gets this Basic header. ATTACHMENT requests a download
                    // instead and leaves mUri null, so initializePlayer does nothing until
                    // handleFileStoredMessage finds the stored file.
                    headers.put("Authorization", "Basic " + MediaUtils.getBase64AuthString());

                    switch (mType) {
                        case NEWS_TEXT:
                        case OPINION:
                            mHeaders = headers;
                            mUri = Uri.parse(MediaUtils.getNewsMediaGetUrl(mSrc, mTopic));
                            break;
                        case DATA:
                            mHeaders = headers;
                            mUri = Uri.parse(MediaUtils.getDataGetUrl(mSrc, mTopic));
                            break;
                        case ATTACHMENT:
                            MediaManager.getInstance().downloadMedia(mSrc, MessageType.VIDEO, mTopic, true);
                            break;
                        default:
                            mHeaders = headers;
                            mUri = Uri.parse(MediaUtils.getChatMessageGetUrl(mSrc, mTopic));
                            break;
                    }
                }
            }
            catch (Exception e) {
                Log.e("VideoActivity", "Failed to load video", e);
                finish();
            }
        }
        else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed here so its window does not outlive the activity when the
        // activity closes while still loading.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }


    @Override
    public void onStart() {
        super.onStart();
        // Above API 23 the player lives from onStart to onStop, so it keeps running while the
        // activity is visible but unfocused. On 23 and below it follows onResume and onPause
        // instead.
        if (Util.SDK_INT > 23) {
            initializePlayer();
            if (myVideoView != null) {
                myVideoView.onResume();
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Receivers are registered only while the activity is resumed, so a file-stored broadcast
        // sent while it is paused is not seen here.
        bindFileStoredReceiver();
        bindFileStoredErrorReceiver();

        // The null check also retries above API 23 when onStart could not create a player because
        // mUri was not resolved yet.
        if ((Util.SDK_INT <= 23 || mPlayer == null)) {
            initializePlayer();
            if (myVideoView != null) {
                myVideoView.onResume();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        unbindFileStoredReceiver();
        unbindFileStoredErrorReceiver();

        if (Util.SDK_INT <= 23) {
            if (myVideoView != null) {
                myVideoView.onPause();
            }
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > 23) {
            if (myVideoView != null) {
                myVideoView.onPause();
            }
            releasePlayer();
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(FileProvider.getUriForFile(MyApplication.Companion.getContext(),
                MyApplication.Companion.getContext().getApplicationContext().getPackageName() + ".provider",
                new File(MediaUtils.Storage.getLocalPath(mType, mSrc, mTopic))), "video/*");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toaster.showToastShort(findViewById(android.R.id.content), R.string.no_app_for_document);
        }
    }


    /**
     * Does nothing until mUri is set. The player is built once, gets this activity as listener so
     * it can dismiss the dialog, and is then reused. Later calls only replace the media and
     * prepare again.
     */
    private void initializePlayer() {
        if (mUri == null) {
            return;
        }

        if (mPlayer == null) {
            mPlayer = new SimpleExoPlayer.Builder(getApplicationContext()).build();
            mPlayer.addListener(this);

            myVideoView.setPlayer(mPlayer);

            mPlayer.setPlayWhenReady(true);
        }
        // The seek is applied before setting the media, and resetPosition is false in that case so
        // the seek survives. For example, a player released at window 0, 42000 ms resumes at
        // 0/42000; with C.INDEX_UNSET the media starts at its default position.
        boolean haveStartPosition = startWindow != C.INDEX_UNSET;
        if (haveStartPosition) {
            mPlayer.seekTo(startWindow, startPosition);
        }
        // Streams are read through an HTTP data source that sends mHeaders (the Authorization
        // header) on each request. Otherwise a plain media item is used for file URIs.
        if (mHeaders != null) {
            mPlayer.setMediaSource(new ProgressiveMediaSource.Factory(new DefaultHttpDataSource.Factory().setDefaultRequestProperties(mHeaders))
                    .createMediaSource(MediaItem.fromUri(mUri)), !haveStartPosition);
        } else {
            mPlayer.setMediaItem(MediaItem.fromUri(mUri), !haveStartPosition);
        }
        mPlayer.prepare();
    }

    /**
     * Builds a progressive source over a default data source factory with user agent
     * "Exoplayer-local", which handles file and content URIs as well as HTTP.
     */
    private MediaSource buildMediaSource(Uri uri) {
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(), "Exoplayer-local");
        return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
    }


    /**
     * The position is captured before release and the field is cleared, so the next
     * initializePlayer resumes from the captured point with a new player.
     */
    private void releasePlayer() {
        if (mPlayer != null) {
            updateStartPosition();
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Copies play-when-ready, the window index and the content position from the live player,
     * clamping the position to at least 0. It has no effect once the player is released.
     */
    private void updateStartPosition() {
        if (mPlayer != null) {
            startAutoPlay = mPlayer.getPlayWhenReady();
            startWindow = mPlayer.getCurrentWindowIndex();
            startPosition = Math.max(0, mPlayer.getContentPosition());
        }
    }

    /**
     * Resets to the unset markers, which makes haveStartPosition false in initializePlayer, so the
     * media then starts from its default position.
     */
    private void clearStartPosition() {
        startAutoPlay = true;
        startWindow = C.INDEX_UNSET;
        startPosition = C.TIME_UNSET;
    }

    /**
     * Dismissing only the dialog leaves the activity open, with the player showing its own error
     * state.
     */
    @Override
    public void onPlayerError(PlaybackException error) {
        progressDialog.dismiss();
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        if (isPlaying) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Saves the raw inputs and the current position, not mUri or mHeaders. onCreate re-resolves
     * those from these keys on recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        updateStartPosition();
        savedInstanceState.putInt("start_window", startWindow);
        savedInstanceState.putLong("start_position", startPosition);
        savedInstanceState.putString("media_src", mSrc);
        savedInstanceState.putString("topic", mTopic);
        savedInstanceState.putInt("type", mType.getValue());
        savedInstanceState.putBoolean("boolean_flag", mIsNormal);
        savedInstanceState.putBoolean("is_local", mIsLocal);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Runs after onStart and restores only the inputs. mUri is already resolved by onCreate and is
     * not recomputed here.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        position = savedInstanceState.getInt("Position");
        mSrc = savedInstanceState.getString("media_src", null);
        mTopic = savedInstanceState.getString("topic", null);
        mType = MessageType.fromInteger(savedInstanceState.getInt("type", 0));
        mIsNormal = savedInstanceState.getBoolean("boolean_flag", true);
        mIsLocal = savedInstanceState.getBoolean("is_local", false);
    }

    @Override
    public void handleFileStoredMessage(String src, final String topic) {
        runOnUiThread(() -> {
            try {
                if ((mType == MessageType.IMAGE || mType == MessageType.VIDEO || mType == MessageType.FILE)
                        && MediaUtils.fileExists(MediaUtils.Storage.getMediaMessageStoragePath(mSrc, mTopic, mType, false))) {
                    mUri = DataHelper.getUriWithScheme(MediaUtils.Storage.getMediaMessageStoragePath(mSrc, mTopic, mType, false));
                }
                else if (mType == MessageType.DATA && MediaUtils.fileExists(MediaUtils.Storage.getStoragePath(mSrc, mTopic))) {
                    mUri = DataHelper.getUriWithScheme(MediaUtils.Storage.getStoragePath(mSrc, mTopic));
                }
                else if (MediaUtils.fileExists(MediaUtils.Storage.getStoragePath(mType, mSrc)) && mIsNormal) {
                    mUri = DataHelper.getUriWithScheme(MediaUtils.Storage.getStoragePath(mType, mSrc));
                }
                if (mUri != null) {
                    initializePlayer();
                }
            }
            catch (Exception e) {
                finish();
            }
        });
    }

    @Override
    public void handleFileStoredErrorMessage(String src, String topic) {
        // A failed download is shown as a generic attachment error over the content view, and the
        // activity stays open.
        runOnUiThread(() -> ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), StatusCode.UNKNOWN_ERROR, MessageType.ATTACHMENT));
    }

    /**
     * A new receiver is created on each resume and routes broadcasts to this activity. The action
     * name is prefixed per company, and the high priority orders it ahead of other receivers on
     * the ordered local broadcast manager.
     */
    private void bindFileStoredReceiver() {
        mFileStoredReceiver = new FileStoredReceiver();
        mFileStoredReceiver.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "FILE_STORED_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mFileStoredReceiver, filter);
    }

    /**
     * The null check makes repeated pauses harmless, and clearing the field pairs each unbind with
     * exactly one earlier bind.
     */
    private void unbindFileStoredReceiver() {
        if (mFileStoredReceiver != null) {
            mFileStoredReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mFileStoredReceiver);
            mFileStoredReceiver = null;
        }
    }

    /**
     * Mirrors bindFileStoredReceiver for the error action, so download failures reach
     * handleFileStoredErrorMessage only while the activity is resumed.
     */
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
}
