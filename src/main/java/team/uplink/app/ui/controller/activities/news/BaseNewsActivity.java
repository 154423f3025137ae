/*
 * Provides a shared base for news screens. It shows a bottom row of skittle buttons for liking,
 * confirming or registering, and opening the discussion board of one news item, and keeps those
 * buttons in step with the results that come back. Subclasses set mNews and mIsNormalNews and then
 * call initSkittles. Clicks send requests through NewsManager. Replies arrive through local
 * broadcast receivers, bound in onResume and unbound in onPause, which call handleNewsLiked and
 * handleNewsConfirm. Those handlers reload the item from DbNewsManager by topic and recolor the
 * matching skittle on the UI thread.
 */
package team.uplink.app.ui.controller.activities.news;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.bcreceiver.NotificationReceiver;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.db.DbNewsManager;
import team.uplink.app.model.manager.messages.NewsManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.enums.NewsConfirmationType;
import team.uplink.app.mqtt.bcreceiver.news.NewsConfirmReceiver;
import team.uplink.app.mqtt.bcreceiver.news.NewsLikedReceiver;
import team.uplink.app.mqtt.handler.news.NewsConfirmHandler;
import team.uplink.app.mqtt.handler.news.NewsLikedHandler;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.activities.chat.BoardMessagingActivity;
import team.uplink.app.ui.controller.helper.Toaster;
import team.uplink.app.ui.objects.views.skittles.BottomSkittlesItem;
import team.uplink.app.ui.objects.views.skittles.BottomSkittlesView;

public abstract class BaseNewsActivity extends BaseActivity implements NewsLikedHandler, NewsConfirmHandler {

    /**
     * The item being shown. Null means nothing is loaded, and then the skittle row is hidden. The
     * handlers replace it with a fresh database copy, so never keep a reference to an older
     * instance.
     */
    News mNews;
    BottomSkittlesView mSkittlesView;
    /**
     * When false, the like skittle is left out, and the chat screen gets the whole item as JSON
     * instead of just its topic.
     */
    boolean mIsNormalNews = true;

    /**
     * Each index is set as a skittle's position, is read back as the clicked view's tag in
     * onClick, and is passed to setCustomColors and animateSkittle. The three uses must stay
     * equal.
     */
    private static final int SKITTLE_LIKE_INDEX = 0;
    private static final int SKITTLE_CONFIRM_INDEX = 1;
    private static final int SKITTLE_CHAT_INDEX = 2;

    /**
     * Non-null only between onResume and the following onPause. A fresh instance is made on every
     * resume.
     */
    private NewsLikedReceiver mNewsLikedReceiver;
    private NewsConfirmReceiver mNewsConfirmReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the notification with id 2 every time this screen comes to the front, not only on
        // first creation.
        NotificationManagerCompat.from(MyApplication.Companion.getContext()).cancel(NotificationReceiver.NEWS_ID);
        // Binding here and unbinding in onPause means like and confirm results reach this screen
        // only while it is visible.
        bindNewsLikedReceiver();
        bindNewsConfirmReceiver();
    }

    @Override
    protected void onPause() {
        // The receivers are dropped before super.onPause, so no handler callback runs once the
        // pause has begun.
        unbindNewsLikedReceiver();
        unbindNewsConfirmReceiver();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the topic is saved, not the object. Restore rebuilds mNews from the database using
        // this key.
        if (mNews != null) {
            outState.putString("topic", mNews.getTopic());
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Looks up the item again by the saved topic, so a restored screen shows the stored state
        // as it is now, not the state at save time.
        String topic = savedInstanceState.getString("topic");
        if (topic != null) {
            mNews = DbNewsManager.getNewsWithTopic(topic);
        }
    }

    /**
     * Must run after the content view is set, because of findViewById, and after mNews and
     * mIsNormalNews are assigned. Skittles are added in the order like, confirm, chat. Each is
     * tagged with its index, so a missing one leaves a gap in the indices rather than shifting
     * them.
     */
    void initSkittles() {
        mSkittlesView = findViewById(R.id.news_item_skittles_view);
        if (mNews == null) {
            mSkittlesView.setVisibility(View.GONE);
        } else {
            mSkittlesView.setVisibility(View.VISIBLE);
            mSkittlesView.setSkittlesOnStartVisible(true);
            mSkittlesView.addOnClickListener(new OnSkittleClickListener());
            // Accent color marks an active like, grey an inactive one. handleNewsLiked later
            // switches between these same two colors.
            if (mIsNormalNews) {
                if (mNews.isLike()) {
                    mSkittlesView.addSkittleView(new BottomSkittlesItem(BaseNewsActivity.this,
                            CommunityMaterial.Icon2.cmd_thumb_up, R.color.white, R.color.accent, SKITTLE_LIKE_INDEX));
                } else {
                    mSkittlesView.addSkittleView(new BottomSkittlesItem(BaseNewsActivity.this,
                            CommunityMaterial.Icon2.cmd_thumb_up, R.color.white, R.color.grey, SKITTLE_LIKE_INDEX));
                }
            }

            // Only CONFIRM and REGISTER items get a confirm skittle. Any other confirmation type
            // leaves index 1 unused.
            switch (mNews.getConfirmationType()) {
                case CONFIRM:
                    switch (mNews.getConfirmationState()) {
                        case NOT_CONFIRMED:
                            mSkittlesView.addSkittleView(new BottomSkittlesItem(BaseNewsActivity.this,
                                    CommunityMaterial.Icon.cmd_check, R.color.white, R.color.grey, SKITTLE_CONFIRM_INDEX));
                            // An unconfirmed CONFIRM item blinks its check mark. A confirmed one
                            // is accent and a checked-out one is red.
                            mSkittlesView.animateSkittle(SKITTLE_CONFIRM_INDEX, AnimationUtils.loadAnimation(MyApplication.Companion.getContext(), R.anim.blink));
							break;
                        case CONFIRMED:
                            mSkittlesView.addSkittleView(new BottomSkittlesItem(BaseNewsActivity.this,
                                    CommunityMaterial.Icon.cmd_check, R.color.white, R.color.accent, SKITTLE_CONFIRM_INDEX));
                            break;
                        case CHECKED_OUT:
                            mSkittlesView.addSkittleView(new BottomSkittlesItem(BaseNewsActivity.this,
                                    CommunityMaterial.Icon.cmd_check, R.color.white, R.color.red, SKITTLE_CONFIRM_INDEX));
                            break;
                    }
                    break;
                case REGISTER:
                    // REGISTER items are colored from isConfirmed alone, so they have just two
                    // looks: accent when registered, grey when not.
                    if (mNews.isConfirmed()) {
                        mSkittlesView.addSkittleView(new BottomSkittlesItem(BaseNewsActivity.this,
                                CommunityMaterial.Icon.cmd_check, R.color.white, R.color.accent, SKITTLE_CONFIRM_INDEX));
                    } else {
                        mSkittlesView.addSkittleView(new BottomSkittlesItem(BaseNewsActivity.this,
                                CommunityMaterial.Icon.cmd_check, R.color.white, R.color.grey, SKITTLE_CONFIRM_INDEX));
                    }
                    break;
            }

            // The chat skittle exists only for items whose board is active when the row is built.
            if (mNews.isBoardActive()) {
                mSkittlesView.addSkittleView(new BottomSkittlesItem(BaseNewsActivity.this,
                        FontAwesome.Icon.faw_comments, R.color.white, R.color.accent, SKITTLE_CHAT_INDEX));
            }
        }
    }

    /**
     * Expects every clicked view to carry an Integer tag equal to one of the skittle indices. The
     * cast unboxes that tag.
     */
    public class OnSkittleClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int skittleIndexTag = (int) v.getTag();
            switch (skittleIndexTag) {
                case SKITTLE_LIKE_INDEX:
                    // Sends the opposite of the current like state, for example isLike true sends
                    // false. Nothing local changes here; the skittle color only changes when
                    // handleNewsLiked reports success.
                    if (mNews.isLike()) {
                        NewsManager.sendNewsLike(null, mNews.getTopic(), false);
                    } else {
                        NewsManager.sendNewsLike(null, mNews.getTopic(), true);
                    }
                    break;
                // Both confirmation types open the same dialog method, which picks its title and
                // action by type.
                case SKITTLE_CONFIRM_INDEX:
                    switch (mNews.getConfirmationType()) {
                        case CONFIRM:
                        case REGISTER:
                            showConfirmDialog();
                            break;
                    }
                    break;
                // mNews may have been replaced since the row was built, so board activity is
                // checked again at click time.
                case SKITTLE_CHAT_INDEX:
                    if (mNews.isBoardActive()) {
                        goToChat();
                    } else {
                        Toaster.showToastShort(findViewById(android.R.id.content), R.string.news_board_inactive);
                    }
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Hands the topic back to the caller. With no item loaded, RESULT_OK is still set but the
        // intent has no extra.
        Intent result = new Intent();
        if (mNews != null) {
            result.putExtra("topic", mNews.getTopic());
        }
        setResult(Activity.RESULT_OK, result);
        // Calls finish directly rather than the superclass back handling, so the result set above
        // is what the caller receives.
        super.finish();
    }

    /**
     * Opens the board only after WRITE_EXTERNAL_STORAGE is granted. If it is missing, a Dexter
     * request runs first and the chat opens from its grant callback. In both paths
     * READ_EXTERNAL_STORAGE is requested with code 42 if needed, but the chat starts right away
     * without waiting for that answer.
     */
    private void goToChat(){
        //Check permissions. If not granted, we dont open the chat
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Dexter.withContext(MyApplication.Companion.getContext())
                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            if (ContextCompat.checkSelfPermission(BaseNewsActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(BaseNewsActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 42);
                            }
                            Intent intent = new Intent(MyApplication.Companion.getContext(), BoardMessagingActivity.class);
                            // Normal news is passed by topic under "topic". Any other item is
                            // serialized whole with Gson under "json".
                            if (mIsNormalNews) {
                                intent.putExtra("topic", mNews.getTopic());
                            } else {
                                Gson gson = new GsonBuilder().create();
                                intent.putExtra("json", gson.toJson(mNews));
                            }
                            startActivity(intent);
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            Toaster.showToastShort(findViewById(android.R.id.content), R.string.storage_permission_denied);
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            // Continues straight to the system prompt without showing any
                            // rationale to the user.
                            token.continuePermissionRequest();
                        }
                    })
                    .check();
        } else {
            // Same steps as the grant callback above, for when the write permission is already
            // held.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 42);
            }
            Intent intent = new Intent(MyApplication.Companion.getContext(), BoardMessagingActivity.class);
            if (mIsNormalNews) {
                intent.putExtra("topic", mNews.getTopic());
            } else {
                Gson gson = new GsonBuilder().create();
                intent.putExtra("json", gson.toJson(mNews));
            }
            startActivity(intent);
        }
    }

    /**
     * For CONFIRM items a dialog appears only while unconfirmed. The -1 title acts as a "no
     * dialog" marker, so a tap on an already confirmed item does nothing. For REGISTER items the
     * title switches between register and unregister based on isConfirmed.
     */
    private void showConfirmDialog() {
        int title, content;
        switch (mNews.getConfirmationType()) {
            case CONFIRM:
                title = -1;
                content = -1;
                if (!mNews.isConfirmed()) {
                    title = R.string.confirm;
                    content = R.string.confirm_text;
                }
                if (title != -1) {
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                            .title(title);
                    if (content != -1) {
                        builder.content(content);
                    }
                    builder.positiveText(android.R.string.ok)
                            .negativeText(android.R.string.cancel)
                            .cancelable(true)
                            .onPositive((dialog, which) -> {
                                // Checked again at tap time, because handleNewsConfirm may have
                                // replaced mNews while the dialog was open.
                                if (!mNews.isConfirmed()) {
                                    sendConfirmation(dialog, which);
                                }
                            })
                            .show();
                }
                break;
            case REGISTER:
                title = R.string.news_register;
                if (mNews.isConfirmed()) {
                    title = R.string.news_unregister;
                }
                new MaterialDialog.Builder(this)
                        .title(title)
                        .positiveText(android.R.string.ok)
                        .negativeText(android.R.string.cancel)
                        .cancelable(true)
                        .onPositive((dialog, which) -> {
                            // The type is read from the current mNews when OK is pressed, not from
                            // the value used to build the dialog.
                            switch (mNews.getConfirmationType()) {
                                case CONFIRM:
                                    if (!mNews.isConfirmed()) {
                                        sendConfirmation(dialog, which);
                                    }
                                    break;
                                case REGISTER:
                                    // Toggles the registration state
                                    NewsManager.sendNewsConfirm(null, mNews.getTopic(), !mNews.isConfirmed());
                                    break;
                            }
                        })
                        .show();
                break;
        }
    }

    /**
     * Always asks for confirmed = true. The dialog and action parameters are unused; they only
     * match the dialog callback shape.
     */
    private void sendConfirmation(MaterialDialog dialog, DialogAction which) {
        NewsManager.sendNewsConfirm(null, mNews.getTopic(), true);
    }

    private static void ignoreDialogAction(MaterialDialog dialog, DialogAction which) {
    }

    private void sendUnconfirmation(MaterialDialog dialog, DialogAction which) {
        NewsManager.sendNewsConfirm(null, mNews.getTopic(), false);
    }

    /**
     * Listens for the action formed from the company prefix plus NEWS_LIKE_INTENT. Priority 1000
     * places this receiver early among matching receivers when the broadcast manager delivers in
     * order.
     */
    private void bindNewsLikedReceiver() {
        mNewsLikedReceiver = new NewsLikedReceiver();
        mNewsLikedReceiver.registerHandler(this);
        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "NEWS_LIKE_INTENT");
        intentFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mNewsLikedReceiver, intentFilter);
    }

    private void unbindNewsLikedReceiver() {
        // The null check and the reset to null make a second unbind do nothing, for example an
        // onPause with no bind before it.
        if (mNewsLikedReceiver != null) {
            mNewsLikedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mNewsLikedReceiver);
            mNewsLikedReceiver = null;
        }
    }

    /**
     * Mirrors bindNewsLikedReceiver for the NEWS_CONFIRM_INTENT action, with the same prefix and
     * priority.
     */
    private void bindNewsConfirmReceiver() {
        mNewsConfirmReceiver = new NewsConfirmReceiver();
        mNewsConfirmReceiver.registerHandler(this);
        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "NEWS_CONFIRM_INTENT");
        intentFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mNewsConfirmReceiver, intentFilter);
    }

    private void unbindNewsConfirmReceiver() {
        if (mNewsConfirmReceiver != null) {
            mNewsConfirmReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mNewsConfirmReceiver);
            mNewsConfirmReceiver = null;
        }
    }

    @Override
    public void handleNewsLiked(String topic, int itemId, boolean success) {
        if (success && mNews != null && topic.equalsIgnoreCase(mNews.getTopic())) {
            runOnUiThread(() -> {
                mNews = DbNewsManager.getNewsWithTopic(topic);
                if (mNews.isLike()) {
                    mSkittlesView.setCustomColors(R.color.white, R.color.accent, SKITTLE_LIKE_INDEX);
                } else {
                    mSkittlesView.setCustomColors(R.color.white, R.color.grey, SKITTLE_LIKE_INDEX);
                }
            });
        }
    }

    @Override
    public void handleNewsConfirm(String topic, boolean success) {
        // Ignores results for other items. Topics are compared without regard to case. The success
        // flag is not read, so the stored state alone decides the outcome.
        if (mNews != null) {
            if (topic.equalsIgnoreCase(mNews.getTopic())) {
                runOnUiThread(() -> {
                    mNews = DbNewsManager.getNewsWithTopic(topic);
                    // Worked cases: a REGISTER item that comes back NOT_CONFIRMED shows the
                    // unregistration toast and turns grey. A CONFIRM item in that state changes
                    // nothing. Any CONFIRMED item shows a type-specific toast and turns accent.
                    switch (mNews.getConfirmationState()) {
                        case NOT_CONFIRMED:
                            if (mNews.getConfirmationType() == NewsConfirmationType.REGISTER) {
                                Toaster.showToastShort(findViewById(android.R.id.content), R.string.unregistration_successful);
                                mSkittlesView.setCustomColors(R.color.white, R.color.grey, SKITTLE_CONFIRM_INDEX);
                            }
                            break;
                        case CONFIRMED:
                            switch (mNews.getConfirmationType()) {
                                case CONFIRM:
                                    Toaster.showToastShort(findViewById(android.R.id.content), R.string.news_successfully_confirmed);
                                    break;
                                case REGISTER:
                                    Toaster.showToastShort(findViewById(android.R.id.content), R.string.registration_successful);
                                    break;
                            }
                            mSkittlesView.setCustomColors(R.color.white, R.color.accent, SKITTLE_CONFIRM_INDEX);
                            break;
                        // Checked-out items always turn grey, but only REGISTER items show the
                        // unregistration toast.
                        case CHECKED_OUT:
                            if (mNews.getConfirmationType() == NewsConfirmationType.REGISTER) {
                                Toaster.showToastShort(findViewById(android.R.id.content), R.string.unregistration_successful);
                            }
                            mSkittlesView.setCustomColors(R.color.white, R.color.grey, SKITTLE_CONFIRM_INDEX);
                            break;
                    }
                });
            }
        }
    }
}
