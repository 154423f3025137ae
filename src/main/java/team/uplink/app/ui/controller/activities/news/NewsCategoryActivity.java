/*
 * Shows a paged, newest-first list of news for one tag and keeps it current from local broadcasts.
 * onCreate resolves the tag from the launch extras or saved state and builds a NewsListAdapter;
 * setUpdating then clears the list and sends a first query. Each query answer reaches
 * handleNewsQuery through the registered receiver and is appended by addOlderNews, while the
 * scroll listener asks for older items near the bottom using the adapter's oldest timestamp. The
 * paging flags mLoadingItems, mMoreItemsAvailable and mMessagesPreviousTotal are shared by these
 * paths, and a five-second timer clears the refresh spinner if no answer comes. Receivers are
 * bound in onResume and unbound in onPause, so handler callbacks come only between those two
 * calls.
 */
package team.uplink.app.ui.controller.activities.news;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.listeners.BaseNewsClickedListener;
import team.uplink.app.model.listeners.NewsCommentClickedListener;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.db.DbNewsManager;
import team.uplink.app.model.manager.db.DbTagsManager;
import team.uplink.app.model.manager.messages.NewsManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.mqtt.bcreceiver.misc.DownloadProgressReceiver;
import team.uplink.app.mqtt.bcreceiver.news.NewsMediaDownloadedReceiver;
import team.uplink.app.mqtt.bcreceiver.news.NewsQueryReceiver;
import team.uplink.app.mqtt.bcreceiver.news.NewsUpdatedReceiver;
import team.uplink.app.mqtt.handler.misc.DownloadProgressHandler;
import team.uplink.app.mqtt.handler.news.NewsMediaDownloadedHandler;
import team.uplink.app.mqtt.handler.news.NewsQueryHandler;
import team.uplink.app.mqtt.handler.news.NewsUpdatedHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.activities.chat.BoardMessagingActivity;
import team.uplink.app.ui.controller.activities.misc.VideoActivity;
import team.uplink.app.ui.controller.adapters.news.NewsListAdapter;
import team.uplink.app.ui.controller.helper.Toaster;

public class NewsCategoryActivity extends BaseActivity implements NewsQueryHandler, DownloadProgressHandler, NewsUpdatedHandler, NewsMediaDownloadedHandler
{
    /**
     * Tag resolved from the "tag" extra through DbTagsManager; its id is the only tag sent with
     * every query, and the screen finishes if it cannot be found.
     */
    private Tag mTag;

    private String mTitle;

    private RecyclerView mRecyclerView;
    private View mEmptyView;

    private MyOnScrollListener mOnScrollListener;

    private Timer mRefreshTimer;
    private TimerTask mRefreshTimerTask;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private NewsSwipeRefreshListener mSwipeRefreshListener;

    private NewsQueryReceiver mNewsQueryReceiver;
    private DownloadProgressReceiver mDownloadProgressRcv;
    private NewsUpdatedReceiver mNewsUpdatedRcv;
    private NewsMediaDownloadedReceiver mNewsMediaDownloadedReceiver;

    /**
     * Set false when a query answer is an empty list, which stops scroll paging until setUpdating
     * or a pull-to-refresh sets it true again.
     */
    private boolean mMoreItemsAvailable;
    /**
     * Starts true so the first scroll callbacks wait for the initial page instead of firing a
     * second query.
     */
    private boolean mLoadingItems = true;
    /**
     * Blocks a nested onScrolled call from re-running the paging check while one is already in
     * progress.
     */
    private boolean mMutex;
    private int mVisibleItemCount;
    private int mTotalItemCount;
    /**
     * Also read by blinkNotConfirmed as the start of the visible range, so it holds the value from
     * the last scroll check.
     */
    private int mFirstVisibleItem;
    /**
     * Item count recorded when the last page was requested; loading counts as finished once the
     * adapter grows past it.
     */
    private int mMessagesPreviousTotal = 0;

    /**
     * True only between onCreate and the first onResume, so that resume skips the reload and blink
     * logic that later resumes perform.
     */
    private boolean mOnCreateCalled;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_all_news);

        // On a first launch the values come from the intent extras; after recreation they come
        // from the saved bundle written by onSaveInstanceState.
        String topic = null;
        if (savedInstanceState == null)
        {
            Bundle extras = getIntent().getExtras();
            if (extras != null)
            {
                topic = extras.getString("tag", null);
                mTitle = extras.getString("title", "");
            }
        }
        else
        {
            topic = savedInstanceState.getString("tag");
            mTitle = savedInstanceState.getString("title", "");
        }
        // A missing tag key, or a key with no stored tag, ends the activity before any views are
        // set up.
        if (topic == null)
        {
            finish();
        }
        else
        {
            mTag = DbTagsManager.getTag(topic);
            if (mTag == null)
            {
                finish();
            }
            else
            {
                mRecyclerView = findViewById(R.id.all_news_rv);
                mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
                // No item animator at first; updateDownloadProgress later installs a
                // DefaultItemAnimator after its first update.
                mRecyclerView.setItemAnimator(null);
                mEmptyView = findViewById(R.id.empty);
                // The three listeners route taps on a news item, its comment action and its video
                // back into this activity.
                mRecyclerView.setAdapter(new NewsListAdapter(mTag, true, new OnClickedOnNewsListener(), new OnNewsCommentClickedListener(), new OnVideoClickedListener()));
                mSwipeRefreshLayout = findViewById(R.id.all_news_srl);
                initAppBar();

                // Clears the adapter and schedules the first query for the newest news.
                setUpdating();

                mOnCreateCalled = true;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Taken from the launching intent, which is kept across recreation, so the restored key
        // matches the one used in onCreate.
        outState.putString("tag", getIntent().getStringExtra("tag"));
        outState.putString("title", mTitle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.empty_menu, menu);
        // Title is set here rather than in initAppBar, after the menu is built; initAppBar only
        // enables title display.
        getSupportActionBar().setTitle(mTitle);
        return true;
    }

    private void initAppBar()
    {
        Toolbar toolbar = findViewById(R.id.all_news_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onDestroy()
    {
        // Adapter is null when onCreate finished early, so the listener is only released when one
        // was set.
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null)
        {
            ((NewsListAdapter)mRecyclerView.getAdapter()).removeListener();
        }
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Receivers are bound on every resume and unbound on every pause; the unbind methods null
        // the fields so each bind starts fresh.
        bindNewsQueryReceiver();
        bindDownloadProgressReceiver();
        bindNewsUpdatedReceiver();
        bindNewsMediaDownloadedReceiver();

        if (mOnScrollListener == null)
        {
            mOnScrollListener = new MyOnScrollListener();
        }
        // Added here and removed in onPause so paging and Glide pausing run only while the screen
        // is active.
        mRecyclerView.addOnScrollListener(mOnScrollListener);

        if (mSwipeRefreshListener == null)
        {
            mSwipeRefreshListener = new NewsSwipeRefreshListener();
        }
        // The listener object is recreated after onPause set it to null.
        mSwipeRefreshLayout.setOnRefreshListener(mSwipeRefreshListener);

        // On a later resume a still-visible spinner means a query was in flight; the load restarts
        // with setUpdating. Otherwise the visible rows are asked to blink.
        if (!mOnCreateCalled)
        {
            if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing())
            {
                stopRefreshTimer();
                mSwipeRefreshLayout.setRefreshing(false);

                setUpdating();
            }
            else if (mRecyclerView != null && mRecyclerView.getAdapter() != null)
            {
                blinkNotConfirmed();
            }
        }

        mOnCreateCalled = false;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Detaching both listeners and all four receivers stops paging queries and broadcast
        // handling while the activity is not in the foreground.
        mRecyclerView.removeOnScrollListener(mOnScrollListener);
        mSwipeRefreshLayout.setOnRefreshListener(null);
        mSwipeRefreshListener = null;

        unbindNewsQueryReceiver();
        unbindDownloadProgressReceiver();
        unbindNewsUpdatedReceiver();
        unbindNewsMediaDownloadedReceiver();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar up arrow behaves like the back button; the item is still passed to the
        // superclass.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public void addNews(final News news)
    {
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null && mRecyclerView.getAdapter() instanceof NewsListAdapter)
        {
            ((NewsListAdapter) mRecyclerView.getAdapter()).addNews(news);

            // Hides or shows the empty view now that the adapter's count may have changed.
            checkEmpty();
        }
    }

    /**
     * Asks the adapter to refresh the row for the given topic; both the news-updated and
     * media-downloaded handlers use it.
     */
    public void updateNewsMediaDownloaded(final String topic)
    {
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null && mRecyclerView.getAdapter() instanceof NewsListAdapter)
        {
            ((NewsListAdapter) mRecyclerView.getAdapter()).updateNewsMediaDownloaded(topic);
        }
    }

	public void addOlderNews(List<News> newsList)
	{
	    if (mTag != null && mRecyclerView != null && mRecyclerView.getAdapter() != null && mRecyclerView.getAdapter() instanceof NewsListAdapter)
        {
            // An empty answer means no older items exist, so the scroll listener stops requesting
            // more.
            mMoreItemsAvailable = newsList.size() > 0;

            if (mSwipeRefreshLayout != null)
            {
                // The answer arrived, so the five-second fallback timer is cancelled and the
                // spinner hidden.
                stopRefreshTimer();
                mSwipeRefreshLayout.setRefreshing(false);

                ((NewsListAdapter) mRecyclerView.getAdapter()).addNewsList(newsList);

                checkEmpty();
            }

            // Releases the loading flag whenever the guards pass, even if the swipe layout was
            // null and nothing was added.
            mLoadingItems = false;
        }
	}

	/**
	 * Resets paging state to a fresh load: adapter cleared, previous total 0, loading and
	 * more-available both true, so scroll events wait for the first page.
	 */
	public void setUpdating()
    {
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null && mRecyclerView.getAdapter() instanceof NewsListAdapter)
        {
            ((NewsListAdapter) mRecyclerView.getAdapter()).clear();
            mMessagesPreviousTotal = 0;
            mLoadingItems = true;
            mMoreItemsAvailable = true;

            // Runs 50 ms later on the UI thread; the Handler inside startRefreshTimer is therefore
            // created on the main looper.
            mSwipeRefreshLayout.postDelayed(() ->
            {
                startRefreshTimer();
                mSwipeRefreshLayout.setRefreshing(true);

                // far-future timestamp so the query starts with the newest news
                queryNews(4102358400000000L);
            }, 50);
        }
    }


	/**
	 * Sends a query limited to this screen's single tag; oldestDate is the point from which older
	 * news are requested.
	 */
	private void queryNews(long oldestDate)
    {
        if (mTag != null)
        {
            List<String> mTags = new ArrayList<>();
            mTags.add(mTag.getId());

            NewsManager.queryNews(null, oldestDate, null, 0, mTags);
        }
    }

	public void remove(String topic)
    {
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null && mRecyclerView.getAdapter() instanceof NewsListAdapter)
        {
            ((NewsListAdapter) mRecyclerView.getAdapter()).removeNews(topic);
        }
    }

	/**
	 * Shows the empty view only when the adapter holds zero items; it is not called after clear,
	 * only after items are added.
	 */
	void checkEmpty()
    {
        mEmptyView.setVisibility(mRecyclerView.getAdapter().getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private class MyOnScrollListener extends RecyclerView.OnScrollListener
    {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
            super.onScrolled(recyclerView, dx, dy);

            //Scrolling Up or Down
            if (Math.abs(dy) > 0)
            {
                // Glide image loads are paused while the list moves and resumed when a callback
                // reports no vertical movement or the scroll goes idle.
                GlideApp.with(MyApplication.Companion.getContext()).pauseRequests();
            }
            else
            {
                GlideApp.with(MyApplication.Companion.getContext()).resumeRequests();
            }

            if (!mMutex)
            {
                mMutex = true;
                mVisibleItemCount = mRecyclerView.getChildCount();
                mTotalItemCount = mRecyclerView.getLayoutManager().getItemCount();
                mFirstVisibleItem = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                // While a page is loading, loading is marked done once the item count exceeds the
                // count recorded when it was requested.
                if (mLoadingItems)
                {
                    if ((mTotalItemCount) > mMessagesPreviousTotal)
                    {
                        mLoadingItems = false;
                        mMessagesPreviousTotal = mTotalItemCount;
                    }
                }
                else
                {
                    // Near-bottom check, e.g. total 30, first visible 15 and 6 visible children
                    // give 30 - 21 = 9, which is at most 10, so older news are requested before
                    // the end is reached.
                    if (mMoreItemsAvailable && (mTotalItemCount - (mFirstVisibleItem + mVisibleItemCount)) <= 10)
                    {
                        mLoadingItems = true;

                        // The adapter's oldest timestamp makes the next page start where the
                        // current list ends.
                        queryNews(((NewsListAdapter) mRecyclerView.getAdapter()).getOldestTimestamp());

                        // Remembers 30 in the example, so loading clears when the count grows past
                        // 30 or when addOlderNews handles the answer.
                        mMessagesPreviousTotal = mTotalItemCount;
                    }
                }

                mMutex = false;
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
        {
            super.onScrollStateChanged(recyclerView, newState);

            if (newState == RecyclerView.SCROLL_STATE_IDLE)
            {
                GlideApp.with(MyApplication.Companion.getContext()).resumeRequests();
            }
        }
    }

    public class OnClickedOnNewsListener implements BaseNewsClickedListener
    {

        @Override
        public void onClickedOnNews(String topic, MessageType type)
        {
            // Maps the message type to the reader activity; any type other than text, PDF or link
            // leaves the intent null, so the tap does nothing.
            Intent intent = null;

            switch (type)
            {
                case NEWS_TEXT:
                {
                    intent = new Intent(MyApplication.Companion.getContext(), NewsActivity.class);
                    break;
                }
                case NEWS_PDF:
                {
                    intent = new Intent(MyApplication.Companion.getContext(), PdfNewsActivity.class);
                    break;
                }
                case NEWS_LINK:
                {
                    intent = new Intent(MyApplication.Companion.getContext(), WebNewsActivity.class);
                    break;
                }
            }

            if (intent != null)
            {
                intent.putExtra("topic", topic);
                intent.putExtra("calling_activity", 0);
                startActivityForResult(intent, 4321);
            }
        }
    }

    public class OnNewsCommentClickedListener implements NewsCommentClickedListener
    {
        @Override
        public void onClickedOnNewsComment(String topic, MessageType type)
        {
            // A null topic is ignored, so no chat is opened.
            if(topic != null)
            {
                goToChat(topic);
            }
        }
    }

    public class OnVideoClickedListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // The row view carries its news topic as its tag; the stored news is looked up by that
            // topic.
            String topic = (String) v.getTag();
            News news = DbNewsManager.getNewsWithTopic(topic);

            // Only news whose media is a video opens the player; the media source and topic are
            // passed to it as extras.
            if (topic != null && news != null && news.getMedia().getType() == MediaType.VIDEO)
            {
                Intent intent = new Intent(NewsCategoryActivity.this, VideoActivity.class);
                intent.putExtra("media_src", news.getMedia().getSrc());
                intent.putExtra("topic", news.getTopic());
                intent.putExtra("type", MessageType.NEWS_TEXT.getValue());

                startActivity(intent);
            }
        }
    }

    /**
     * Opens the board chat for a topic after ensuring write storage permission. The read
     * permission request is started but not awaited, so the chat opens whether or not it is
     * granted.
     */
    private void goToChat(String topic)
    {
        if (ContextCompat.checkSelfPermission(MyApplication.Companion.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            Dexter.withContext(MyApplication.Companion.getContext())
                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(new PermissionListener()
                    {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response)
                        {
                            // Same read-permission check and chat launch as the branch where write
                            // permission was already granted.
                            if (ContextCompat.checkSelfPermission(MyApplication.Companion.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                            {
                                ActivityCompat.requestPermissions(NewsCategoryActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 42);
                            }

                            Intent intent = new Intent(MyApplication.Companion.getContext(), BoardMessagingActivity.class);
                            intent.putExtra("topic", topic);
                            startActivityForResult(intent, 4321);
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response)
                        {
                            // On denial no chat is opened, only a short toast is shown.
                            Toaster.showToastShort(findViewById(android.R.id.content), R.string.storage_permission_denied);
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token)
                        {
                            // Continues the request without showing a custom rationale, so the
                            // system dialog appears directly.
                            token.continuePermissionRequest();
                        }
                    })
                    .check();
        }
        else
        {
            if (ContextCompat.checkSelfPermission(MyApplication.Companion.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 42);
            }

            Intent intent = new Intent(MyApplication.Companion.getContext(), BoardMessagingActivity.class);
            intent.putExtra("topic", topic);
            startActivityForResult(intent, 4321);
        }
    }

    //region refresh timer

    private void startRefreshTimer()
    {
        // The Timer fires on its own thread, so the spinner change is posted to this Handler,
        // which belongs to the thread that called startRefreshTimer.
        final Handler handler = new Handler();

        final Runnable updateUIRunnable = () ->
        {
            // Fallback: if no query answer stopped the spinner within the delay, it is stopped
            // here.
            if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing())
            {
                stopRefreshTimer();
                mSwipeRefreshLayout.setRefreshing(false);
            }
        };

        // Cancels any earlier timer first, so at most one timeout is pending; a cancelled Timer
        // cannot schedule again, so a new one is built each time.
        stopRefreshTimer();
        mRefreshTimer = new Timer();
        mRefreshTimerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                handler.post(updateUIRunnable);
            }
        };

        // One-shot timeout of 5000 ms after the spinner is shown.
        mRefreshTimer.schedule(mRefreshTimerTask, 5000);
    }

    /**
     * Safe to call when nothing was started; both fields are null-checked before cancelling.
     */
    private void stopRefreshTimer()
    {
        if (mRefreshTimerTask != null)
        {
            mRefreshTimerTask.cancel();
        }

        if (mRefreshTimer != null)
        {
            mRefreshTimer.cancel();
        }
    }

    //endregion

	public void updateDownloadProgress(String id, int progress)
	{
        // The progress change is applied with no animator so the row is not animated on each tick;
        // a default animator is installed afterwards.
        mRecyclerView.setItemAnimator(null);
        ((NewsListAdapter) mRecyclerView.getAdapter()).updateDownloadProgress(id, progress);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
	}

    private class NewsSwipeRefreshListener implements SwipeRefreshLayout.OnRefreshListener
    {

        @Override
        public void onRefresh()
        {
            // Refresh only with a connection; it performs the same reset and delayed query as
            // setUpdating.
            if (ConnectionDetector.isConnected())
            {
                ((NewsListAdapter) mRecyclerView.getAdapter()).clear();
                mMessagesPreviousTotal = 0;
                mLoadingItems = true;
                mMoreItemsAvailable = true;

                mSwipeRefreshLayout.postDelayed(() ->
                {
                    startRefreshTimer();
                    mSwipeRefreshLayout.setRefreshing(true);

                    queryNews(4102358400000000L);
                }, 50);
            }
            else
            {
                // Without a connection the spinner is cleared at once and a no-connection toast is
                // shown.
                stopRefreshTimer();
                mSwipeRefreshLayout.setRefreshing(false);

                Toaster.showToastShort(findViewById(android.R.id.content), R.string.no_internet_connection);
            }
        }
    }

	public void blinkNotConfirmed()
	{
		// Passes the visible range, from the last recorded first position to the layout manager's
		// current last visible position, to the adapter.
		if (mRecyclerView != null && mRecyclerView.getAdapter() != null)
		{
			((NewsListAdapter) mRecyclerView.getAdapter()).blinkNotConfirmed(mFirstVisibleItem, ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findLastVisibleItemPosition());
		}
	}

    //region broadcast receivers

    //region news query

    private void bindNewsQueryReceiver()
    {
        // A new receiver is built on each bind; the matching unbind in onPause nulls the field.
        mNewsQueryReceiver = new NewsQueryReceiver();
        mNewsQueryReceiver.registerHandler(this);
        // The action is the company prefix plus a fixed suffix, so only broadcasts built with the
        // same prefix match.
        IntentFilter queryNewsIntentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "QUERY_NEWS_INTENT");
        // IntentFilter priority orders receivers for the same action when the manager delivers
        // them in order.
        queryNewsIntentFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mNewsQueryReceiver, queryNewsIntentFilter);
    }

    private void unbindNewsQueryReceiver()
    {
        if (mNewsQueryReceiver != null)
        {
            //unregister handlers and broadcast receiver
            mNewsQueryReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mNewsQueryReceiver);
            mNewsQueryReceiver = null;
        }
    }

    //endregion

    //region download progress

    private void bindDownloadProgressReceiver()
    {
        // Unlike the other binds, this one skips creation when a receiver already exists.
        if (mDownloadProgressRcv == null)
        {
            mDownloadProgressRcv = new DownloadProgressReceiver();
            mDownloadProgressRcv.registerHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mDownloadProgressRcv, new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "FILE_DOWNLOAD_PROGRESS_INTENT"));
        }
    }

    private void unbindDownloadProgressReceiver()
    {
        if (mDownloadProgressRcv != null)
        {
            //unregister handlers and broadcast receiver
            mDownloadProgressRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mDownloadProgressRcv);
            mDownloadProgressRcv = null;
        }
    }

    //endregion

    //region news updated

    private void bindNewsUpdatedReceiver()
    {
        mNewsUpdatedRcv = new NewsUpdatedReceiver();
        mNewsUpdatedRcv.registerHandler(this);
        IntentFilter newsUpdatedIntentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "NEWS_UPDATED_INTENT");
        newsUpdatedIntentFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mNewsUpdatedRcv, newsUpdatedIntentFilter);
    }

    private void unbindNewsUpdatedReceiver()
    {
        if (mNewsUpdatedRcv != null)
        {
            //unregister handlers and broadcast receiver
            mNewsUpdatedRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mNewsUpdatedRcv);
            mNewsUpdatedRcv = null;
        }
    }

    //endregion

    //region news media downloaded

    private void bindNewsMediaDownloadedReceiver()
    {
        mNewsMediaDownloadedReceiver = new NewsMediaDownloadedReceiver();
        mNewsMediaDownloadedReceiver.registerHandler(this);
        IntentFilter newsUpdatedIntentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "NEWS_MEDIA_DOWNLOADED_INTENT");
        newsUpdatedIntentFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mNewsMediaDownloadedReceiver, newsUpdatedIntentFilter);
    }

    private void unbindNewsMediaDownloadedReceiver()
    {
        if (mNewsMediaDownloadedReceiver != null)
        {
            //unregister handlers and broadcast receiver
            mNewsMediaDownloadedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mNewsMediaDownloadedReceiver);
            mNewsMediaDownloadedReceiver = null;
        }
    }

    //endregion

    @Override
    public void handleNewsQuery(final List<News> newsList)
    {
        // Broadcast callbacks may arrive off the UI thread, so every handler here posts its work
        // with runOnUiThread before touching views.
        runOnUiThread(() -> addOlderNews(newsList));
    }

    @Override
	public void handleDownloadProgress(MessageType messageType, final String topic, String path, final int progress)
	{
		runOnUiThread(() -> updateDownloadProgress(topic, progress));
	}

    @Override
    public void handleNewsUpdated(final News news)
    {
        // An updated news item is handled by refreshing its row by topic, the same path as a
        // finished media download.
        runOnUiThread(() -> updateNewsMediaDownloaded(news.getTopic()));
    }

    @Override
    public void handleNewsMediaDownloaded(final String topic)
    {
        runOnUiThread(() -> updateNewsMediaDownloaded(topic));
    }

    //endregion
}
