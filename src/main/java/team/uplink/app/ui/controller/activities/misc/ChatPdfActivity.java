/*
 * Shows the PDF attached to one chat message inside the app, downloading it first when needed.
 * onCreate takes the message id, media source and topic from the launch intent or saved state and
 * checks the message's download status and the file at its storage path. If the file is not ready
 * it asks MediaManager to download it; while the activity is resumed, a status receiver passes
 * broadcasts to handleMessageStatusChange, which re-reads the message and renders it once it
 * reports DOWNLOADED. The share action hands the same file to an external PDF viewer.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import java.io.File;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MediaManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.bcreceiver.chat.MessageStatusReceiver;
import team.uplink.app.mqtt.handler.chat.MessageStatusHandler;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.helper.Toaster;

public class ChatPdfActivity extends BaseActivity implements OnPageChangeListener, OnLoadCompleteListener,
        OnPageErrorListener, MessageStatusHandler, View.OnClickListener {

    private ProgressBar mProgressBar;
    MediaMessage mMessage;
    private PDFView mPdfView;
    MenuItem mShareItem;
    private String mTopic;
    private String mId;
    private String mSrc;
    /**
     * Last page reported by the viewer, passed back as defaultPage so that a later showPdf call
     * reopens at the same page; it is not written to the instance state, so a recreated activity
     * starts at page 0.
     */
    private int mPageNumber = 0;
    /**
     * Non-null only between bindMessageStatusReceiver and unbindMessageStatusReceiver; the null
     * checks in both stop a second registration or a double unregister.
     */
    private MessageStatusReceiver mMessageStatusRcv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_chat_pdf);

        // A fresh launch reads the intent extras and a recreation reads the saved bundle; both use
        // the same three keys that onSaveInstanceState writes.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mId = extras.getString("id", null);
                mSrc = extras.getString("media_src", null);
                mTopic = extras.getString("topic", null);
            }
        } else {
            mId = savedInstanceState.getString("id", null);
            mSrc = savedInstanceState.getString("media_src", null);
            mTopic = savedInstanceState.getString("topic", null);
        }

        // Without a message id there is nothing to show, so the activity closes at once.
        if (mId != null) {
            mMessage = (MediaMessage) DbChatsManager.getMessage(mId);
            mPdfView = (PDFView) findViewById(R.id.pdfView);
            mPdfView = (PDFView) findViewById(R.id.pdfView);
            mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
            // Show a spinner until the PDF is loaded
            mProgressBar.setVisibility(View.VISIBLE);
            // Because && binds tighter than ||, this reads (message known and not DOWNLOADED) or
            // (file missing). A missing file always triggers a download; a null message with an
            // existing file goes straight to showPdf.
            if (mMessage != null && mMessage.getDownloadStatus() != MediaDownloadStatus.DOWNLOADED ||
                    !MediaUtils.fileExists(MediaUtils.Storage.getMediaMessageStoragePath(mSrc, mTopic, MessageType.FILE, false))) {
                // The result arrives later as a status broadcast, handled in
                // handleMessageStatusChange.
                MediaManager.getInstance().downloadChatMedia(mSrc, mId, mTopic, false);
            } else {
                showPdf();
            }
            initAppBar();
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bind receiver
        bindMessageStatusReceiver();
    }

    @Override
    protected void onPause() {
        // Unbind receiver
        unbindMessageStatusReceiver();
        super.onPause();
    }

    /**
     * Orientation follows the sensor again before the base class handles the change.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save data to restore it later
        outState.putString("media_src", mSrc);
        outState.putString("topic", mTopic);
        outState.putString("id", mId);
    }

    /**
     * Runs after onCreate and reloads the same keys, so the fields match what onCreate already
     * read from the saved bundle.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mSrc = savedInstanceState.getString("media_src", null);
        mTopic = savedInstanceState.getString("topic", null);
        mId = savedInstanceState.getString("id", null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.pdf, menu);
        mShareItem = menu.findItem(R.id.share);
        // Taps on the share item's action view go to onClick, the same code that R.id.share runs
        // in onOptionsItemSelected.
        mShareItem.getActionView().setOnClickListener(this);
        return true;
    }

    /**
     * setSupportActionBar has to come first; until the toolbar is installed, getSupportActionBar
     * has no bar to return.
     */
    private void initAppBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Remove application name
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void bindMessageStatusReceiver() {
        if (mMessageStatusRcv == null) {
            mMessageStatusRcv = new MessageStatusReceiver();
            mMessageStatusRcv.registerHandler(this);
            // The action name is the company prefix followed by MSG_STATUS, so only that company's
            // status broadcasts arrive here.
            IntentFilter messageIntentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MSG_STATUS");
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mMessageStatusRcv,
                    messageIntentFilter);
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
     * Builds a new viewer configuration on each call: it opens the file at the same path checked
     * in onCreate, starts at mPageNumber, reports page changes to onPageChanged, hides the spinner
     * in loadComplete and sends page failures to onPageError.
     */
    private void showPdf() {
        mPdfView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.grey_light));
        mPdfView.fromFile(new File(MediaUtils.Storage.getMediaMessageStoragePath(mSrc, mTopic, MessageType.FILE, false)))
                .defaultPage(mPageNumber)
                .onPageChange(this)
                .swipeHorizontal(false)
                .enableAnnotationRendering(true)
                .enableAntialiasing(true)
                .onLoad(this)
                .scrollHandle(new DefaultScrollHandle(this))
                .spacing(10)
                .onPageError(this)
                .load();
    }

    /**
     * Home closes the screen and share runs the same code as a tap on the action view; both then
     * return the base class result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle app bar item clicks here.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.share:
                this.onClick(null);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the downloaded file in another app through a content URI from the FileProvider with
     * authority packageName + ".provider". The read grant lets the receiving app open that URI.
     * The view argument is never used, so the null passed from onOptionsItemSelected is accepted.
     */
    @Override
    public void onClick(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri data = FileProvider.getUriForFile(MyApplication.Companion.getContext(), MyApplication.Companion.getContext().getApplicationContext()
                        .getPackageName() + ".provider",
                new File(MediaUtils.Storage.getMediaMessageStoragePath(mSrc, mTopic, MessageType.FILE, false)));
        intent.setDataAndType(data, "application/pdf");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toaster.showToastShort(findViewById(android.R.id.content), R.string.no_pdf_app);
        }
    }

    /**
     * Reacts only to the message this screen shows. The message is read again from the database to
     * get its new download status. DOWNLOADED renders the PDF, TRANSMISSION_FAILED shows an error,
     * and any other status is ignored. While mMessage is null nothing happens.
     */
    @Override
    public void handleMessageStatusChange(String topic, String senderId, String messageId, boolean displayMedia) {
        if (mMessage != null) {
            final String id = messageId;
            if (mMessage.getId().equals(id)) {
                mMessage = (MediaMessage) DbChatsManager.getMessage(id);
                if (mMessage.getDownloadStatus() == MediaDownloadStatus.DOWNLOADED) {
                    // showPdf changes views, so it is posted to the UI thread.
                    runOnUiThread(() -> showPdf());
                } else if (mMessage.getDownloadStatus() == MediaDownloadStatus.TRANSMISSION_FAILED) {
                    ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), StatusCode.UNKNOWN_ERROR, MessageType.FILE);
                }
            }
        }
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        mPageNumber = page;
    }

    @Override
    public void loadComplete(int nbPages) {
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPageError(int page, Throwable t) {
        // A page that cannot be drawn produces a generic error typed as NEWS_PDF; the rest of the
        // document stays open.
        ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), StatusCode.UNKNOWN_ERROR, MessageType.NEWS_PDF);

    }
}
