/*
 * Shows news items as swipeable pages, opening on the topic passed in the intent and loading more
 * items in chunks as the user reaches either end. onCreate builds the adapter from the topics
 * around the opening item's timestamp. The page listener extends the list with older items at the
 * last page and with newer items at the first page. Two flags stop further queries once a chunk
 * comes back short. The listener is attached in onResume and detached in onPause, so loading only
 * happens while the activity is in the foreground.
 */
package team.uplink.app.ui.controller.activities.news;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.app.NotificationManagerCompat;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.bcreceiver.NotificationReceiver;
import team.uplink.app.model.manager.db.DbNewsManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.adapters.news.NewsPagerAdapter;
import team.uplink.app.ui.objects.views.ViewPagerFixed;

public class NewsPagerActivity extends BaseActivity {
    /**
     * Values for an intent extra keyed by NEWS_FLIPPER_INTENT_CALLING_ACTIVITY; this class itself
     * never reads that extra.
     */
    public static final int CALLING_ACTIVITY_MAIN = 0;
    public static final int CALLING_ACTIVITY_NEWS_LIST = 1;
    public static final int CALLING_ACTIVITY_OTHER = 2;

    public static final String NEWS_FLIPPER_INTENT_CALLING_ACTIVITY = "calling_activity";

    /**
     * Number of items requested per query; a result smaller than this means that end of the list
     * has been reached.
     */
    private static final int PAGER_LOADING_CHUNKS = 20;
    /**
     * With value 1, newer items are only loaded when page 0 is selected.
     */
    private static final int PAGER_LOADING_THRESHOLD = 1;

    private ViewPagerFixed mPager;
    private NewsPagerAdapter mPagerAdapter;
    private NewsPageChangedListener mPageChangedListener;
    private String mTagId;
    /**
     * Both start true once an opening topic is known, and each turns false permanently after its
     * first short chunk.
     */
    private boolean mNewerNewsAvailable;
    private boolean mOlderNewsAvailable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_flipper);
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            String openingTopic = extras.getString("topic", null);
            mTagId = extras.getString("tag", null);
            if (openingTopic != null) {
                News news = DbNewsManager.getNewsWithTopic(openingTopic);
                // Both directions are assumed open until a query proves otherwise.
                mOlderNewsAvailable = true;
                mNewerNewsAvailable = true;

                // Like the chunk queries in the listener, this query passes mTagId as its first
                // argument.
                List<String> newsTopics = DbNewsManager.getNewsTopicsAroundTime(mTagId, openingTopic, news.getTimestamp());
                mPagerAdapter = new NewsPagerAdapter(getSupportFragmentManager(), newsTopics);
                mPager = findViewById(R.id.news_flipper_pager);
                mPager.setAdapter(mPagerAdapter);
                // Jumps straight to the opening topic's index without animating the pager.
                mPager.setCurrentItem(newsTopics.indexOf(openingTopic), false);
            } else {
                // Without a topic or extras there is nothing to show, so the screen is left
                // immediately.
                onBackPressed();
            }
        } else {
            onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The listener is nulled in onPause, so each resume creates a fresh one and adds it
        // exactly once, never stacking duplicates.
        if (mPageChangedListener == null) {
            mPageChangedListener = new NewsPageChangedListener();
        }

        if (mPager != null) {
            mPager.addOnPageChangeListener(mPageChangedListener);
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(MyApplication.Companion.getContext());
        notificationManager.cancel(NotificationReceiver.NEWS_ID);
    }

    @Override
    protected void onPause() {
        if(mPageChangedListener != null) {
            mPager.removeOnPageChangeListener(mPageChangedListener);
            mPageChangedListener = null;
        }
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public class NewsPageChangedListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

        @Override
        public void onPageSelected(int position) {
            if((position == mPagerAdapter.getCount() - 1) && mOlderNewsAvailable) { // We are at the end check for older news
                // The last item's timestamp anchors the query: up to 20 items older than it are
                // appended. For example, a result of 12 appends them and disables further older
                // loads.
                String lastTopic = mPagerAdapter.geNewsIdOfLastItem();
                News news = DbNewsManager.getNewsWithTopic(lastTopic);
                List<News> olderNews = DbNewsManager.getOlderNews(mTagId, news.getTimestamp(), PAGER_LOADING_CHUNKS);

                if(olderNews.size() < PAGER_LOADING_CHUNKS) { // We reached the oldest news
                    mOlderNewsAvailable = false;
                }
                if(olderNews.size() > 0) {
                    mPagerAdapter.addNewsList(olderNews, true);
                }
            } else if((position < PAGER_LOADING_THRESHOLD) && mNewerNewsAvailable) { // We are at the beginning check for newer news
                String newsId = mPagerAdapter.geNewsIdOfFirstItem();
                News news = DbNewsManager.getNewsWithTopic(newsId);
                List<News> newerNews = DbNewsManager.getNewerNews(mTagId, news.getTimestamp(), PAGER_LOADING_CHUNKS);

                if (newerNews.size() < PAGER_LOADING_CHUNKS) {
                    mNewerNewsAvailable = false;
                }
                if (newerNews.size() > 0) {
                    mPagerAdapter.addNewsList(newerNews, false);
                    // Keep the currently shown page selected after prepending
                    mPager.setCurrentItem(position + newerNews.size(), false);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) { }
    }
}
