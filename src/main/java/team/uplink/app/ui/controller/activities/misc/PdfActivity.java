/*
 * Shows one locally stored PDF, chosen by the id and tag from the intent extras, in a full-screen
 * PDFView, and can hand the file to another app. If the file is already in storage it is rendered
 * at once. Otherwise MediaManager is asked to download it, and the file-stored or
 * file-stored-error broadcast for the same id leads to rendering or to hiding the spinner and
 * showing an error. Id and tag survive recreation through the saved-instance bundle, and
 * mPageNumber holds the last reported page as the start page for the next load.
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
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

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
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.bcreceiver.FileStoredErrorReceiver;
import team.uplink.app.mqtt.bcreceiver.FileStoredReceiver;
import team.uplink.app.mqtt.bcreceiver.chat.MessageStatusReceiver;
import team.uplink.app.mqtt.handler.FileStoredErrorHandler;
import team.uplink.app.mqtt.handler.FileStoredHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.controller.activities.BaseActivity;

public class PdfActivity extends BaseActivity implements OnPageChangeListener, OnLoadCompleteListener, OnPageErrorListener, View.OnClickListener,
        FileStoredHandler, FileStoredErrorHandler {

    private PDFView mPdfView;
    private ProgressBar mProgressBar;
    /**
     * Required: when no id arrives, onCreate finishes the activity.
     */
    private String mId;
    /**
     * May be null; always passed together with mId to the storage path and the download.
     */
    private String mTagId;
    /**
     * Updated by onPageChanged and used as defaultPage each time showPdf loads, so a reload keeps
     * the current page.
     */
    private int mPageNumber = 0;
    MenuItem mShareItem;

    private MessageStatusReceiver mMessageStatusRcv;
    private FileStoredReceiver mFileStoredReceiver;
    private FileStoredErrorReceiver mFileStoredErrorReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_chat_pdf);

        // A fresh start reads the intent extras; a recreation reads the values that
        // onSaveInstanceState wrote under the same keys.
        if (savedInstanceState == null) {

            final Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mId = extras.getString("id", null);
                mTagId = extras.getString("tag", null);
            }
        } else {
            mId = savedInstanceState.getString("id", null);
            mTagId = savedInstanceState.getString("tag", null);
        }

        if (mId != null) {
            mPdfView = (PDFView) findViewById(R.id.pdfView);

            mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
            mProgressBar.setVisibility(View.VISIBLE);

            // The storage path is derived from id and tag, so both must match what the download
            // stores.
            if (MediaUtils.fileExists(MediaUtils.Storage.getStoragePath(mId, mTagId))) {
                showPdf();
            } else {
                // bound before the download starts, which may end before onResume
                bindFileStoredReceivers();
                MediaManager.getInstance().downloadData(mId, mTagId);
            }
            initAppBar();
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        // On the first resume after a download started in onCreate, the guard in
        // bindFileStoredReceivers turns this into a no-op.
        bindFileStoredReceivers();
    }

    @Override
    protected void onPause() {

        unbindFileStoredReceivers();
        super.onPause();
    }

    /** The download that onCreate starts (GetDataTask) reports the stored file or its failure. */
    private void bindFileStoredReceivers() {
        // Both receivers are created and cleared together, so checking one shows whether both are
        // registered and prevents a double registration.
        if (mFileStoredReceiver != null) {
            return;
        }
        mFileStoredReceiver = new FileStoredReceiver();
        mFileStoredReceiver.registerHandler(this);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mFileStoredReceiver,
                new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "FILE_STORED_INTENT"));
        mFileStoredErrorReceiver = new FileStoredErrorReceiver();
        mFileStoredErrorReceiver.registerHandler(this);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mFileStoredErrorReceiver,
                new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "FILE_STORED_ERROR_INTENT"));
    }

    private void unbindFileStoredReceivers() {
        if (mFileStoredReceiver != null) {
            mFileStoredReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mFileStoredReceiver);
            mFileStoredReceiver = null;
        }
        if (mFileStoredErrorReceiver != null) {
            mFileStoredErrorReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mFileStoredErrorReceiver);
            mFileStoredErrorReceiver = null;
        }
    }

    @Override
    public void handleFileStoredMessage(String dataId, String tagId) {
        // Only the data id is compared; tagId is ignored, and broadcasts for other downloads are
        // dropped.
        if (mId.equals(dataId)) {
            // Rendering touches views, so it is posted to the UI thread.
            runOnUiThread(this::showPdf);
        }
    }

    @Override
    public void handleFileStoredErrorMessage(String dataId, String tagId) {
        if (mId.equals(dataId)) {
            runOnUiThread(() -> {
                mProgressBar.setVisibility(View.GONE);
                ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), StatusCode.UNKNOWN_ERROR, MessageType.NEWS_PDF);
            });
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // Reasserts sensor-driven orientation before passing the change on.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Same keys as the intent extras, so onCreate reads either source the same way.
        outState.putString("id", mId);
        outState.putString("tag", mTagId);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        mId = savedInstanceState.getString("id", null);
        mTagId = savedInstanceState.getString("tag", null);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pdf, menu);
        mShareItem = menu.findItem(R.id.share);

        // The share item uses a custom action view, so its taps go straight to onClick.
        mShareItem.getActionView().setOnClickListener(this);
        return true;
    }

    private void initAppBar() {
        final Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void showPdf() {
        // Light grey background so the pages stand out from the view
        mPdfView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.grey_light));
        // Reloads the whole document; because defaultPage is mPageNumber, a second call opens at
        // the page last reported by onPageChanged.
        mPdfView.fromFile(new File(MediaUtils.Storage.getStoragePath(mId, mTagId)))
                .defaultPage(mPageNumber)
                .onPageChange(this)
                .swipeHorizontal(false)
                .enableAnnotationRendering(true)
                .enableAntialiasing(true)
                .onLoad(this)
                .scrollHandle(new DefaultScrollHandle(this))
                .spacing(10) // in dp
                .onPageError(this)
                .load();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {

        // Handle item selection
        switch (menuItem.getItemId()) {
            case android.R.id.home:

                finish();
                break;

            case R.id.share:
                // onClick ignores its view argument, so passing null is enough.
                onClick(null);
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        mPageNumber = page;
    }

    @Override
    public void loadComplete(int nbPages) {
        // The spinner shown in onCreate is hidden once the document has loaded.
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPageError(int page, Throwable t) {
        ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), StatusCode.UNKNOWN_ERROR, MessageType.NEWS_PDF);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The authority is the package name plus .provider, which must match the FileProvider
        // declared for the app; the read-grant flag lets the receiving app open this content URI.
        Uri photoURI = FileProvider.getUriForFile(MyApplication.Companion.getContext(), MyApplication.Companion.getContext().getApplicationContext().getPackageName() + ".provider", new File(MediaUtils.Storage.getStoragePath(mId, mTagId)));
        intent.setDataAndType(photoURI, "application/pdf");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), StatusCode.UNKNOWN_ERROR, MessageType.NEWS_PDF);
        }
    }
}
