/*
 * Pages through a news item's media attachments in a ViewPager, starting at the attachment whose
 * source matches the media_src extra. With a topic the news comes from the local database; without
 * one it is parsed from a JSON extra with Gson, and mIsNormalItem is set to false for the pager
 * adapter. FILE attachments are removed before paging. The screen finishes when the news, the
 * source or the attachment list is missing. While the screen is resumed, a page listener keeps the
 * current position up to date.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import team.uplink.app.R;
import team.uplink.app.model.manager.db.DbNewsManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.objects.media.BaseMedia;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.adapters.misc.AttachmentsPagerAdapter;
import team.uplink.app.ui.objects.views.ViewPagerFixed;

public class AttachmentsActivity extends BaseActivity {

    private News mNews;
    private String mTopic, mSrc;
    /**
     * False when the news was built from JSON rather than loaded by topic. It is passed to
     * AttachmentsPagerAdapter.
     */
    private boolean mIsNormalItem = true;
    private ViewPagerFixed mPager;
    /**
     * Index into the attachment list after FILE entries are removed. It stays 0 when no source
     * matches.
     */
    private int mCurrentPosition;

    private MediaPageChangedListener mPageChangedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_flipper);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        mTopic = null;
        String newsJson = null;
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mTopic = extras.getString("topic", null);
                mSrc = extras.getString("media_src", null);
                newsJson = extras.getString("json", null);
            }
        } else {
            mTopic = savedInstanceState.getString("topic", null);
            mSrc = savedInstanceState.getString("media_src", null);
            newsJson = savedInstanceState.getString("json", null);
        }

        // With no topic, the JSON extra is the only source. Gson returns null for a null string,
        // and the check below then finishes the screen.
        if (mTopic == null) {
            Gson gson = new GsonBuilder()
                    .create();
            mNews = gson.fromJson(newsJson, News.class);
            mIsNormalItem = false;
        } else {
            mNews = DbNewsManager.getNewsWithTopic(mTopic);
        }

        if (mNews == null || mSrc == null) {
            finish();
        } else {
            if(mNews.getAttachments() != null) {

                // Removes FILE entries in place. The i-- re-checks the index that the next element
                // has moved into, so types [FILE, FILE, X] become [X] and the second FILE is not
                // skipped.
                for(int i= 0; i< mNews.getAttachments().size(); i++)
                    if(((BaseMedia) mNews.getAttachments().get(i)).getType() == MediaType.FILE) {
                        mNews.getAttachments().remove(i);
                        i--;
                    }

                // Sources are matched ignoring case. The first match wins, and with none the pager
                // opens at position 0.
                for (int i = 0; i < mNews.getAttachments().size(); i++)
                    if (((BaseMedia) mNews.getAttachments().get(i)).getSrc().equalsIgnoreCase(mSrc)) {
                        mCurrentPosition = i;
                        break;
                    }

                AttachmentsPagerAdapter mNewsFlipperPagerAdapter = new AttachmentsPagerAdapter(getSupportFragmentManager(), mNews, mIsNormalItem);
                mPager = findViewById(R.id.news_flipper_pager);
                mPager.setAdapter(mNewsFlipperPagerAdapter);
                // false jumps to the page without a scroll animation.
                mPager.setCurrentItem(mCurrentPosition, false);
            } else {

                finish();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("topic", mTopic);
        savedInstanceState.putString("media_src", mSrc);

        Gson gson = new GsonBuilder()
                .create();
        // The news is also saved as JSON, so a recreation without a topic can rebuild it in
        // onCreate.
        savedInstanceState.putString("json", gson.toJson(mNews));
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mTopic = savedInstanceState.getString("topic", null);
        mSrc = savedInstanceState.getString("media_src", null);

        savedInstanceState.getString("json", null);

        // With both a topic and a source, the news and the starting position are worked out again
        // from the database, using the same FILE filtering and source matching as onCreate.
        if (mTopic != null && mSrc != null) {
            mNews = DbNewsManager.getNewsWithTopic(mTopic);

            for(int i= 0; i< mNews.getAttachments().size(); i++)
                if(((BaseMedia) mNews.getAttachments().get(i)).getType() == MediaType.FILE) {
                    mNews.getAttachments().remove(i);
                    i--;
                }

            for (int i = 0; i < mNews.getAttachments().size(); i++)
                if (((BaseMedia) mNews.getAttachments().get(i)).getSrc().equalsIgnoreCase(mSrc)) {
                    mCurrentPosition = i;
                    break;
                }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The listener is recreated because onPause sets it to null. It is added only when the
        // pager exists, since onCreate may finish before creating one.
        if (mPageChangedListener == null) {
            mPageChangedListener = new MediaPageChangedListener();
        }

        if (mPager != null) {
            mPager.addOnPageChangeListener(mPageChangedListener);
        }
    }

    @Override
    protected void onPause() {
        if (mPager != null && mPageChangedListener != null) {
            mPager.removeOnPageChangeListener(mPageChangedListener);
            mPageChangedListener = null;
        }

        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Keeps mCurrentPosition in step with the page the user swipes to. The other two callbacks do
     * nothing.
     */
    public class MediaPageChangedListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            mCurrentPosition = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

}
