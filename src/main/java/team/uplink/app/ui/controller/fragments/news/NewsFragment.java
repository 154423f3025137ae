/*
 * Displays a single news item looked up in the local database by the id given to newInstance,
 * filling in title, text, date, source and an optional image. It also adds a bottom bar with a
 * like button and a discussion-board button. onCreateView drives everything: it loads the News,
 * builds the view, and only when the item was found sets up the buttons, the toolbar and a scroll
 * listener that hides the bar while scrolling down and shows it while scrolling up. The loaded
 * News and the bar are kept in fields so the click listener can toggle, save and send the like
 * state.
 */
package team.uplink.app.ui.controller.fragments.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.manager.db.DbNewsManager;
import team.uplink.app.model.manager.messages.NewsManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.ui.controller.activities.chat.BoardMessagingActivity;
import team.uplink.app.ui.controller.activities.news.NewsPagerActivity;
import team.uplink.app.ui.controller.helper.Toaster;
import team.uplink.app.ui.objects.views.skittles.BottomSkittlesItem;
import team.uplink.app.ui.objects.views.skittles.BottomSkittlesView;

public class NewsFragment extends Fragment {

    //region private variables

    private static final int SKITTLE_LIKE_INDEX = 0;
    private static final int SKITTLE_CHAT_INDEX = 1;

    /**
     * Root view inflated in onCreateView; initSkittles and initAppBar look up their children
     * through it, so both must run after the inflate.
     */
    private View mView;

    /**
     * Null when no stored item matches the id; every later use assumes it was found, which holds
     * because the buttons that reach it are only created in that case.
     */
    private News mNews;

    private BottomSkittlesView mSkittlesView;

    private static final String NEWS_ID = "NEWS_ID";

    //endregion

    //region constructor

    static public NewsFragment newInstance(String newsId) {
        NewsFragment fragment = new NewsFragment();

        Bundle args = new Bundle(1);
        args.putString(NEWS_ID, newsId);

        fragment.setArguments(args);

        return fragment;
    }

    //endregion

    //region public methods

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Read without a default, so the id is null if the fragment was not created through
        // newInstance.
        String id = getArguments().getString(NEWS_ID);

        mNews = DbNewsManager.getNewsWithTopic(id);
        
        mView = inflater.inflate(R.layout.fragment_news_item, container, false);

        // When no item is found the bare inflated layout is returned with no buttons or scroll
        // listener, though the read notice below is still sent.
        if(mNews != null) {
            TextView title = mView.findViewById(R.id.news_item_title_tv);
            TextView text = mView.findViewById(R.id.news_item_text_tv);
            TextView date = mView.findViewById(R.id.news_item_time_tv);
            TextView source = mView.findViewById(R.id.news_item_source_tv);

            ImageView image = mView.findViewById(R.id.news_item_image_iv);

            title.setText(mNews.getTitle());

            text.setText(mNews.getText());

            date.setText(DateHelper.getDateFormattedFromSeconds(mNews.getTimestamp()));

            source.setText(mNews.getCreatorName());

            // An image is requested only for a non-empty media source; the URL is built from that
            // source and the item's topic, and the placeholder covers both loading and failed
            // loads.
            if(mNews.getMedia() != null && mNews.getMedia().getSrc() != null && mNews.getMedia().getSrc().length()>0){
                GlideApp.with(MyApplication.Companion.getContext())
                        .load(MediaUtils.getNewsMediaGlideUrl(mNews.getMedia().getSrc(),mNews.getTopic()))
                        .error(R.drawable.group_image_placeholder)
                        .placeholder(R.drawable.group_image_placeholder)
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(image);
            }
            else {
                // Clearing to transparent keeps the image view from showing stale content when
                // there is no media.
                image.setImageResource(android.R.color.transparent);
            }

            // initSkittles must come before the scroll listener is attached, because the listener
            // dereferences mSkittlesView on the first scroll.
            initSkittles();
            initAppBar();

            NestedScrollView scrollView = mView.findViewById(R.id.scroll);
            scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView nestedScrollView, int i, int i1, int i2, int i3) {
                    // i1 is the new vertical offset and i3 the previous one. A smaller offset
                    // means the user scrolled up and the bar is shown, a larger one hides it, and
                    // equal offsets (horizontal-only scrolling) leave it as is. For example, going
                    // from 300 to 250 shows the bar.
                    if (i1 < i3) {
                        if(!mSkittlesView.areSkittlesVisible()) {
                            mSkittlesView.showSkittles();
                        }
                    } else if (i1 > i3){
                        if(mSkittlesView.areSkittlesVisible()) {
                            mSkittlesView.hideSkittles();
                        }
                    }
                }
            });

        }

        // Sent on every view creation with the raw id, whether or not the item was found locally.
        NewsManager.sendNewsRead(null,id);

        return mView;
    }

    private void initSkittles() {
        mSkittlesView = mView.findViewById(R.id.news_item_skittles_view);
        mSkittlesView.setSkittlesOnStartVisible(true);
        mSkittlesView.addOnClickListener(new OnSkittleClickListener());

        // The like button starts accent-coloured when the item is already liked and grey
        // otherwise, matching the two colours the click handler switches between.
        if (mNews.isLike()) {
            mSkittlesView.addSkittleView(new BottomSkittlesItem(getContext(), CommunityMaterial.Icon2.cmd_thumb_up, R.color.white, R.color.accent, SKITTLE_LIKE_INDEX));
        } else {
            mSkittlesView.addSkittleView(new BottomSkittlesItem(getContext(), CommunityMaterial.Icon2.cmd_thumb_up, R.color.white, R.color.grey, SKITTLE_LIKE_INDEX));
        }
        mSkittlesView.addSkittleView(new BottomSkittlesItem(getContext(), FontAwesome.Icon.faw_comments, R.color.white, R.color.accent, SKITTLE_CHAT_INDEX));
    }

    private void initAppBar() {
        // The cast requires the host activity to be NewsPagerActivity; any other host throws
        // ClassCastException here.
        final Toolbar toolbar = mView.findViewById(R.id.news_item_toolbar);
        ((NewsPagerActivity)getActivity()).setSupportActionBar(toolbar);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    //endregion

    //region custom classes

    public class OnSkittleClickListener implements View.OnClickListener {

        public OnSkittleClickListener() {
            super();
        }

        @Override
        public void onClick(View view) {

            // The tag must be an Integer equal to one of the index constants; any other value
            // matches no case and the click is ignored.
            int tag = (int) view.getTag();

            switch (tag) {
                case SKITTLE_LIKE_INDEX:
                    // Each toggle updates the in-memory item, writes it back to the local
                    // database, sends the new state with the topic through NewsManager, then
                    // recolours the button, so screen and stored state stay in step.
                    if(mNews.isLike()) {
                        mNews.setLike(false);
                        DbNewsManager.insertNews(mNews,false);
                        NewsManager.sendNewsLike(null,mNews.getTopic(),false);
                        mSkittlesView.setCustomColors(R.color.white, R.color.grey, SKITTLE_LIKE_INDEX);
                    }
                    else{
                        mNews.setLike(true);
                        DbNewsManager.insertNews(mNews,false);
                        NewsManager.sendNewsLike(null,mNews.getTopic(),true);
                        mSkittlesView.setCustomColors(R.color.white, R.color.accent, SKITTLE_LIKE_INDEX);
                    }
                    break;
                case SKITTLE_CHAT_INDEX:

                    // Only an active board opens the messaging screen, which receives the item's
                    // topic under the "topic" extra; otherwise a short toast appears on the
                    // activity's content view.
                    if(mNews.isBoardActive()) {
                        final Intent myIntent = new Intent(MyApplication.Companion.getContext(), BoardMessagingActivity.class);

                        myIntent.putExtra("topic", mNews.getTopic());

                        getActivity().startActivity(myIntent);
                    }
                        else{
                        Toaster.showToastShort(getActivity().findViewById(android.R.id.content), R.string.news_board_inactive);
                    }
            }
        }
    }

    //endregion
}
