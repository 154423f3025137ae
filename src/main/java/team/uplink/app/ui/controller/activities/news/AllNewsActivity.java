/*
 * Shows a scrolling list of news items read from the local database, loaded in pages of 50 as the
 * user nears the end of the list, and reloaded after a swipe or after a local broadcast reports
 * fetched news. onCreate sets up an adapter with no items and checks whether the database holds
 * any news. onResume registers the scroll listener, the refresh listener and the broadcast
 * receiver, and on the first resume with an empty database it asks NewsManager to fetch news.
 * onPause unregisters all three. Every reload goes through setUpdating, which reloads the first
 * page after a 50 ms delay; scrolling appends older pages through update. Taps open a detail
 * activity chosen by message type, or the video player.
 */
package team.uplink.app.ui.controller.activities.news;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.listeners.BaseNewsClickedListener;
import team.uplink.app.model.listeners.NewsCommentClickedListener;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.db.DbNewsManager;
import team.uplink.app.model.manager.messages.NewsManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.mqtt.bcreceiver.news.GetNewsReceiver;
import team.uplink.app.mqtt.handler.news.GetNewsHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.activities.misc.VideoActivity;
import team.uplink.app.ui.controller.adapters.news.NewsListAdapter;

public class AllNewsActivity extends BaseActivity implements GetNewsHandler, NewsCommentClickedListener {

    /**
     * Page size for database reads; update treats a result of exactly this many items as a sign
     * that older items may remain.
     */
    private static final int LOADING_CHUNKS = 50;

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private NewsSwipeRefreshListener mSwipeRefreshListener;
    /**
     * Item count recorded when a page load starts; the scroll listener ends the loading state only
     * once the adapter count grows past it.
     */
    private int mMessagesPreviousTotal = 0;
    /**
     * Starts true so that early scroll events wait for the first data instead of requesting
     * another page.
     */
    private boolean mLoadingMessages = true;
    private boolean mMoreOpinionsAvailable;
    /**
     * Set at the end of onCreate and cleared at the end of onResume, so onResume can tell the
     * first resume apart from a later return to the screen.
     */
    private boolean mOnCreateCalled;
    private MyOnScrollListener mOnScrollListener;

    // for onScroll stats
    private int mVisibleItemCount;
    private int mTotalItemCount;
    private int mFirstVisibleItem;

    private GetNewsReceiver mGetNewsRcv;
    /**
     * Set when the database had no news at creation; the first onResume consumes it to start a
     * single network request.
     */
    private boolean mNewsEmpty;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_news);
        mRecyclerView = findViewById(R.id.all_news_rv);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        OnClickedOnNewsListener mListener = new OnClickedOnNewsListener();
        // This read only decides whether the database is empty; the adapter starts with no list,
        // and items arrive later through update.
        List<News> dbNews = DbNewsManager.getNews(4102358400000000L, 0);
        mRecyclerView.setAdapter(new NewsListAdapter(null, true, mListener, this, new OnVideoClickedListener()));
        mSwipeRefreshLayout = findViewById(R.id.all_news_srl);
        mLoadingMessages = true;
        mMoreOpinionsAvailable = true;
        initAppBar();
        mOnCreateCalled = true;
        if (dbNews.size() == 0) {
            mNewsEmpty = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.empty_menu, menu);
        getSupportActionBar().setTitle(R.string.all_news);
        return true;
    }

    private void initAppBar() {
        Toolbar toolbar = findViewById(R.id.all_news_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onDestroy() {
        ((NewsListAdapter) mRecyclerView.getAdapter()).removeListener();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        bindGetNewsReceiver();
        if (mOnScrollListener == null) {
            mOnScrollListener = new MyOnScrollListener();
        }
        mRecyclerView.addOnScrollListener(mOnScrollListener);
        if (mSwipeRefreshListener == null) {
            mSwipeRefreshListener = new NewsSwipeRefreshListener();
        }
        mSwipeRefreshLayout.setOnRefreshListener(mSwipeRefreshListener);

        // On a later resume with the refresh spinner still showing, for example a refresh cut
        // short by onPause, stop the spinner and reload from the database. Otherwise an empty
        // database triggers a fetch once.
        if (!mOnCreateCalled && mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
            setUpdating();
        } else {
            if (mNewsEmpty) {
                mNewsEmpty = false;
                // The receiver registered just above in bindGetNewsReceiver reports completion
                // through handleGetNews, which reloads the list.
                NewsManager.getNews(null, 4102358400000000L, null);
            }
        }
        mOnCreateCalled = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        mRecyclerView.removeOnScrollListener(mOnScrollListener);
        mSwipeRefreshLayout.setOnRefreshListener(null);
        // Dropped here so that onResume creates and attaches a fresh listener.
        mSwipeRefreshListener = null;
        unbindGetNewsReceiver();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the more-available flag from the result size: 50 items keeps paging on, 37 items turns
     * it off. A new list resets the recorded total to 0. An empty result leaves the adapter
     * unchanged but still stops the spinner and the loading state.
     */
    private void update(boolean newList, List<News> news) {
        mMoreOpinionsAvailable = news.size() == LOADING_CHUNKS;
        int size = news.size();
        if (newList) {
            mMessagesPreviousTotal = 0;
        }
        if (size > 0) {
            ((NewsListAdapter) mRecyclerView.getAdapter()).updateList(news);
        }
        mSwipeRefreshLayout.setRefreshing(false);
        mLoadingMessages = false;
    }

    /**
     * Hands a single news item to the adapter's addNews, outside the paged loading path.
     */
    public void handleNews(News news) {
        ((NewsListAdapter) mRecyclerView.getAdapter()).addNews(news);
    }

    /**
     * Maps the tapped item's message type to a text, PDF or link detail activity; any other type
     * opens nothing.
     */
    public class OnClickedOnNewsListener implements BaseNewsClickedListener {
        @Override
        public void onClickedOnNews(String topic, MessageType type) {
            Intent intent = null;
            switch (type) {
                case NEWS_TEXT:
                    intent = new Intent(MyApplication.Companion.getContext(), NewsActivity.class);
                    break;
                case NEWS_PDF:
                    intent = new Intent(MyApplication.Companion.getContext(), PdfNewsActivity.class);
                    break;
                case NEWS_LINK:
                    intent = new Intent(MyApplication.Companion.getContext(), WebNewsActivity.class);
                    break;
                default:
                    break;
            }
            if (intent != null) {
                intent.putExtra("topic", topic);
                // The detail activity receives the topic plus a calling_activity value of 0.
                intent.putExtra("calling_activity", 0);
                startActivity(intent);
            }
        }
    }

    private class MyOnScrollListener extends RecyclerView.OnScrollListener {

        private static final int VISIBLE_ITEMS_TRESHOLD = 10;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Image requests are paused during any vertical movement and resumed when a scroll
            // event has no vertical change.
            if (Math.abs(dy) > 0) {
                GlideApp.with(MyApplication.Companion.getContext()).pauseRequests();
            } else {
                GlideApp.with(MyApplication.Companion.getContext()).resumeRequests();
            }

            mVisibleItemCount = mRecyclerView.getChildCount();
            mTotalItemCount = mRecyclerView.getLayoutManager().getItemCount();
            mFirstVisibleItem = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();

            // While a load is pending, the listener waits until the item count exceeds the count
            // recorded when the load began, then clears the flag and skips this event.
            if (mLoadingMessages) {
                if (mTotalItemCount > mMessagesPreviousTotal) {
                    mLoadingMessages = false;
                    mMessagesPreviousTotal = mTotalItemCount;
                }
                return;
            }

            // Example: with 50 items in total, the first visible at position 35 and 6 visible, 50
            // - (35 + 6) = 9, which is at most 10, so the next page loads from the adapter's
            // oldest timestamp and current item count. This needs at least one full page already
            // shown.
            if (mMoreOpinionsAvailable && mTotalItemCount >= LOADING_CHUNKS && mTotalItemCount - (mFirstVisibleItem + mVisibleItemCount) <= VISIBLE_ITEMS_TRESHOLD) {
                update(false, DbNewsManager.getNews(((NewsListAdapter) mRecyclerView.getAdapter()).getOldestTimestamp(), mRecyclerView.getAdapter().getItemCount()));
                // update has just cleared mLoadingMessages, so it is set again here with the count
                // from before the load. The next scroll event clears it once the appended items
                // raise the count.
                mMessagesPreviousTotal = mTotalItemCount;
                mLoadingMessages = true;
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // A state of 0 is SCROLL_STATE_IDLE; image loading resumes when scrolling stops.
            if (newState == 0) {
                GlideApp.with(MyApplication.Companion.getContext()).resumeRequests();
            }
        }
    }
    /**
     * Resets paging so the reload starts from the first page. After 50 ms it hides the spinner and
     * replaces the list with the newest page through update with newList true.
     */
    private void setUpdating() {
        if (mRecyclerView != null) {
            mLoadingMessages = true;
            mMoreOpinionsAvailable = true;
            mSwipeRefreshLayout.postDelayed(() -> {
                mSwipeRefreshLayout.setRefreshing(false);
                update(true, DbNewsManager.getNews(4102358400000000L, 0));
            }, 50);
        }
    }

    /**
     * A swipe gesture performs the same reload as a broadcast, through setUpdating.
     */
    private class NewsSwipeRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            setUpdating();
        }
    }

    /**
     * The clicked view's tag holds the news topic. The click is ignored when the tag is missing,
     * the database has no news for that topic, or its media is not a video.
     */
    public class OnVideoClickedListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            String topic = (String) v.getTag();
            News news = DbNewsManager.getNewsWithTopic(topic);
            if (topic == null || news == null || news.getMedia().getType() != MediaType.VIDEO) {
                return;
            }
            Intent intent = new Intent(AllNewsActivity.this, VideoActivity.class);
            intent.putExtra("media_src", news.getMedia().getSrc());
            intent.putExtra("topic", news.getTopic());
            // The type extra is always the NEWS_TEXT value, whatever the news item's own type is.
            intent.putExtra("type", MessageType.NEWS_TEXT.getValue());
            startActivity(intent);
        }
    }

    /**
     * Creates a new receiver on each resume and listens for the action built from the company
     * prefix. Priority 1000 ranks it among receivers on the order-enabled local broadcast manager.
     */
    private void bindGetNewsReceiver() {
        mGetNewsRcv = new GetNewsReceiver();
        mGetNewsRcv.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GET_NEWS_INTENT");
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mGetNewsRcv, filter);
    }

    /**
     * Does nothing when no receiver is bound; otherwise it detaches this handler, unregisters the
     * receiver and clears the reference for the next onResume.
     */
    private void unbindGetNewsReceiver() {
        if (mGetNewsRcv != null) {
            mGetNewsRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mGetNewsRcv);
            mGetNewsRcv = null;
        }
    }

    /**
     * Called when the news broadcast arrives; it reloads the first page from the database.
     */
    @Override
    public void handleGetNews() {
        setUpdating();
    }

    /**
     * Uses the same type-to-activity mapping and extras as OnClickedOnNewsListener, but for taps
     * on an item's comments.
     */
    @Override
    public void onClickedOnNewsComment(String topic, MessageType type) {
        Intent intent = null;
        switch (type) {
            case NEWS_TEXT:
                intent = new Intent(MyApplication.Companion.getContext(), NewsActivity.class);
                break;
            case NEWS_PDF:
                intent = new Intent(MyApplication.Companion.getContext(), PdfNewsActivity.class);
                break;
            case NEWS_LINK:
                intent = new Intent(MyApplication.Companion.getContext(), WebNewsActivity.class);
                break;
            default:
                break;
        }
        if (intent != null) {
            intent.putExtra("topic", topic);
            intent.putExtra("calling_activity", 0);
            startActivity(intent);
        }
    }
}
