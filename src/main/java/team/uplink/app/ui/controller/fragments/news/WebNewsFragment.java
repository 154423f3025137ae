/*
 * Displays one news item whose text is a URL, loaded in a WebView inside a SwipeRefreshLayout.
 * onCreateView configures the WebView only when the news and its text exist, then schedules the
 * first load through setUpdating. setUpdating turns the refresh indicator on and loads the URL,
 * and the WebViewClient turns the indicator off when a page finishes. onStart and onStop add and
 * remove a scroll listener that allows pull-to-refresh only at the top of the page. onResume
 * installs the refresh listener and restarts a load that was still spinning when the fragment
 * returns. The skittles work as in the PDF view.
 */
package team.uplink.app.ui.controller.fragments.news;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.manager.db.DbNewsManager;
import team.uplink.app.model.manager.messages.NewsManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.ui.controller.activities.chat.BoardMessagingActivity;
import team.uplink.app.ui.controller.activities.news.NewsPagerActivity;
import team.uplink.app.ui.controller.helper.Toaster;
import team.uplink.app.ui.objects.views.skittles.BottomSkittlesItem;
import team.uplink.app.ui.objects.views.skittles.BottomSkittlesView;

/**
 * {@link Fragment} subclass.
 * Use the {@link WebNewsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class WebNewsFragment extends Fragment {

    /**
     * Argument key under which newInstance stores the news ID and onCreateView reads it back.
     */
    private static final String NEWS_ID = "NEWS_ID";

    /**
     * Indices given to the skittle items and matched against the clicked view's tag in
     * OnSkittleClickListener.
     */
    private static final int SKITTLE_LIKE_INDEX = 0;
    private static final int SKITTLE_CHAT_INDEX = 1;

    //
    // Fields
    //

    private View mView;
    private WebView mWebView;
    /**
     * Kept so that onStop removes exactly the listener instance added in onStart.
     */
    private ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener;
    private BottomSkittlesView mSkittlesView;

    private News mNews;

    /**
     * Stays null when the news or its text is missing; every lifecycle method treats null as
     * "nothing set up" and returns early.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * True from onCreateView until the first onResume, so that onResume can tell a fresh creation
     * from a return to the fragment.
     */
    private boolean mOnCreateCalled;

    public WebNewsFragment() {
        // Required empty public constructor
    }

    /**
     * Uses a factory method to provide an instance of this fragment with the requested post in the arguments.
     *
     * @param newsId News ID parameter.
     * @return A new instance of fragment WebNewsFragment.
     */
    public static WebNewsFragment newInstance(final String newsId) {

        final WebNewsFragment fragment = new WebNewsFragment();
        final Bundle args = new Bundle(1);
        args.putString(NEWS_ID, newsId);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Expects arguments set by newInstance; without them this call throws.
        final String newsId = getArguments().getString(NEWS_ID);
        mNews = DbNewsManager.getNewsWithTopic(newsId);

        // Inflate the layout for this fragment
        this.mView = inflater.inflate(R.layout.fragment_news_web_item, container, false);

        final TextView titleTv = (TextView) mView.findViewById(R.id.news_item_title_tv);

        // The text must be non-null because it is the URL that setUpdating loads.
        if (mNews != null && mNews.getText() != null) {
            titleTv.setText(mNews.getTitle());
            mSwipeRefreshLayout = (SwipeRefreshLayout) mView.findViewById(R.id.news_srl);
            mWebView = (WebView) mView.findViewById(R.id.news_webview);
            mWebView.getSettings().setJavaScriptEnabled(true);
            // Wide viewport with overview mode fits the page width to the screen. Pinch zoom is
            // enabled while the on-screen zoom buttons are hidden.
            mWebView.getSettings().setUseWideViewPort(true);
            mWebView.getSettings().setLoadWithOverviewMode(true);
            mWebView.setWebChromeClient(new WebChromeClient());
            mWebView.getSettings().setLoadsImagesAutomatically(true);
            // Replaces the WebView's default user agent with a fixed mobile browser string.
            mWebView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 4.4; Nexus 5 Build/_BuildID_) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36");
            mWebView.getSettings().setBuiltInZoomControls(true);
            mWebView.getSettings().setDisplayZoomControls(false);
            mWebView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(final WebView view, final String url) {

                    super.onPageFinished(view, url);

                    // Runs for every finished page, including later navigations. The refresh
                    // indicator is cleared only if it is on.
                    final SwipeRefreshLayout swipeRef = mSwipeRefreshLayout;
                    if (swipeRef.isRefreshing()) {
                        swipeRef.setRefreshing(false);
                    }

                }
            });

            initSkittles();
            initAppBar();
        }

        //send msg-news-read
        NewsManager.sendNewsRead(null, newsId);

        // The first load is scheduled only when the views were set up above.
        if (mSwipeRefreshLayout != null) {
            setUpdating();
        }

        mOnCreateCalled = true;

        return mView;
    }

    private void setUpdating() {

        // Runs on the UI thread after 50 ms. It turns the indicator on and loads the news text as
        // a URL; onPageFinished turns the indicator off.
        mSwipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                mWebView.loadUrl(mNews.getText());
            }
        }, 50);
    }

    @Override
    public void onResume() {

        super.onResume();

        // Nothing to wire when the news or its URL was missing.
        if (mSwipeRefreshLayout == null) {
            return;
        }

        // A pull shows the library's indicator. When connected, the indicator is reset and
        // setUpdating turns it on again 50 ms later and reloads. When offline, it stops and a
        // toast is shown.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(ConnectionDetector.isConnectingToInternet(MyApplication.Companion.getContext())) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    setUpdating();
                }else{
                    mSwipeRefreshLayout.setRefreshing(false);
                    Toaster.showToastShort(getActivity().findViewById(android.R.id.content), R.string.no_internet_connection);
                }
            }
        });

        // Skipped on the resume that directly follows onCreateView. On later resumes, an indicator
        // still spinning means a load was left unfinished, so it is restarted.
        if(!mOnCreateCalled && mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()){
            mSwipeRefreshLayout.setRefreshing(false);
            setUpdating();
        }

        // Cleared so that every following resume counts as a return.
        mOnCreateCalled = false;
    }

    @Override
    public void onStart() {

        super.onStart();

        if (mSwipeRefreshLayout == null) {
            return;
        }


        // Pull-to-refresh is enabled only while the WebView is scrolled to the top. For example,
        // scrollY 0 enables it and scrollY 120 disables it, so pulling down inside a scrolled page
        // scrolls instead of refreshing.
        mSwipeRefreshLayout.getViewTreeObserver().addOnScrollChangedListener(mOnScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {

            @Override
            public void onScrollChanged() {
                if (mWebView.getScrollY() == 0) {
                    mSwipeRefreshLayout.setEnabled(true);
                } else
                    mSwipeRefreshLayout.setEnabled(false);
            }
        });
    }

    @Override
    public void onStop() {

        if (mSwipeRefreshLayout != null) {
            // Removes the same listener instance added in onStart.
            mSwipeRefreshLayout.getViewTreeObserver().removeOnScrollChangedListener(mOnScrollChangedListener);
        }
        super.onStop();
    }

    /**
     * Init news skittles.
     */
    private void initSkittles() {

        // Requires mNews to be non-null. The like item starts accent when liked and grey
        // otherwise; the chat item is always accent.
        mSkittlesView = (BottomSkittlesView) mView.findViewById(R.id.news_item_skittles_view);
        mSkittlesView.setSkittlesOnStartVisible(true);
        mSkittlesView.addOnClickListener(new OnSkittleClickListener());

        if(mNews.isLike()) {
            mSkittlesView.addSkittleView(new BottomSkittlesItem(getContext(), CommunityMaterial.Icon2.cmd_thumb_up, R.color.white,
                    R.color.accent, SKITTLE_LIKE_INDEX));
        } else {
            mSkittlesView.addSkittleView(new BottomSkittlesItem(getContext(), CommunityMaterial.Icon2.cmd_thumb_up, R.color.white,
                    R.color.grey, SKITTLE_LIKE_INDEX));
        }

        mSkittlesView.addSkittleView(new BottomSkittlesItem(getContext(), FontAwesome.Icon.faw_comments, R.color.white,
                R.color.accent, SKITTLE_CHAT_INDEX));
    }

    /**
     * Init appBar.
     */
    private void initAppBar() {

        // The cast requires the host to be a NewsPagerActivity.
        final Toolbar toolbar = (Toolbar) mView.findViewById(R.id.news_item_toolbar);
        ((NewsPagerActivity) getActivity()).setSupportActionBar(toolbar);
    }

    /**
     * On skittle click listener.
     */
    public class OnSkittleClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The tag must hold an Integer; values other than the two indices do nothing.
            int clickedIndex = (int) view.getTag();

            switch (clickedIndex) {
                case SKITTLE_LIKE_INDEX: {
                    // Flips the like flag, saves the news, sends the new state and recolours the
                    // item. For example, unliked becomes liked, sends true and turns accent.
                    if(mNews.isLike()) {
                        mNews.setLike(false);
                        DbNewsManager.insertNews(mNews, false);
                        NewsManager.sendNewsLike(null, mNews.getTopic(), false);
                        mSkittlesView.setCustomColors(R.color.white, R.color.grey, SKITTLE_LIKE_INDEX);
                    } else {
                        mNews.setLike(true);
                        DbNewsManager.insertNews(mNews, false);
                        NewsManager.sendNewsLike(null, mNews.getTopic(), true);
                        mSkittlesView.setCustomColors(R.color.white, R.color.accent, SKITTLE_LIKE_INDEX);
                    }
                    break;
                }
                case SKITTLE_CHAT_INDEX: {

                    // Opens the board chat for this topic only when the board is active; otherwise
                    // a short toast is shown.
                    if(mNews.isBoardActive()) {
                        final Intent intent = new Intent(MyApplication.Companion.getContext(), BoardMessagingActivity.class);
                        intent.putExtra("topic", mNews.getTopic());
                        getActivity().startActivity(intent);
                    } else {
                        Toaster.showToastShort(getActivity().findViewById(android.R.id.content), R.string.news_board_inactive);
                    }

                    break;
                }
            }
        }
    }

}
