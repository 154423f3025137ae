/*
 * Shows a single news item as a web page inside an embedded WebView, with pull-to-refresh and a
 * share button that opens the same address in an external browser. In onCreate the News object
 * comes either from the database, keyed by a topic, or from JSON passed in the extras; its text
 * field is used as the URL. If there is no news object or no text, the activity finishes before
 * any view is set up. setUpdating starts the spinner and the page load after a 50 ms delay, and
 * onPageFinished stops it. The mOnCreateCalled flag makes onResume skip its reload on the resume
 * that directly follows onCreate. The scroll listener added in onStart and removed in onStop
 * allows the swipe gesture only while the page is scrolled to the top.
 */
package team.uplink.app.ui.controller.activities.news;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.GsonBuilder;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.bcreceiver.NotificationReceiver;
import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.manager.db.DbNewsManager;
import team.uplink.app.model.manager.messages.NewsManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.ui.controller.activities.chat.BoardMessagingActivity;
import team.uplink.app.ui.controller.helper.Toaster;

public class WebNewsActivity extends BaseNewsActivity implements View.OnClickListener {

    /* GUI */
    View mShareItem;
    /**
     * Shows the spinner while a page loads; it is enabled only while the WebView is at scroll
     * position 0.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private WebView mWebView;
    /**
     * The same instance registered in onStart must be passed to removeOnScrollChangedListener in
     * onStop, so it is kept here.
     */
    private ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener;
    /**
     * True only between a successful onCreate and the onResume that follows it; onResume clears it
     * again.
     */
    private boolean mOnCreateCalled;
    /**
     * Null when the news was passed as JSON instead of being looked up by topic.
     */
    private String mTopic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_news_web_item);
        String json = null;

        // On first launch the values come from the intent; after recreation they come from the
        // saved state.
        if (savedInstanceState == null) {
            final Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mTopic = extras.getString("topic", null);
                json = extras.getString("json", null);
            }
        }
        else {
            mTopic = savedInstanceState.getString("topic", null);
            json = savedInstanceState.getString("json", null);
        }

        // Without a topic, the item is parsed from the JSON extra; Gson returns null for a null
        // string, which leads to finish() below.
        if(mTopic == null) {
            mNews = new GsonBuilder().create().fromJson(json, News.class);
            // mIsNormalNews is cleared only for items passed as JSON.
            mIsNormalNews = false;
        } else {
            mNews = DbNewsManager.getNewsWithTopic(mTopic);
        }

        // A news item without text has no URL to load, so the screen closes at once.
        if (mNews == null || mNews.getText() == null) {
            finish();
        } else {
            ((TextView) findViewById(R.id.news_item_title_tv)).setText(mNews.getTitle());

            //For Pre-Lollipop Devices
            CookieSyncManager.createInstance(MyApplication.Companion.getContext());
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);

            mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.news_srl);

            mWebView = (WebView) findViewById(R.id.news_webview);

            // Allows the loaded pages to set third-party cookies inside this WebView.
            cookieManager.setAcceptThirdPartyCookies(mWebView, true);

            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

            mWebView.getSettings().setDomStorageEnabled(true);
            mWebView.getSettings().setUseWideViewPort(true);
            mWebView.getSettings().setLoadWithOverviewMode(true);
            mWebView.setWebChromeClient(new WebChromeClient());
            mWebView.getSettings().setLoadsImagesAutomatically(true);
            mWebView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 4.4; Nexus 5 Build/_BuildID_) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36");
            mWebView.getSettings().setBuiltInZoomControls(true);
            mWebView.getSettings().setDisplayZoomControls(false);

            // Multiple windows are not supported, so links and scripts that open a new window load
            // in this WebView; setJavaScriptCanOpenWindowsAutomatically is enabled above.
            mWebView.getSettings().setSupportMultipleWindows(false);

            // Link navigation is left to the default behaviour; only onPageFinished adds logic.
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return super.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return super.shouldOverrideUrlLoading(view, request);
                }

                @Override
                public void onLoadResource(WebView view, String url) {
                    super.onLoadResource(view, url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Stops the spinner started by setUpdating or by a swipe once the page has
                    // loaded.
                    if (mSwipeRefreshLayout.isRefreshing()) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
            });

            initSkittles();

            initAppBar();

            /* setting up the share button */
            mShareItem = findViewById(R.id.share_rl);
            mShareItem.setVisibility(View.VISIBLE);

            /* adding onClickListeners */
            mShareItem.setOnClickListener(this);

            /* sending read status to the server */
            NewsManager.sendNewsRead(null, mTopic);

            // Loads the page only after all views and clients above are configured.
            setUpdating();

            mOnCreateCalled = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstance) {
        super.onSaveInstanceState(savedInstance);
        // Only the topic is written here; for JSON-based items the topic comes from the parsed
        // News.
        savedInstance.putString("topic", mNews.getTopic());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstance) {
        super.onRestoreInstanceState(savedInstance);
        // Reloads the news from the database using the saved topic, replacing whatever onCreate
        // set.
        mNews = DbNewsManager.getNewsWithTopic(savedInstance.getString("topic"));
    }

    @Override
    protected void onResume() {
        //For Pre-Lollipop Devices
        CookieSyncManager.getInstance().startSync();

        // When offline, the listener stops the spinner at once and shows a toast; when online, it
        // reloads the page.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            if (!ConnectionDetector.isConnectingToInternet(MyApplication.Companion.getContext())) {
                mSwipeRefreshLayout.setRefreshing(false);
                Toaster.showToastShort(findViewById(android.R.id.content),
                        R.string.no_internet_connection);
            } else {
                mWebView.loadUrl(mNews.getText());
            }
        });

        // Runs on later resumes only: a spinner still showing from before the pause is cleared,
        // and the page is reloaded through setUpdating.
        if (!mOnCreateCalled && mSwipeRefreshLayout != null) {
            if (mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
                setUpdating();
            }
        }

        mOnCreateCalled = false;

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(MyApplication.Companion.getContext());
        // Cancels the notification with id 2 on every resume.
        notificationManager.cancel(NotificationReceiver.NEWS_ID);

        super.onResume();
    }

    @Override
    protected void onPause() {

        //For Pre-Lollipop Devices
        CookieSyncManager.getInstance().stopSync();

        super.onPause();
    }

    private void setUpdating() {
        // The 50 ms delay lets the layout settle before setRefreshing(true) and the load; the
        // spinner stays visible until onPageFinished.
        mSwipeRefreshLayout.postDelayed(() -> {
            mSwipeRefreshLayout.setRefreshing(true);
            mWebView.loadUrl(mNews.getText());
        }, 50);
    }

    /**
     * Called when the Activity becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Assigns the field and registers the listener in one step, so onStop can remove exactly
        // this instance.
        mSwipeRefreshLayout.getViewTreeObserver().addOnScrollChangedListener(mOnScrollChangedListener = () -> {
            // Example: after scrolling down by 120 px, getScrollY() is 120, so swipe-to-refresh is
            // disabled; back at 0 it is enabled again.
            if (mWebView.getScrollY() == 0) {
                mSwipeRefreshLayout.setEnabled(true);
            } else {
                mSwipeRefreshLayout.setEnabled(false);
            }

        });
    }

    @Override
    public void onStop() {
        mSwipeRefreshLayout.getViewTreeObserver().removeOnScrollChangedListener(mOnScrollChangedListener);
        super.onStop();
    }

    /**
     * Initializing the Toolbar.
     */
    private void initAppBar() {
        // toolbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.news_item_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The home (up) button closes the activity; the item is still passed on to super.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Loading a blank page and clearing the cache before leaving stops the current page's
        // content.
        mWebView.loadUrl("about:blank");
        mWebView.clearCache(true);
        super.onBackPressed();
    }

    /**
     * Starting the BoardMessagingActivity.
     */
    private void goToChat() {
        // Write access is checked first; if it is missing, Dexter asks for it, and the chat opens
        // only from the granted callback.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            Dexter.withContext(MyApplication.Companion.getContext())
                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            int permissionCheck2 = ContextCompat.checkSelfPermission(WebNewsActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
                            if (permissionCheck2 != PackageManager.PERMISSION_GRANTED) {
                                // The read permission request is asynchronous, and the chat
                                // activity below starts without waiting for its result.
                                ActivityCompat.requestPermissions(WebNewsActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 42);
                            }
                            Intent intent = new Intent(MyApplication.Companion.getContext(), BoardMessagingActivity.class);
                            intent.putExtra("topic", mNews.getTopic());
                            startActivity(intent);
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            // On denial the chat is not opened; only a short toast is shown.
                            Toaster.showToastShort(findViewById(android.R.id.content), R.string.storage_permission_denied);
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            // Continues the system request without showing a custom rationale.
                            token.continuePermissionRequest();
                        }
                    }).check();
        } else {
            int permissionCheck2 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permissionCheck2 != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 42);
            }
            Intent intent = new Intent(MyApplication.Companion.getContext(), BoardMessagingActivity.class);
            intent.putExtra("topic", mNews.getTopic());
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View view) {
        String url = mNews.getText();
        if(!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://" + url;
        }
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }
}
