/*
 * Displays one news item as a PDF inside the app, with a button that hands the stored file to an
 * external PDF viewer. The item comes either from the database by topic or, when no topic is
 * given, from a JSON extra. For such JSON news an already stored file is shown at once; in every
 * other case a download is requested and the screen waits for broadcasts. Three receivers (news
 * updated, file stored, file store error) are registered in onResume and unregistered in onPause,
 * and each one can trigger showPdf or an error message. The current page is tracked so that every
 * reload reopens at the same page.
 */
package team.uplink.app.ui.controller.activities.news;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.bcreceiver.NotificationReceiver;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MediaManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.db.DbNewsManager;
import team.uplink.app.model.manager.messages.NewsManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.bcreceiver.FileStoredErrorReceiver;
import team.uplink.app.mqtt.bcreceiver.FileStoredReceiver;
import team.uplink.app.mqtt.bcreceiver.news.NewsUpdatedReceiver;
import team.uplink.app.mqtt.handler.FileStoredErrorHandler;
import team.uplink.app.mqtt.handler.FileStoredHandler;
import team.uplink.app.mqtt.handler.news.NewsUpdatedHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.controller.helper.Toaster;

public class PdfNewsActivity extends BaseNewsActivity implements OnPageChangeListener, OnLoadCompleteListener, OnPageErrorListener, FileStoredHandler, FileStoredErrorHandler, NewsUpdatedHandler, View.OnClickListener {

    private String mTopic;
    private NewsUpdatedReceiver mNewsUpdatedRcv;
    private FileStoredReceiver mFileStoredReceiver;
    private FileStoredErrorReceiver mFileStoredErrorReceiver;
    private PDFView mPdfView;
    private ProgressBar mProgressBar;
    /**
     * Updated by onPageChanged and used as the default page in showPdf, so a reload keeps the
     * reader's position.
     */
    private int mPageNumber = 0;
    View mShareItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.fragment_news_pdf_item);

        String json = null;
        // On recreation, topic and json are read from the saved bundle instead of the intent.
        if(savedInstanceState == null) {
            Bundle extras = this.getIntent().getExtras();
            if(extras != null) {
                this.mTopic = extras.getString("topic", null);
                json = extras.getString("json", null);
            }
        } else {
            mTopic = savedInstanceState.getString("topic", null);
            json = savedInstanceState.getString("json", null);
        }

        // mIsNormalNews false marks news that did not come from the database; the wasDownloaded
        // check below depends on this flag.
        if(mTopic == null) {
            Gson gson = new GsonBuilder().create();
            mNews = gson.fromJson(json, News.class);
            mIsNormalNews = false;

        } else {
            mNews = DbNewsManager.getNewsWithTopic(mTopic);
        }

        // Neither source produced a news object, so the activity closes.
        if(mNews == null) {
            finish();
        } else {
            mPdfView = findViewById(R.id.pdfView);

            TextView titleView = findViewById(R.id.news_item_title_tv);

            mPdfView = findViewById(R.id.pdfView);
            mProgressBar = findViewById(R.id.progress_bar);

            mShareItem = findViewById(R.id.share_rl);
            mShareItem.setVisibility(View.VISIBLE);
            mShareItem.setOnClickListener(this);

            if(mNews != null) {
                titleView.setText(mNews.getTitle());

                // The spinner stays visible until loadComplete or a failed download hides it.
                mProgressBar.setVisibility(View.VISIBLE);
                // This is true only for JSON news whose file already exists at the FILE storage
                // path; database news always goes through downloadMedia.
                boolean wasDownloaded = !mIsNormalNews && MediaUtils.fileExists(MediaUtils.Storage.getStoragePath(MessageType.FILE, mNews.getText()));
                if(wasDownloaded) {
                    showPdf();
                } else {
                    // The result arrives asynchronously through the receivers bound in onResume,
                    // not through a return value.
                    MediaManager.getInstance().downloadMedia(mNews.getText(), MessageType.NEWS_PDF, mNews.getTopic(), false);
                }

                this.initSkittles();
                this.initAppBar();
            }

            NewsManager.sendNewsRead(null, mTopic);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        this.bindNewsUpdatedReceiver();
        this.bindFileStoredReceiver();
        this.bindFileStoredErrorReceiver();

        NotificationManager notificationManager = (NotificationManager) MyApplication.Companion.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NotificationReceiver.NEWS_ID);
    }

    @Override
    protected void onPause() {
        this.unbindNewsUpdatedReceiver();
        this.unbindFileStoredReceiver();
        this.unbindFileStoredErrorReceiver();
        super.onPause();
    }

    @Override
    public void handleNewsUpdated(News news) {
        if(news != null && news.getTopic() != null && news.getTopic().equalsIgnoreCase(mNews.getTopic())) {
            mNews = news;
            // The view changes are posted to the UI thread because the handler callback gives no
            // thread guarantee.
            runOnUiThread(() -> {
                switch (news.getMediaDownloadStatus()) {
                    case DOWNLOADED:
                        showPdf();
                        break;
                    case TRANSMISSION_FAILED:
                        mProgressBar.setVisibility(View.GONE);
                        Toaster.showToastShort(findViewById(android.R.id.content), MyApplication.Companion.getContext().getString(R.string.loading_failed));
                        break;
                    default:
                        break;
                }
            });
        }
    }

    private void bindNewsUpdatedReceiver() {
        // A new receiver is created on every bind. The matching unbind nulls it, so the onResume
        // and onPause pairs keep at most one registered.
        mNewsUpdatedRcv = new NewsUpdatedReceiver();
        mNewsUpdatedRcv.registerHandler(this);
        // The action is the company prefix plus a fixed suffix and must match what the sender
        // broadcasts. Priority 1000 orders this receiver early for ordered broadcasts.
        IntentFilter rcvF = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "NEWS_UPDATED_INTENT");
        rcvF.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mNewsUpdatedRcv, rcvF);
    }

    private void unbindNewsUpdatedReceiver() {
        if(mNewsUpdatedRcv != null) {
            mNewsUpdatedRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mNewsUpdatedRcv);
            mNewsUpdatedRcv = null;
        }
    }

    private void bindFileStoredReceiver() {
        mFileStoredReceiver = new FileStoredReceiver();
        mFileStoredReceiver.registerHandler(this);
        IntentFilter rcvF = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "FILE_STORED_INTENT");
        rcvF.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mFileStoredReceiver, rcvF);
    }

    private void unbindFileStoredReceiver() {
        if(mFileStoredReceiver != null) {
            mFileStoredReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mFileStoredReceiver);
            mFileStoredReceiver = null;
        }
    }

    private void bindFileStoredErrorReceiver() {
        mFileStoredErrorReceiver = new FileStoredErrorReceiver();
        mFileStoredErrorReceiver.registerHandler(this);
        IntentFilter rcvFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "FILE_STORED_ERROR_INTENT");
        rcvFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mFileStoredErrorReceiver, rcvFilter);
    }

    private void unbindFileStoredErrorReceiver() {
        if(mFileStoredErrorReceiver != null) {
            mFileStoredErrorReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mFileStoredErrorReceiver);
            mFileStoredErrorReceiver = null;
        }
    }

    /**
     * The file is always opened from the FILE storage path derived from the news text, starting at
     * mPageNumber, with vertical scrolling, 10 spacing between pages, and this activity as the
     * page, load and error listener.
     */
    private void showPdf() {
        mPdfView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.grey_light));
        mPdfView.fromFile(new File(MediaUtils.Storage.getStoragePath(MessageType.FILE, mNews.getText())))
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

    @Override
    public void onClick(View v) {
        // The file is shared through a FileProvider URI whose authority is the package name plus
        // ".provider". The read-permission flag lets the receiving app open it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri = FileProvider.getUriForFile(
                MyApplication.Companion.getContext(),
                MyApplication.Companion.getContext().getApplicationContext().getPackageName() + ".provider",
                new File(MediaUtils.Storage.getStoragePath(MessageType.FILE, mNews.getText())));
        intent.setDataAndType(uri, "application/pdf");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toaster.showToastShort(findViewById(android.R.id.content), R.string.no_pdf_app);
        }
    }

    private void initAppBar() {
        Toolbar appBar = findViewById(R.id.news_item_toolbar);
        setSupportActionBar(appBar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The up button closes this screen directly, then the call is still passed to the
            // superclass.
            finish();
            return super.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        mPageNumber = page;
    }

    @Override
    public void loadComplete(int nbPages) {
        // Ends the loading state started in onCreate.
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPageError(int page, Throwable t) {
        // Errors on single pages are reported with a generic unknown-error message for PDF news.
        ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), StatusCode.UNKNOWN_ERROR, MessageType.NEWS_PDF);
    }

    @Override
    public void handleFileStoredMessage(String mid, String topic) {
        // Only a stored-file event for this item's topic whose file exists at the NEWS_PDF storage
        // path reloads the view; events for other topics are ignored.
        if (topic.equalsIgnoreCase(mNews.getTopic()) && MediaUtils.fileExists(MediaUtils.Storage.getStoragePath(MessageType.NEWS_PDF, mNews.getText())))
            runOnUiThread(this::showPdf);
    }

    @Override
    public void handleFileStoredErrorMessage(String mid, String topic) {
        // Like the stored-file handler, this shows the error only for this item's topic.
        if (topic != null && topic.equalsIgnoreCase(mNews.getTopic()))
            runOnUiThread(() ->
                ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), StatusCode.UNKNOWN_ERROR, MessageType.NEWS_PDF)
        );
    }
}
