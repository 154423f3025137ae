/*
 * Shows one picture full screen, chosen by a media source id, a topic and a message type that come
 * from the launching intent or from saved state. onCreate reads these three values and closes the
 * screen if they are incomplete. It then looks for a local file in a fixed order: the sent-media
 * path, the downloaded-data path, then the type-based storage path. Only when none of these exists
 * does it load a remote URL picked by type. Saving and restoring use the same three keys, so a
 * recreated screen shows the same picture, and both back and home close it through the
 * shared-element transition.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.helper.Toaster;

public class PhotoActivity extends BaseActivity implements View.OnClickListener {
    //--------------------------------------------------------- Variables -------------------------------------------------------------------
    private String mSrc;
    /**
     * Decides which local path is checked and which remote branch runs; a missing value is read as
     * MessageType.fromInteger(0).
     */
    private MessageType mType;
    /**
     * May be null only for DATA, which the guard in onCreate allows; for GROUP_IMAGE it is the key
     * passed to DbManager.getGroup.
     */
    private String mTopic;
    //--------------------------------------------------- Activity lifecycle ----------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the screen follow the device sensor; onConfigurationChanged applies this again on
        // every configuration change.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_photo);
        findViewById(R.id.open_with).setVisibility(View.VISIBLE);

        Bundle extras;
        // A fresh launch reads the intent extras, while a recreated activity reads the keys
        // written by onSaveInstanceState. If a fresh launch has no extras, all three fields stay
        // null and the guard below closes the screen.
        if (savedInstanceState == null) {
            extras = getIntent().getExtras();
            if (extras != null) {
                mSrc = extras.getString("media_src", null);
                mTopic = extras.getString("topic", null);
                mType = MessageType.fromInteger(extras.getInt("type", 0));
            }
        } else {
            mSrc = savedInstanceState.getString("media_src", null);
            mTopic = savedInstanceState.getString("topic", null);
            mType = MessageType.fromInteger(savedInstanceState.getInt("type", 0));
        }

        // A source is always required, and a topic is required for every type except DATA. For
        // example, IMAGE with a null topic finishes at once. The return stops the code below from
        // building paths from null values.
        if (mSrc == null || (mType != MessageType.DATA && mTopic == null)) {
            finish();
            return;
        }

        ImageView mImageView = findViewById(R.id.photo_view);

        // Checked first: IMAGE, VIDEO and FILE are shown from the sent-media storage path when
        // that file exists. The path is computed twice, once to test it and once to load it.
        if ((mType == MessageType.IMAGE || mType == MessageType.VIDEO || mType == MessageType.FILE) && MediaUtils.fileExists(MediaUtils.Storage.getMediaMessageStoragePath(mSrc, mTopic, mType, false))) { //sent image
            GlideApp
                    .with(MyApplication.Companion.getContext())
                    .load(MediaUtils.Storage.getMediaMessageStoragePath(mSrc, mTopic, mType, false))
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(mImageView);
        } else if (mType == MessageType.DATA && MediaUtils.fileExists(MediaUtils.Storage.getStoragePath(mSrc, mTopic))) {
            //previously downloaded file
            GlideApp
                    .with(MyApplication.Companion.getContext())
                    .load(MediaUtils.Storage.getStoragePath(mSrc, mTopic))
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(mImageView);
        } else if (mType != MessageType.NEWS_TEXT && mType != MessageType.OPINIONS && MediaUtils.fileExists(MediaUtils.Storage.getStoragePath(mType, mSrc))) {
            // Any type except NEWS_TEXT and OPINIONS can be shown from the type-based storage
            // path, so a stored USER_IMAGE or GROUP_IMAGE is read from disk here without a
            // database lookup. DATA also reaches this check when its downloaded file is absent.
            GlideApp
                    .with(MyApplication.Companion.getContext())
                    .load(MediaUtils.Storage.getStoragePath(mType, mSrc))
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(mImageView);
        } else {
            // Remote fallback, reached only when no local file matched. The default case covers
            // every type not listed, such as IMAGE, VIDEO or FILE, and loads the chat-message URL.
            // Requests started with "this" follow the activity's lifecycle, while the others use
            // the application context.
            switch (mType) {
                default:
                {
                    GlideApp
                            .with(this)
                            .load(MediaUtils.getChatMessageGetUrl(mSrc, mTopic))
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .dontAnimate()
                            .into(mImageView);
                    break;
                }
                case DATA:
                {
                    GlideApp
                            .with(MyApplication.Companion.getContext())
                            .load(MediaUtils.getDataGlideUrl(mSrc, mTopic))
                            .dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(mImageView);
                    break;
                }
                case USER_IMAGE:
                {
                    // If the user is not in the database, nothing is loaded and the view stays
                    // empty. The signature is built from the id and the image timestamp, so a
                    // changed timestamp gives a new cache key and the older cached picture is not
                    // reused.
                    User user = DbManager.getInstance().getUser(mSrc);
                    if(user!=null){
                        GlideApp
                                .with(MyApplication.Companion.getContext())
                                .load(MediaUtils.getUserProfileGlideUrl(mSrc))
                                .error(android.R.color.transparent)
                                .placeholder(android.R.color.transparent)
                                .signature(new ObjectKey(user.getId()+user.getImageTimestamp()))
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .skipMemoryCache(false)
                                .dontAnimate()
                                .listener(new RequestListener<Drawable>() {
                                    // Both callbacks start any postponed enter transition, whether
                                    // the load succeeds or fails, so the screen is never left
                                    // waiting. Returning false lets Glide still set the loaded or
                                    // error drawable on the view.
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        supportStartPostponedEnterTransition();
                                        return false;
                                    }
                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        supportStartPostponedEnterTransition();
                                        return false;
                                    }
                                })
                                .into(mImageView);
                    }
                    break;
                }
                case GROUP_IMAGE:
                {
                    // A group that is missing from the database leaves the view empty, just as a
                    // missing user does above.
                    Group group = DbManager.getInstance().getGroup(mTopic);
                    if(group!=null) {
                        // For a peer group owned by the current user, the topic is cut before one
                        // separator character plus the owner id. For example, topic "abc_u42"
                        // (length 7) with owner "u42" (length 3) gives substring(0, 7-3-1) =
                        // "abc". This assumes the topic is longer than the owner id by at least
                        // one character.
                        if (group.getGroupType() == GroupType.PEER && MyUserManager.getInstance().isMyUserId(group.getOwnerId())) {
                            GlideApp
                                    .with(MyApplication.Companion.getContext())
                                    .load(MediaUtils.getGroupProfileGlideUrl(group.getTopic().substring(0, (group.getTopic().length() - group.getOwnerId()
                                            .length() - 1))))
                                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                    .skipMemoryCache(false)
                                    .dontAnimate()
                                    .error(android.R.color.transparent)
                                    .placeholder(android.R.color.transparent)
                                    .signature(new ObjectKey(group.getTopic() + group.getImageTimestamp()))
                                    .into(mImageView);
                        } else {
                            GlideApp
                                    .with(MyApplication.Companion.getContext())
                                    .load(MediaUtils.getGroupProfileGlideUrl(group.getTopic()))
                                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                    .skipMemoryCache(false)
                                    .dontAnimate()
                                    .error(android.R.color.transparent)
                                    .placeholder(android.R.color.transparent)
                                    .signature(new ObjectKey(group.getTopic() + group.getImageTimestamp()))
                                    .into(mImageView);
                        }
                    }
                    break;
                }
                // NEWS_TEXT and OPINIONS skip the type-based local check above, so this case and
                // the next always load their media from a remote URL.
                case NEWS_TEXT:
                {
                    GlideApp
                            .with(this)
                            .load(MediaUtils.getNewsMediaGetUrl(mSrc, mTopic))
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .dontAnimate()
                            .into(mImageView);
                    break;
                }
                case OPINIONS:
                {
                    GlideApp
                            .with(this)
                            .load(MediaUtils.getOpinionMediaGetUrl(mSrc,mTopic))
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .dontAnimate()
                            .into(mImageView);
                    break;
                }
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The requested orientation is applied again before the superclass handles the new
        // configuration.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("media_src", mSrc);
        outState.putString("topic", mTopic);
        // Uses the same keys that onCreate reads, so recreation restores the same source, topic
        // and type.
        outState.putInt("type", mType.getValue());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Sets the same three fields that onCreate already read from this bundle, using the same
        // defaults.
        super.onRestoreInstanceState(savedInstanceState);
        mSrc = savedInstanceState.getString("media_src", null);
        mTopic = savedInstanceState.getString("topic", null);
        mType = MessageType.fromInteger(savedInstanceState.getInt("type", 0));
    }

    @Override
    public void onBackPressed() {
        // Runs the reverse shared-element transition before finishing, instead of closing the
        // screen at once.
        supportFinishAfterTransition();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the toolbar home button is handled here, and it closes the screen the same way as
        // back; any other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                supportFinishAfterTransition();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //------------------------------------------------------ Helpers ------------------------------------------------------------------------
    @Override
    public void onClick(View v) {
            // Opens the local file that onCreate showed, checked in the same order, in an external
            // viewer. The read-permission flag lets the receiving app open the content URI.
            String path = MediaUtils.Storage.getLocalPath(mType, mSrc, mTopic);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The FileProvider authority is the package name followed by ".provider".
            // getUriForFile needs that authority to match a declared provider whose paths include
            // this file.
            intent.setDataAndType(FileProvider.getUriForFile(MyApplication.Companion.getContext(), MyApplication.Companion.getContext().getApplicationContext()
                    .getPackageName() + ".provider", new File(path)), "image/*");

            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toaster.showToastShort(findViewById(android.R.id.content), R.string.no_app_for_document);
            }
        }
}
