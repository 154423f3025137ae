/*
 * Shows a scrollable news list with a tag filter spinner, pull-to-refresh, and paging of older
 * items as the user nears the end of the list. Pages come from the local database through
 * DbNewsManager, or from NewsManager.getNews when a network refresh is asked for or the database
 * runs out. Network results come back through the public update, addNews, addOlderNews, updateNews
 * and remove methods that outside callers use. setUpdating clears the adapter and reloads; it runs
 * after view creation, on each spinner selection, and on resume if a refresh indicator was left
 * spinning. Scroll and swipe listeners are attached in onResume and detached in onPause, and a
 * 5-second timer stops a refresh indicator that no result has cleared.
 */
package team.uplink.app.ui.controller.fragments.news;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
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

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.listeners.BaseNewsClickedListener;
import team.uplink.app.model.listeners.NewsCommentClickedListener;
import team.uplink.app.model.manager.db.DbNewsManager;
import team.uplink.app.model.manager.db.DbTagsManager;
import team.uplink.app.model.manager.messages.NewsManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.objects.enums.TagType;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.activities.chat.BoardMessagingActivity;
import team.uplink.app.ui.controller.activities.misc.VideoActivity;
import team.uplink.app.ui.controller.activities.news.NewsActivity;
import team.uplink.app.ui.controller.activities.news.PdfNewsActivity;
import team.uplink.app.ui.controller.activities.news.WebNewsActivity;
import team.uplink.app.ui.controller.adapters.application.TagSpinAdapter;
import team.uplink.app.ui.controller.adapters.news.NewsListAdapter;
import team.uplink.app.ui.controller.helper.Toaster;
import team.uplink.app.ui.objects.views.WrapContentLinearLayoutManager;

public class NewsListFragment extends Fragment {

    /**
     * Timeout that clears the refresh indicator; replaced on every startRefreshTimer and cancelled
     * by stopRefreshTimer.
     */
    private Timer mRefreshTimer;
    private TimerTask mRefreshTimerTask;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Item count recorded at the last paging step; the scroll listener treats a larger total as
     * the end of a pending load. It is reset to 0 whenever the list is cleared or replaced.
     */
    private int mMessagesPreviousTotal = 0;
    private int mVisibleItemCount;
    private int mTotalItemCount;
    private int mFirstVisibleItem;
    /**
     * True while a load is pending. It starts true so early scroll callbacks wait until the first
     * load has grown the list.
     */
    private boolean mLoadingItems = true;
    /**
     * Set only around the paging block in onScrolled, so a nested onScrolled call during that
     * block skips paging.
     */
    private boolean mMutex;
    /**
     * True from onViewCreated until the next onResume, so that first resume skips the reload that
     * setUpdating has already started.
     */
    private boolean mOnCreateCalled;
    /**
     * Cleared when a database page or network update comes back empty; scroll paging stops until
     * setUpdating, a swipe refresh or a non-empty update sets it again.
     */
    private boolean mMoreItemsAvailable;
    /**
     * Null means the spinner's "all" entry at position 0 is selected.
     */
    private Tag mCurrentTag;
    private View mEmptyView;
    private RecyclerView mRecyclerView;
    private Spinner mTagsSpinner;
    private TagSpinAdapter mTagSpinAdapter;
    private MyOnScrollListener mOnScrollListener;
    private NewsSwipeRefreshListener mSwipeRefreshListener;

    public static NewsListFragment newInstance() {
        return new NewsListFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news, null);

        mRecyclerView = view.findViewById(R.id.news_recycler_view);
        mRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity()));
        // Animations start off; updateDownloadProgress installs a DefaultItemAnimator after its
        // first progress update.
        mRecyclerView.setItemAnimator(null);

        mEmptyView = view.findViewById(R.id.empty);

        // The adapter starts with a null list; the three listener objects route item, comment and
        // video clicks back into this fragment.
        mRecyclerView.setAdapter(new NewsListAdapter(
                null,
                true,
                new OnClickedOnNewsListener(),
                new OnNewsCommentClickedListener(),
                new OnVideoClickedListener()
        ));
        // Shows the empty view for the empty adapter before any load.
        checkEmpty();

        mSwipeRefreshLayout = view.findViewById(R.id.frag_news_srl);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The spinner must exist before setUpdating, since the spinner's selection decides
        // mCurrentTag for later reloads.
        initSpinner(view);
        setUpdating();
        mOnCreateCalled = true;
    }

    @Override
    public void onDestroyView() {
        // mRecyclerView still points at the old view here, so the adapter's listener can be
        // detached from it.
        super.onDestroyView();
        ((NewsListAdapter) mRecyclerView.getAdapter()).removeListener();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Created once and reused, so onPause removes the same instance that was added.
        if (mOnScrollListener == null) {
            mOnScrollListener = new MyOnScrollListener();
        }
        mRecyclerView.addOnScrollListener(mOnScrollListener);

        // Recreated after each pause because onPause nulls this field.
        if (mSwipeRefreshListener == null) {
            mSwipeRefreshListener = new NewsSwipeRefreshListener();
        }
        mSwipeRefreshLayout.setOnRefreshListener(mSwipeRefreshListener);

        // Later resumes only. A spinner still running means a load never finished: cancel the
        // timeout and reload from scratch. Otherwise refill an emptied list from the database and
        // blink unconfirmed items. Example: coming back from an article with 20 items shown only
        // runs blinkNotConfirmed.
        if (!mOnCreateCalled) {
            if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
                stopRefreshTimer();
                mSwipeRefreshLayout.setRefreshing(false);
                setUpdating();
            } else if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
                if (mRecyclerView.getAdapter().getItemCount() == 0)
                    addOlderNews();

                blinkNotConfirmed();
            }
        }

        // Cleared so that only the first resume after view creation is skipped.
        mOnCreateCalled = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops paging and Glide pausing while the fragment is not in the foreground.
        mRecyclerView.removeOnScrollListener(mOnScrollListener);

        mSwipeRefreshLayout.setOnRefreshListener(null);
        mSwipeRefreshListener = null;
    }

    /**
     * Loads one page. With a tag selected it reads that tag's news from the database. In "all"
     * mode with refresh set it only sends a network request, and the result arrives later through
     * update. Otherwise it reads the database and goes to the network when that page is empty. The
     * timestamp argument only picks addNewerNews for the constant, meaning a fresh load, or
     * addNewsList for paging, and steers the network fallback. The database queries always receive
     * the constant bound.
     */
    private void getNews(long timestamp, boolean refresh) {
        if (mCurrentTag != null) {
            // Passes the number of items already shown, so each call's result depends on how far
            // the list has grown.
            List<News> newsList = DbNewsManager.getNewsFromTag(mCurrentTag.getId(), 4102358400000000L, mRecyclerView.getAdapter().getItemCount()); // get news timestamp in microseconds

            // An empty tag page ends paging and stops the spinner; tag filters never fall back to
            // the network.
            if (newsList.size() == 0) {
                if (mSwipeRefreshLayout != null) {
                    stopRefreshTimer();
                    mSwipeRefreshLayout.setRefreshing(false);
                }
                mMoreItemsAvailable = false;
                mLoadingItems = false;
            } else {
                if (mSwipeRefreshLayout != null) {
                    stopRefreshTimer();
                    mSwipeRefreshLayout.setRefreshing(false);
                    // The constant comes only from setUpdating or a swipe refresh, so those items
                    // go through addNewerNews. Scroll paging passes the oldest shown timestamp and
                    // appends through addNewsList.
                    if (timestamp == 4102358400000000L)
                        ((NewsListAdapter) mRecyclerView.getAdapter()).addNewerNews(newsList);
                    else
                        ((NewsListAdapter) mRecyclerView.getAdapter()).addNewsList(newsList);
                }
                mLoadingItems = false;
            }
        } else if (refresh) { // Refresh news from Network only if user has selected all tags
            // The spinner keeps running until update delivers the result or the 5-second timer
            // clears it.
            NewsManager.getNews(null, timestamp, null);
        } else {
            List<News> newsList = DbNewsManager.getNews(4102358400000000L, mRecyclerView.getAdapter().getItemCount()); //get news timestamp in microseconds

            if (newsList.size() == 0) {
                // Example: an empty database on the first load goes to the network. Paging with 60
                // items shown and the database exhausted asks the network for older items. Paging
                // at 30 items ends the list with no request.
                if (timestamp == 4102358400000000L || mRecyclerView.getAdapter().getItemCount() >= 50)
                    NewsManager.getNews(null, timestamp, null);
                else {
                    if (mSwipeRefreshLayout != null) {
                        stopRefreshTimer();
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                    mMoreItemsAvailable = false;
                    mLoadingItems = false;
                }
            } else {
                if (mSwipeRefreshLayout != null) {
                    stopRefreshTimer();
                    mSwipeRefreshLayout.setRefreshing(false);
                    if (timestamp == 4102358400000000L)
                        ((NewsListAdapter) mRecyclerView.getAdapter()).addNewerNews(newsList);
                    else
                        ((NewsListAdapter) mRecyclerView.getAdapter()).addNewsList(newsList);
                }
                mLoadingItems = false;
            }
        }
        // Runs on every path; after a network request the adapter is unchanged, so the empty view
        // reflects the current contents.
        checkEmpty();
    }

    private void initSpinner(View view) {
        List<Tag> myTags = DbTagsManager.getMyTags(false);

        // Synthetic "all" entry at index 0 built from the localized string. Selecting it maps to
        // mCurrentTag being null rather than to this Tag.
        myTags.add(0, new Tag(MyApplication.Companion.getContext().getString(R.string.all), MyApplication.Companion.getContext().getString(R.string.all), null, TagType.DEFAULT));

        mTagSpinAdapter = new TagSpinAdapter(MyApplication.Companion.getContext(), R.layout.spinner_text_item, myTags);

        mTagsSpinner = view.findViewById(R.id.spinner);
        mTagsSpinner.setAdapter(mTagSpinAdapter);
        // Selects "all" without animation before the listener is attached.
        mTagsSpinner.setSelection(0, false);
        mTagsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                // Every selection clears the list and reloads it for the new filter.
                if (position == 0) {
                    mCurrentTag = null;
                } else {
                    mCurrentTag = mTagSpinAdapter.getItem(position);
                }
                setUpdating();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * The guard lets calls arriving before onCreateView has set the recycler do nothing.
     */
    public void updateNews(String topic) {
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null && mRecyclerView.getAdapter() instanceof NewsListAdapter) {
            ((NewsListAdapter) mRecyclerView.getAdapter()).updateNews(topic);
        }
    }

    /**
     * Replaces the whole list with a network result and resets the paging baseline. Example: an
     * empty list disables paging and shows the empty view.
     */
    public void update(List<News> newsList) {
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null && mRecyclerView.getAdapter() instanceof NewsListAdapter) {
            mMessagesPreviousTotal = 0;
            mMoreItemsAvailable = newsList.size() > 0;
            if (mSwipeRefreshLayout != null) {
                stopRefreshTimer();
                mSwipeRefreshLayout.setRefreshing(false);
                ((NewsListAdapter) mRecyclerView.getAdapter()).updateList(newsList);
                checkEmpty();
            }
        }
    }

    /**
     * Inserts one item and re-evaluates the empty view.
     */
    public void addNews(News newsItem) {
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null && mRecyclerView.getAdapter() instanceof NewsListAdapter) {
            ((NewsListAdapter) mRecyclerView.getAdapter()).addNews(newsItem);
            checkEmpty();
        }
    }

    /**
     * Appends the next database page in "all" mode only; with a tag selected it does nothing.
     * onResume uses it to refill an emptied list.
     */
    public void addOlderNews() {
        if (mCurrentTag == null) {
            if (mRecyclerView != null && mRecyclerView.getAdapter() != null && mRecyclerView.getAdapter() instanceof NewsListAdapter) {
                List<News> newsList = DbNewsManager.getNews(4102358400000000L, ((NewsListAdapter) mRecyclerView.getAdapter()).getItemCount());
                mMoreItemsAvailable = newsList.size() > 0;
                if (mSwipeRefreshLayout != null) {
                    stopRefreshTimer();
                    mSwipeRefreshLayout.setRefreshing(false);
                    ((NewsListAdapter) mRecyclerView.getAdapter()).addNewsList(newsList);
                    checkEmpty();
                }
                mLoadingItems = false;
            }
        }
    }

    /**
     * Clears the list and resets paging state at once, then, 50 ms later on the swipe layout,
     * starts the timeout, shows the spinner and loads a fresh page. The cast needs the host to be
     * MainActivity whenever the index is 0 or more.
     */
    public void setUpdating() {
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null && mRecyclerView.getAdapter() instanceof NewsListAdapter) {
            ((NewsListAdapter) mRecyclerView.getAdapter()).clear();
            mMessagesPreviousTotal = 0;
            mLoadingItems = true;
            mMoreItemsAvailable = true;
            if (MainActivity.MAIN_NEWS_FRAGMENT_INDEX >= 0)
                ((MainActivity) getActivity()).resetBottomNotification(MainActivity.MAIN_NEWS_FRAGMENT_INDEX);
            mSwipeRefreshLayout.postDelayed(() -> {
                startRefreshTimer();
                mSwipeRefreshLayout.setRefreshing(true);
                getNews(4102358400000000L, false);
            }, 50);
        }
    }

    /**
     * Delegates removal of the item with this topic to the adapter.
     */
    public void remove(String topic) {
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null && mRecyclerView.getAdapter() instanceof NewsListAdapter) {
            ((NewsListAdapter) mRecyclerView.getAdapter()).removeNews(topic);
        }
    }

    /**
     * Requires onCreateView to have run; called after each adapter change.
     */
    void checkEmpty() {
        mEmptyView.setVisibility(mRecyclerView.getAdapter().getItemCount() == 0
                ? View.VISIBLE
                : View.GONE);
    }

    /**
     * Obtains WRITE_EXTERNAL_STORAGE through Dexter, then asks for READ_EXTERNAL_STORAGE without
     * waiting for the answer and opens the chat for the topic. A denied write permission shows a
     * toast and opens nothing. A rationale request continues straight on without an explanation.
     */
    private void goToChat(String topic) {
        if (ContextCompat.checkSelfPermission(MyApplication.Companion.getContext(), WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Dexter.withContext(MyApplication.Companion.getContext())
                    .withPermission(WRITE_EXTERNAL_STORAGE)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            if (ContextCompat.checkSelfPermission(getActivity(), READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(getActivity(), new String[]{READ_EXTERNAL_STORAGE}, 42);
                            }

                            Intent messagingIntent = new Intent(MyApplication.Companion.getContext(), BoardMessagingActivity.class);
                            messagingIntent.putExtra("topic", topic);
                            getActivity().startActivityForResult(messagingIntent, 4321);
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            Toaster.showToastShort(getActivity().findViewById(android.R.id.content), R.string.storage_permission_denied);
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest request, PermissionToken token) {
                            token.continuePermissionRequest();
                        }
                    }).check();
        } else {
            // Already-granted path; repeats what onPermissionGranted does.
            if (ContextCompat.checkSelfPermission(getActivity(), READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{READ_EXTERNAL_STORAGE}, 42);
            }

            Intent messagingIntent = new Intent(MyApplication.Companion.getContext(), BoardMessagingActivity.class);
            messagingIntent.putExtra("topic", topic);
            getActivity().startActivityForResult(messagingIntent, 4321);
        }
    }

    /**
     * Timer tasks run on a background thread, so the task posts to a Handler bound to the calling
     * thread's Looper before touching views. Calling stopRefreshTimer first leaves only one
     * timeout pending. Example: no result within 5000 ms after a refresh starts, so the indicator
     * is cleared.
     */
    private void startRefreshTimer() {
        final Handler handler = new Handler();
        // Stops the refresh indicator if it is still spinning after the timeout
        final Runnable updateUIRunnable = new Runnable() {
            @Override
            public void run() {
                if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
                    stopRefreshTimer();
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        };

        stopRefreshTimer();
        mRefreshTimer = new Timer();
        mRefreshTimerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(updateUIRunnable);
            }
        };
        mRefreshTimer.schedule(mRefreshTimerTask, 5000);
    }

    /**
     * Can be called repeatedly or before any start. The cancelled objects stay in the fields until
     * the next start replaces them.
     */
    private void stopRefreshTimer() {
        if (mRefreshTimerTask != null)
            mRefreshTimerTask.cancel();
        if (mRefreshTimer != null)
            mRefreshTimer.cancel();
    }

    /**
     * The progress change is applied with no animator, then the default animator is installed for
     * later changes.
     */
    public void updateDownloadProgress(String topic, int progress) {
        mRecyclerView.setItemAnimator(null);
        ((NewsListAdapter) mRecyclerView.getAdapter()).updateDownloadProgress(topic, progress);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * Uses the first visible position cached by the last onScrolled call, 0 before any scroll,
     * with the last visible position read now.
     */
    public void blinkNotConfirmed() {
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
            ((NewsListAdapter) mRecyclerView.getAdapter()).blinkNotConfirmed(mFirstVisibleItem, ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findLastVisibleItemPosition());
        }
    }

    /**
     * Maps the message type to a detail activity; any other type opens nothing.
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
            }

            if (intent != null) {
                intent.putExtra("topic", topic);
                intent.putExtra("calling_activity", 0);
                getActivity().startActivityForResult(intent, 4321);
            }
        }
    }

    /**
     * Comment clicks without a topic are ignored.
     */
    public class OnNewsCommentClickedListener implements NewsCommentClickedListener {
        @Override
        public void onClickedOnNewsComment(String topic, MessageType type) {
            if (topic != null) {
                goToChat(topic);
            }
        }
    }

    /**
     * Reads the topic from the clicked view's tag and opens VideoActivity only if the stored news
     * item's media is a video, passing NEWS_TEXT as the type.
     */
    public class OnVideoClickedListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String topic = (String) v.getTag();
            News news = DbNewsManager.getNewsWithTopic(topic);
            if (topic != null && news != null && news.getMedia().getType() == MediaType.VIDEO) {
                Intent videoIntent = new Intent(getActivity(), VideoActivity.class);
                videoIntent.putExtra("media_src", news.getMedia().getSrc());
                videoIntent.putExtra("topic", news.getTopic());
                videoIntent.putExtra("type", MessageType.NEWS_TEXT.getValue());
                getActivity().startActivity(videoIntent);
            }
        }
    }

    /**
     * When online, does the same reset as setUpdating but calls getNews with refresh set, which in
     * "all" mode goes to the network and with a tag rereads the database. When offline it stops
     * the spinner and shows a toast, keeping the list.
     */
    private class NewsSwipeRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

        @Override
        public void onRefresh() {
            if (ConnectionDetector.isConnected()) {
                ((NewsListAdapter) mRecyclerView.getAdapter()).clear();
                mMessagesPreviousTotal = 0;
                mLoadingItems = true;
                mMoreItemsAvailable = true;
                if (MainActivity.MAIN_NEWS_FRAGMENT_INDEX >= 0)
                    ((MainActivity) getActivity()).resetBottomNotification(MainActivity.MAIN_NEWS_FRAGMENT_INDEX);
                mSwipeRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startRefreshTimer();
                        mSwipeRefreshLayout.setRefreshing(true);
                        getNews(4102358400000000L, true);
                    }
                }, 50);
            } else {
                stopRefreshTimer();
                mSwipeRefreshLayout.setRefreshing(false);
                Toaster.showToastShort(getActivity().findViewById(android.R.id.content), R.string.no_internet_connection);
            }
        }
    }

    /**
     * Pauses image loading while scrolling and triggers paging near the end of the list.
     */
    private class MyOnScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Any vertical movement pauses Glide requests; a zero dy resumes them.
            if (Math.abs(dy) > 0) {
                GlideApp.with(MyApplication.Companion.getContext()).pauseRequests();
            } else {
                GlideApp.with(MyApplication.Companion.getContext()).resumeRequests();
            }

            if (!mMutex) {
                mMutex = true;
                mVisibleItemCount = mRecyclerView.getChildCount();
                mTotalItemCount = mRecyclerView.getLayoutManager().getItemCount();
                mFirstVisibleItem = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                // Example: loading with a previous total of 0 and 20 items now clears loading and
                // records 20. Next, with 20 items, first visible 5 and 6 visible, 20 - 11 = 9 is
                // at most 10, so older items load from the oldest timestamp.
                if (mLoadingItems) {
                    if (mTotalItemCount > mMessagesPreviousTotal) {
                        mLoadingItems = false;
                        mMessagesPreviousTotal = mTotalItemCount;
                    }
                } else if (mMoreItemsAvailable && (mTotalItemCount - (mFirstVisibleItem + mVisibleItemCount)) <= 10) {
                    mLoadingItems = true;

                    getNews(((NewsListAdapter) mRecyclerView.getAdapter()).getOldestTimestamp(), false);
                    // Recorded after getNews using the total read before the call, so items it
                    // added synchronously count as a finished load on the next scroll.
                    mMessagesPreviousTotal = mTotalItemCount;
                }
                mMutex = false;
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // Resumes image loading once scrolling stops.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                GlideApp.with(MyApplication.Companion.getContext()).resumeRequests();
            }
        }
    }
}
