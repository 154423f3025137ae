/*
 * Shows a paged tutorial with Previous and Next buttons, and when opened on first start it leads
 * on to the main screen afterwards. The first-start flag comes from the intent extras, or from
 * saved state after recreation; when it is set, the tutorial_seen preference is stored as true. A
 * page-change listener keeps mCurrentPage in step with the pager and updates the buttons. The
 * buttons move the pager, and Next on page 4 or later leaves through onBackPressed, which starts
 * MainActivity only on first start.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.view.IconicsImageView;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.objects.views.ViewPagerFixed;

public class TutorialActivity extends AppCompatActivity implements View.OnClickListener {

    private ViewPagerFixed mViewPager;
    private CustomPagerAdapter mAdapter;
    /**
     * True when the tutorial was opened on first start; it decides whether leaving opens
     * MainActivity and is kept in saved state under the first_start string key.
     */
    private boolean mFirstStart;

    /**
     * View tags that let the single onClick tell the Previous and Next buttons apart.
     */
    private final static int PREVIOUS_TAG = 0;
    private final static int NEXT_TAG = 1;

    /**
     * Index of the shown page, reset to 0 in onCreate and then updated only by
     * OnPageChangeListener; the buttons read it to pick their target page.
     */
    private int mCurrentPage;

    private View mPreviousLayout;
    private View mNextLayout;
    private IconicsImageView mNextIv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial);

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras != null) {
                mFirstStart = extras.getBoolean(getString(R.string.first_start), false);
            }
        } else {
            mFirstStart = savedInstanceState.getBoolean(getString(R.string.first_start), false);
        }

        // on first start, remember that the tutorial was seen
        if(mFirstStart == true) {
            // apply() writes the preference in the background, so onCreate does not wait on disk.
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.Companion.getContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(MyApplication.Companion.getContext().getString(R.string.tutorial_seen), true);
            editor.apply();
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mAdapter = new CustomPagerAdapter(this);
        mViewPager = (ViewPagerFixed) findViewById(R.id.pager);
        mViewPager.setAdapter(mAdapter);
        // Page changes, whether swiped or set by the buttons, go through this listener, so
        // mCurrentPage and the button state stay in step.
        mViewPager.addOnPageChangeListener(new OnPageChangeListener());
        mCurrentPage = 0;

        initSwitchingButtons();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(getString(R.string.first_start), mFirstStart);
    }

    @Override
    public void onBackPressed() {


        // Only a first start leads on to MainActivity; otherwise finishing returns to the previous
        // activity on the back stack.
        if(mFirstStart == true) {
            // open Main activity
            Intent mainActivityIntent = new Intent(this, MainActivity.class);
            startActivity(mainActivityIntent);
        }

        finish();
    }

    class CustomPagerAdapter extends PagerAdapter {

        Context mContext;
        LayoutInflater mLayoutInflater;

        /**
         * One drawable resource id per page; getCount and instantiateItem both index into this
         * array, so the page count equals its length.
         */
        int[] mResources = new int[]{};

        public CustomPagerAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // return number of tutorial pictures
            return mResources.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so an identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = mLayoutInflater.inflate(R.layout.tutorial_pager_item, container, false);

            TextView textView = (TextView) itemView.findViewById(R.id.tut_text);
            ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);
            imageView.setImageResource(mResources[position]);

            // The text view is cleared, so each page shows only its image.
            textView.setText("");

            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast requires the root view of tutorial_pager_item to be a RelativeLayout.
            container.removeView((RelativeLayout) object);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_tutorial, menu);
        return true;
    }

    public class OnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        @Override
        public void onPageSelected(final int position) {
            mCurrentPage = position;
            updateSwitchingButtons();
        }

    }

    private void initSwitchingButtons() {
        mPreviousLayout = findViewById(R.id.create_opinion_previous_layout);
        mNextLayout = findViewById(R.id.create_opinion_next_layout);
        mNextIv = (IconicsImageView) findViewById(R.id.create_opinion_next_item_icon);

        mPreviousLayout.setTag(PREVIOUS_TAG);
        mPreviousLayout.setOnClickListener(this);
        mNextLayout.setTag(NEXT_TAG);
        mNextLayout.setOnClickListener(this);

        mNextIv.setIcon(new IconicsDrawable(MyApplication.Companion.getContext()).icon(CommunityMaterial.Icon.cmd_arrow_right));
    }

    private void updateSwitchingButtons() {
        // Page 0 hides Previous; page 4 or later shows a check icon on Next to mark the end; pages
        // 1 to 3 show both buttons with the right arrow. For example, moving from page 3 to page 4
        // swaps the arrow for the check.
        if(mCurrentPage == 0) {
            // first tutorial piece
            mPreviousLayout.setVisibility(View.GONE);
            mNextLayout.setVisibility(View.VISIBLE);
            mNextIv.setIcon(new IconicsDrawable(MyApplication.Companion.getContext()).icon(CommunityMaterial.Icon.cmd_arrow_right));
        } else if(mCurrentPage >= 4) {
            // last piece
            mPreviousLayout.setVisibility(View.VISIBLE);
            mNextLayout.setVisibility(View.VISIBLE);
            mNextIv.setIcon(new IconicsDrawable(MyApplication.Companion.getContext()).icon(CommunityMaterial.Icon.cmd_check));
        } else {
            mPreviousLayout.setVisibility(View.VISIBLE);
            mNextLayout.setVisibility(View.VISIBLE);
            mNextIv.setIcon(new IconicsDrawable(MyApplication.Companion.getContext()).icon(CommunityMaterial.Icon.cmd_arrow_right));
        }
    }


    @Override
    public void onClick(View v) {
        // The tags were stored as Integer in initSwitchingButtons; the cast unboxes them for the
        // switch.
        int viewTag = (int) v.getTag();
        switch (viewTag) {
            case PREVIOUS_TAG:
                if(mCurrentPage > 0) {
                    mViewPager.setCurrentItem(mCurrentPage - 1, true);
                }
                break;
            case NEXT_TAG:
                // On page 2, Next moves to page 3. On page 4, it calls onBackPressed, which may
                // open MainActivity and then finishes.
                if(mCurrentPage < 4) {
                    // can go next
                    mViewPager.setCurrentItem(mCurrentPage + 1, true);
                } else {
                    // last slide - leave like the back button does
                    onBackPressed();
                }
                break;
            default:
                break;
        }
    }
}
