/*
 * Opens at one image or video message and fills a swipeable pager with up to one chunk of media
 * messages around it from the local chat store. Swiping onto the last page appends newer messages,
 * and swiping onto the first page prepends older ones, which keeps the same message in view. Each
 * direction stops querying after a chunk comes back short. The shown message id and the
 * blocked-messages flag are saved across recreation, so the pager reopens on the last selected
 * page.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import java.util.Collections;
import java.util.List;

import team.uplink.app.R;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.adapters.misc.MediaPagerAdapter;
import team.uplink.app.ui.controller.fragments.misc.VideoFragment;
import team.uplink.app.ui.objects.views.ViewPagerFixed;

/**
 * Shows a pager with the image and video messages of a chat, loading more of them
 * in chunks when the first or last page is reached.
 */
public class MediaPagerActivity extends BaseActivity {
	public static final int CALLING_ACTIVITY_MAIN = 0;
    public static final int CALLING_ACTIVITY_NEWS_LIST = 1;
    public static final int CALLING_ACTIVITY_OTHER = 2;
	public static final String NEWS_FLIPPER_INTENT_CALLING_ACTIVITY = "calling_activity";
	/**
	 * An index below this value triggers loading older messages; with 1 that happens only on page
	 * 0.
	 */
	private static final int PAGER_LOADING_THRESHOLD = 1;
	/**
	 * Number of messages requested per load; a result smaller than this means that direction has
	 * nothing more.
	 */
	private static final int PAGER_LOADING_CHUNKS = 10;

	private ViewPagerFixed mPager;
	private MediaPagerAdapter mPagerAdapter;
	/**
	 * Updated on every page selection, so the saved state points at the message currently on
	 * screen.
	 */
	private String mId;
	private boolean mWithBlocked;
	private String mTopic;
	private String mCurrentId;
	private boolean mNewerNewsAvailable;
	private boolean mOlderNewsAvailable;
	private MediaPageChangedListener mPageChangedListener;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_news_flipper);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR );

		if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
			if (extras != null) {
				mId = extras.getString("id", null);
				// Defaults to true when the extra is absent.
				mWithBlocked = extras.getBoolean("withBlocked", true);

				if (mId != null) {
					mCurrentId = mId;
                    CommMessage m = DbChatsManager.getMessage(mId);
                    if (m != null) {
                        mTopic = m.getTopic();
                        mOlderNewsAvailable = true;
                        mNewerNewsAvailable = true;
                        List<CommMessage> items = DbChatsManager.getImageMessagesAroundTime(m, PAGER_LOADING_CHUNKS, mWithBlocked);

                        mPagerAdapter = new MediaPagerAdapter(getSupportFragmentManager(), items);
                        mPager = findViewById(R.id.news_flipper_pager);
                        mPager.setAdapter(mPagerAdapter);
                        // Positions the pager on the opened message within the loaded chunk,
                        // without a scroll animation.
                        mPager.setCurrentItem(items.indexOf(m), false);
                    } else {
                        finish();
                    }
				} else {
					finish();
				}
			} else {
				finish();
			}
		} else {
			// After recreation the pager is rebuilt around the last selected message rather than
			// the one originally opened.
			mId = savedInstanceState.getString("id", null);
			mWithBlocked = savedInstanceState.getBoolean("withBlocked", true);

			if (mId != null) {
                CommMessage m = DbChatsManager.getMessage(mId);
                if (m != null) {
                    mTopic = m.getTopic();
                    mOlderNewsAvailable = true;
                    mNewerNewsAvailable = true;
                    List<CommMessage> items = DbChatsManager.getImageMessagesAroundTime(m, PAGER_LOADING_CHUNKS, mWithBlocked);

                    mPagerAdapter = new MediaPagerAdapter(getSupportFragmentManager(), items);
                    mPager = findViewById(R.id.news_flipper_pager);
                    mPager.setAdapter(mPagerAdapter);
                    mPager.setCurrentItem(items.indexOf(m), false);
                } else {
                    finish();
                }
			} else {
				finish();
			}
		}
    }

    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("id", mId);
		outState.putBoolean("withBlocked", mWithBlocked);
	}

    @Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mId = savedInstanceState.getString("id", null);
		mWithBlocked = savedInstanceState.getBoolean("withBlocked", true);

		if (mId != null) {
			CommMessage m = DbChatsManager.getMessage(mId);
			if (m != null) {
				mTopic = m.getTopic();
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

		// onPause drops the listener, so each resume registers a fresh one and it is never added
		// twice.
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

    @Override
	public boolean dispatchTouchEvent(MotionEvent event){
		// An IllegalArgumentException thrown while dispatching a touch event is swallowed and the
		// event is reported as handled, so the activity keeps running.
		try {
			return super.dispatchTouchEvent( event );
		}
		catch ( IllegalArgumentException ex ) {
			return true;
		}
	}

	public class MediaPageChangedListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageSelected(int index) {
			mId = mPagerAdapter.getMessageIdAt(index);

            // A selected video page is told it has become the current page.
            if (mPagerAdapter.getItemType(index) == MessageType.VIDEO) {
                ((VideoFragment) mPagerAdapter.getItem(index)).onPageChanged();
            }

			// The end check runs first. If the pager holds a single item, page 0 is both the last
			// page and below the threshold, so only newer messages are loaded.
			if ((index == mPagerAdapter.getCount() - 1) && mNewerNewsAvailable) { // it's at the end

				List<CommMessage> messages = DbChatsManager.getNewerImageMessages(mPagerAdapter.geLastItem(), PAGER_LOADING_CHUNKS, mWithBlocked);

				// Example: asking for 10 and getting 4 adds those 4 and stops any further loading
				// of newer messages.
				if (messages.size() < PAGER_LOADING_CHUNKS) {
					mNewerNewsAvailable = false;
				}

				if (messages.size() > 0) {
					// The order is reversed before the messages are handed to the adapter; false
					// appends them after the current last item.
					Collections.reverse(messages);
					mPagerAdapter.addMessages(messages, false);
				}

			} else if ((index < PAGER_LOADING_THRESHOLD) && mOlderNewsAvailable) { // it's at the begin

				List<CommMessage> messages = DbChatsManager.getOlderImageMessages(mPagerAdapter.getFirstItem(), PAGER_LOADING_CHUNKS, mWithBlocked);

				if (messages.size() < PAGER_LOADING_CHUNKS) {
					mOlderNewsAvailable = false;
				}

				if (messages.size() > 0) {
					Collections.reverse(messages);
					mPagerAdapter.addMessages(messages, true);
					// Prepending shifts every page, so the index moves by the number added.
					// Example: on page 0 with 10 older messages added, page 10 keeps the same
					// message on screen.
					mPager.setCurrentItem(index + messages.size(), false);
				}
			}
		}
	}
}
