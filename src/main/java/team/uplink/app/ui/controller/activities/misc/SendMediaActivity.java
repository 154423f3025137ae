/*
 * Lets the user review a batch of media items before sending: paging through them, writing a
 * caption for each, and deleting items. The items arrive as a JSON list in the launching intent or
 * the saved state. They are shown in a pager with a matching horizontal thumbnail strip, and are
 * returned to the caller as JSON with RESULT_OK when the enter button is pressed. mItems and
 * mCurrentPosition are the shared state: the page listener, the thumbnail callback, the text
 * watcher and the delete action all read or move the current index. Caption edits are written
 * straight into the item at that index. An emoji popup is attached to the caption field, and its
 * button is recoloured to show whether the popup is open.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mikepenz.iconics.IconicsColor;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.IconicsSize;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.view.IconicsImageView;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;

import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.objects.MediaRequestData;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.adapters.misc.SendMediaPagerAdapter;
import team.uplink.app.ui.controller.adapters.misc.ThumbnailsAdapter;
import team.uplink.app.ui.objects.listener.ThumbnailListener;
import team.uplink.app.ui.objects.views.ViewPagerFixed;

public class SendMediaActivity extends BaseActivity implements View.OnClickListener,
        ThumbnailListener, TextView.OnEditorActionListener, TextWatcher {

    private String mTopic;
    private String mOtherUser;
    private boolean mOtherUserActive;
    private List<MediaRequestData> mItems;
    SendMediaPagerAdapter mPagerAdapter;
    private ViewPagerFixed mPager;
    private boolean mMediaSent;
    /**
     * When false, the next afterTextChanged call is skipped instead of being copied into the
     * current item. It is cleared just before the field is filled by code, and that same callback
     * sets it back to true.
     */
    private boolean mEditText = true;
    private ThumbnailsAdapter mThumbnailsAdapter;
    /**
     * Index of the page whose caption the input field shows. It starts at 0 and is not written to
     * the saved state, so a recreated activity opens on the first page.
     */
    private int mCurrentPosition = 0;

    EmojiEditText mInputEt;
    FloatingActionButton mInputEnter;
    EmojiPopup mEmojiPopup;
    View mEmojiBtn;
    CardView mEmojiBtnCardView;
    IconicsImageView mEmojiBtnIv;
    private MediaPageChangedListener mPageChangedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_media);

        // A fresh launch reads the intent extras; a recreation reads the same keys back from the
        // bundle written by onSaveInstanceState.
        if (savedInstanceState == null){
            Bundle extras = getIntent().getExtras();
            if (extras != null){
                mTopic = extras.getString("topic", null);
                String json = extras.getString("json", "[]");
                // The anonymous TypeToken subclass carries the full List<MediaRequestData> type,
                // so Gson builds MediaRequestData elements rather than generic maps.
                mItems = new Gson().fromJson(json, new TypeToken<List<MediaRequestData>>(){}.getType());
                mOtherUserActive = extras.getBoolean("boolean_flag", true);
                // The other user's id is read only when the flag is false; otherwise mOtherUser
                // stays null.
                if (!mOtherUserActive){
                    mOtherUser = extras.getString("userId", null);
                }
            }
        } else {
            mTopic = savedInstanceState.getString("topic", null);
            String json = savedInstanceState.getString("json", "[]");
            mItems = new Gson().fromJson(json, new TypeToken<List<MediaRequestData>>(){}.getType());
            mOtherUserActive = savedInstanceState.getBoolean("boolean_flag", true);
            if (!mOtherUserActive){
                mOtherUser = savedInstanceState.getString("userId", null);
            }
        }

        // mTopic is tested first, so when no extras arrived and mItems is still null the size
        // check is never reached and the activity simply finishes. An empty list also finishes it.
        if (mTopic != null && mItems.size() > 0) {
            mPagerAdapter = new SendMediaPagerAdapter(
                    getSupportFragmentManager(), mItems);
            mPager = (ViewPagerFixed) findViewById(R.id.viewpager);
            mPager.setAdapter(mPagerAdapter);
            mPager.setCurrentItem(mCurrentPosition, false);
            RecyclerView thumbnailsRV = findViewById(R.id.thumbnails_rv);
            thumbnailsRV.setLayoutManager(new LinearLayoutManager(MyApplication.Companion.getContext(),
                    LinearLayoutManager.HORIZONTAL, false));
            thumbnailsRV.setItemAnimator(new DefaultItemAnimator());
            mThumbnailsAdapter = new ThumbnailsAdapter(mItems, this);
            thumbnailsRV.setAdapter(mThumbnailsAdapter);

            //Initialize the text edit
            mInputEt = (EmojiEditText) findViewById(R.id.message_prompt_et);
            // The activity itself handles editor actions and text changes; afterTextChanged is
            // what keeps each item's caption in step with the field.
            mInputEt.setOnEditorActionListener(this);
            mInputEt.addTextChangedListener(this);

            // Tapping the field while the emoji popup is open closes the popup and restores the
            // closed-state button colours.
            mInputEt.setOnClickListener(view -> {
                if (mEmojiPopup.isShowing()) {
                    changeEmojiKeyboard(R.color.primary, R.color.white);
                    mEmojiPopup.dismiss();
                }
            });

            mInputEnter = (FloatingActionButton) findViewById(R.id.message_prompt_enter);
            mInputEnter.setOnClickListener(this);
            // onClick switches on the tag value 10 to recognise this button as the send action.
            mInputEnter.setTag(10);
            mInputEnter.setBackgroundTintList(ContextCompat.getColorStateList(MyApplication.Companion.getContext(),
                    R.color.primary));
            mEmojiBtn = findViewById(R.id.messenger_emoji_btn);
            mEmojiBtnCardView = findViewById(R.id.messenger_emoji_btn_cv);
            mEmojiBtnIv = mEmojiBtn.findViewById(R.id.messenger_emoji_btn_iv);
            mEmojiBtnIv.setIcon(new IconicsDrawable(MyApplication.Companion.getContext())
                    .icon(CommunityMaterial.Icon.cmd_emoticon_happy_outline)
                    .color(IconicsColor.colorRes(R.color.primary))
                    .size(IconicsSize.dp(20)));

            // initEmojiView uses mInputEt, mEmojiBtn, mEmojiBtnCardView and mEmojiBtnIv, so it
            // must stay after the lookups above.
            initEmojiView();
            initToolbar();
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new listener is created when onPause dropped the previous one. It is attached on each
        // resume and detached on each pause, so it is never registered twice.
        if (mPageChangedListener == null){
            mPageChangedListener = new MediaPageChangedListener();
        }
        if (mPager != null){
            mPager.addOnPageChangeListener(mPageChangedListener);
        }
    }

    @Override
    protected void onPause() {

        if (mPager != null && mPageChangedListener != null){
            mPager.removeOnPageChangeListener(mPageChangedListener);
            mPageChangedListener = null;
        }

        super.onPause();
    }

    /**
     * Builds the popup on the activity root, bound to mInputEt. The soft keyboard closing and the
     * popup being dismissed both reset the button to its closed colours.
     */
    void initEmojiView() {
        mEmojiPopup = EmojiPopup.Builder.fromRootView(findViewById(R.id.activity_messenger_root)).setOnEmojiClickListener(
                (view, o) -> {

                }).setOnEmojiBackspaceClickListener(clickedView -> {

        }).setOnSoftKeyboardCloseListener(() -> {
            if (mEmojiPopup.isShowing()) {
                changeEmojiKeyboard(R.color.primary, R.color.white);
                mEmojiPopup.dismiss();
            }
        }).setOnSoftKeyboardOpenListener((keyBoardHeight) -> {

        }).setIconColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.grey)).
                setOnEmojiPopupDismissListener(() -> {
                    changeEmojiKeyboard(R.color.primary, R.color.white);
                }).build(mInputEt);

        // isShowing is read before toggle, so the colours chosen are those of the state after the
        // toggle: opening gives a white icon on a primary card, and closing gives a primary icon
        // on a white card.
        mEmojiBtn.setOnClickListener((v) -> {
            if (mEmojiPopup.isShowing()) {
                changeEmojiKeyboard(R.color.primary, R.color.white);
            } else {
                changeEmojiKeyboard(R.color.white, R.color.primary);
            }
            mEmojiPopup.toggle();
        });
        // The button starts in the closed state.
        changeEmojiKeyboard(R.color.primary, R.color.white);
    }

    /**
     * Tints the icon with toColor and the surrounding card with toBg. Both arguments are colour
     * resource ids, not colour values.
     */
    void changeEmojiKeyboard(int toColor, int toBg) {
        mEmojiBtnIv.getIcon().color(IconicsColor.colorRes(toColor));
        mEmojiBtnCardView.setCardBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), toBg));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The requested orientation is set to follow the sensor before the base class handles the
        // change.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Serialize the media items
        outState.putString("json", new GsonBuilder().create().toJson(mItems));
        outState.putString("topic", mTopic);
        outState.putBoolean("boolean_flag", mOtherUserActive);
        outState.putString("userId", mOtherUser);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Only the topic and items are read again here; the flag and the user id come from
        // onCreate.
        mTopic = savedInstanceState.getString("topic", null);
        String json = savedInstanceState.getString("json", "[]");
        mItems = new Gson().fromJson(json, new TypeToken<List<MediaRequestData>>(){}.getType());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu resource file.
        getMenuInflater().inflate(R.menu.send_media, menu);
        // Get the ActionView.
        MenuItem item = menu.findItem(R.id.item_delete);
        // Clicks on the item's custom action view do not reach onOptionsItemSelected on their own,
        // so they are forwarded to it here.
        final View deleteButton = item.getActionView();
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(item);
            }
        });
        return true;
    }

    protected void initToolbar(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar just installed by setSupportActionBar.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // Back finishes without setting a result, so the caller gets no JSON; only exitActivity
        // returns the items.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home: {
                // Up also closes without a result, running any shared-element return transition
                // first.
                supportFinishAfterTransition();
                return true;
            }
            case R.id.item_delete: {
                // After deleting, control breaks out to the super call, and its return value
                // becomes this method's result.
                deleteCurrentItem();
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Removes the shown item, rebuilds the pager adapter over the shorter list, then picks a valid
     * index and loads that item's caption. Example: with three items and index 2, removal leaves
     * two, and since 2 >= 2 the index moves to 1. With index 0, the index stays 0 and the page
     * shows what was the second item.
     */
    private void deleteCurrentItem() {
        mItems.remove(mCurrentPosition);
        if (mItems.size() > 0){
            mPagerAdapter = new SendMediaPagerAdapter(
                    getSupportFragmentManager(), mItems);
            mPager.setAdapter(mPagerAdapter);
            mThumbnailsAdapter.deleteItemAt(mCurrentPosition);
            if (mCurrentPosition >= mItems.size()){
                mCurrentPosition--;
            }
            mPager.setCurrentItem(mCurrentPosition, false);
            // Clearing the flag makes the afterTextChanged fired by setText below be skipped
            // rather than copied into the item.
            mEditText = false;
            mInputEt.setText(mItems.get(mCurrentPosition).getText());
            // Places the cursor at the end of the loaded caption.
            mInputEt.setSelection(mInputEt.getText().length());
        } else {
            //We deleted the only item. Exit the current view.
            exitActivity();
        }
    }

    public class MediaPageChangedListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {}

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            // Indexes outside the list are ignored. The caption is swapped only when the page
            // actually changed, and setText runs before mCurrentPosition is updated so it can save
            // the old page's text first.
            if (position >= 0 && position < mItems.size()) {
                if (mCurrentPosition != position) {
                    setText(position);
                    mCurrentPosition = position;
                }
                // The thumbnails adapter is given the index on every valid selection, including a
                // repeated one.
                mThumbnailsAdapter.setPosition(mCurrentPosition);
            }
        }
    }

    @Override
    public void onClick(View v) {

        // Every view routed here is cast to an Integer tag; only the enter button registers this
        // listener, and its tag is 10.
        int index = (Integer) v.getTag();
        switch (index) {
            case 10: {
                exitActivity();
                break;
            }
        }
    }

    public void exitActivity(){
        // RESULT_OK and the JSON are set only when items remain; with an empty list the activity
        // finishes without setting a result.
        if (mItems.size() > 0) {
            Intent intent = new Intent();
            intent.putExtra("json", new GsonBuilder().create().toJson(mItems));
            setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning true for IME_ACTION_DONE marks the done key as handled, so its default
        // handling is skipped. Every other action returns false and keeps its default behaviour.
        if (actionId == EditorInfo.IME_ACTION_DONE){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Saves the field into the item at the old index, mCurrentPosition, then loads the caption for
     * the new position. The caller updates mCurrentPosition afterwards.
     */
    private void setText(int position){
        mItems.get(mCurrentPosition).setText(mInputEt.getText().toString());
        mEditText = false;
        mInputEt.setText(mItems.get(position).getText());
        mInputEt.setSelection(mInputEt.getText().length());
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Typed edits go into the item at mCurrentPosition. A fill done by code only resets the
        // flag, so the next real keystroke is saved.
        if (mEditText) {
            mItems.get(mCurrentPosition).setText(editable.toString());
        } else {
            mEditText = true;
        }
    }

    @Override
    public void onThumbnailClicked(int position) {
        // While the activity is resumed, moving the pager fires onPageSelected through the
        // listener, which swaps the caption and updates the index.
        mPager.setCurrentItem(position, false);
    }

    /**
     * Opens VideoActivity for the given url, with the is_local extra set to true.
     */
    public void showVideo(String url) {
        Intent intent = new Intent(this, VideoActivity.class);
        intent.putExtra("media_src", url);
        intent.putExtra("is_local", true);
        startActivity(intent);
    }
}
