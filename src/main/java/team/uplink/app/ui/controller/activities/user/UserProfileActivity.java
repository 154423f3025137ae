/*
 * Shows one user's profile, first from the local database and then from a fresh server reply that
 * is requested on every resume. Four receivers are bound in onResume and unbound in onPause, so
 * server replies, user updates, group creations and errors only reach the handler methods while
 * the screen is in the foreground. setUserProfile draws every profile row; it is called once from
 * onCreate with only locally known fields, and again from handleUserProfile with the full reply.
 * The floating button either opens the profile editor for the own user or opens or creates a chat.
 * The mUserChanged flag carries edits back to the caller, and mCurrentlyCreating decides whether a
 * group-created or create-group error broadcast belongs to this screen.
 */
package team.uplink.app.ui.controller.activities.user;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import co.lujun.androidtagview.TagContainerLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.TagsHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.GroupsManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.UserMessagesManager;
import team.uplink.app.model.objects.CompanySettings;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.Gender;
import team.uplink.app.model.objects.enums.UserState;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.group.GroupCreatedReceiver;
import team.uplink.app.mqtt.bcreceiver.user.UserProfileReceiver;
import team.uplink.app.mqtt.bcreceiver.user.UserUpdatedReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.group.GroupCreatedHandler;
import team.uplink.app.mqtt.handler.user.UserProfileHandler;
import team.uplink.app.mqtt.handler.user.UserUpdatedHandler;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.activities.chat.OneOnOneMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.UserGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.group.CreateGroupActivity;
import team.uplink.app.ui.controller.activities.misc.PhotoActivity;
import team.uplink.app.ui.controller.adapters.user.UserStateSpinAdapter;
import team.uplink.app.ui.controller.helper.Toaster;

/**
 * Besides being an activity, it acts as the handler for four receiver types and as the click
 * listener of the floating button; onClick is only attached to that button.
 */
public class UserProfileActivity extends BaseActivity implements UserProfileHandler, GroupCreatedHandler,
        UserUpdatedHandler, View.OnClickListener, ErrorMessageHandler
{
    /**
     * Profile being shown, read from DbManager by id; it is replaced with a fresh database copy
     * when an update for this id arrives or after an edit.
     */
    private User mUser;
    private ProgressBar mProgressBar;
    private Spinner mSpinner;
    private UserStateSpinAdapter mUserStateAdapter;
    private UserProfileReceiver mUserProfileReceiver;
    private UserUpdatedReceiver mUserUpdatedReceiver;
    /**
     * Set when the shown user was edited or updated; onResume then reloads the user and image, and
     * onBackPressed returns it to the caller. It is never reset once set.
     */
    private boolean mUserChanged;
    private GroupCreatedReceiver mGroupCreatedRcv;
    /**
     * True only between sending a one-on-one group creation in onClick and the matching created or
     * error broadcast; it keeps unrelated broadcasts from opening a chat or showing an error here.
     */
    private boolean mCurrentlyCreating;
    private ErrorMessageReceiver mErrorRcv;
    /**
     * Groups of the own user that contain the shown user; it is only filled in onCreate when
     * private groups are on and one-on-one groups are off, and onClick reads it under that same
     * flag combination.
     */
    private List<Group> mGroupsWithUser;
    /**
     * Request code used for EditUserActivity so onActivityResult can tell its result apart.
     */
    public static final int EDIT_USER_PROFILE_REQUEST = 312;
    /**
     * Extra key read from the editor's result and written into this activity's own result, so both
     * directions use the same flag.
     */
    public static final String USER_PROFILE_EDITED_KEY = "user_profile_edited";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        // The flag starts false on every creation, including recreation after a configuration
        // change.
        mUserChanged = false;

        String userId = null;
        // A fresh start takes the id from the launching intent; a recreated activity takes the id
        // stored by onSaveInstanceState.
        if (savedInstanceState == null)
        {
            Bundle extras = getIntent().getExtras();

            if (extras != null)
            {
                userId = extras.getString("userId", null);
            }
        }
        else
        {
            userId = savedInstanceState.getString("userId");
        }

        // Without an id, or without a matching user in the database, the screen cannot show
        // anything and closes itself at once.
        if (userId == null)
        {
            finish();
        }
        else
        {
            //get the user
            mUser = DbManager.getInstance().getUser(userId);
            if (mUser == null)
            {
                finish();
            }
            else
            {
                // The toolbar must be installed before any action bar call; initAppBar depends on
                // the view from the inflated layout.
                initAppBar();

                // The signature joins the user id and image timestamp into one key, for example id
                // "u1" and timestamp 7 give "u17". A newer timestamp gives a new key, so Glide
                // does not reuse a cached copy of the old image. Transparent placeholder and error
                // drawables leave the view blank while loading or on failure.
                GlideApp.with(MyApplication.Companion.getContext()).load(MediaUtils.getUserProfileGlideUrl(userId)).error(android.R.color.transparent)
                        .placeholder(android.R.color.transparent)
                        .signature(new ObjectKey(mUser.getId() + mUser.getImageTimestamp())).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .skipMemoryCache(false).dontAnimate().into(((ImageView) findViewById(R.id
                                .user_profile_image)));

                FloatingActionButton fab = findViewById(R.id.user_profile_fab);

                // This must run before setUserProfile, because setUserProfile calls
                // mSpinner.setSelection whenever a status is given.
                initUserStateViews();

                //Fab action depends on whether it's the own user or not
                if (MyUserManager.getInstance().isMyUserId(userId))
                {
                    if (MyUserManager.getInstance().isUserProfileEditable())
                    {
                        fab.show();
                        fab.setOnClickListener(this);
                        fab.setImageResource(R.drawable.fab_edit);
                    }
                    else
                    {
                        fab.hide();
                    }
                }
                else
                {
                    // For another user, one-on-one groups take precedence over private groups.
                    // Private groups choose the icon by whether any shared group exists, and the
                    // button is hidden when chats or both group kinds are off.
                    if (MyUserManager.getInstance().areChatsEnabled())
                    {
                        if (MyUserManager.getInstance().areOneOnOneGroupsEnabled())
                        {
                            fab.show();
                            fab.setOnClickListener(this);
                            fab.setImageResource(R.drawable.ic_groups);
                        }
                        else if (MyUserManager.getInstance().arePrivateGroupsEnabled())
                        {
                            fab.show();
                            fab.setOnClickListener(this);
                            mGroupsWithUser = GroupsManager.getInstance().getUserGroupsWithUser(mUser);
                            if (mGroupsWithUser.size() == 0)
                            {
                                fab.setImageResource(R.drawable.fab_group_add);
                            }
                            else
                            {
                                fab.setImageResource(R.drawable.ic_groups);
                            }
                        }
                        else
                        {
                            fab.hide();
                        }
                    }
                    else
                    {
                        fab.hide();
                    }
                }

                String title = mUser.getName();
                Gender gender = mUser.getGender();
                long birthday = mUser.getDateOfBirth();
                String position = mUser.getPosition();
                Tag department = mUser.getDepartment();
                Tag site = mUser.getSite();
                List<Tag> tags = mUser.getTags();
                long lastActive = mUser.getLastActive();
                // Phone, mail, custom properties and status are not taken from the local user, so
                // their rows stay hidden until the server reply reaches handleUserProfile.
                String phone = null;
                String mail = null;
                JsonObject customProps = null;
                UserState status = null;

                setUserProfile(title, gender, birthday, position, department, site, tags, lastActive, phone, mail, customProps, status);

                // The progress bar is looked up after the first render; this is safe because the
                // handlers that hide it can only run once onResume has bound the receivers.
                mProgressBar = findViewById(R.id.user_profile_progress_bar);
                // Tapping the photo opens PhotoActivity with the user id as both media source and
                // topic, tagged with the user-image message type.
                findViewById(R.id.user_profile_image).setOnClickListener(v -> {
                    Intent showPhoto = new Intent(UserProfileActivity.this, PhotoActivity.class);
                    showPhoto.putExtra("media_src", mUser.getId());
                    showPhoto.putExtra("topic", mUser.getId());
                    showPhoto.putExtra("type", MessageType.USER_IMAGE.getValue());
                    startActivity(showPhoto);
                });
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Receivers are bound before the request is sent, so the reply broadcast has a listener
        // when it arrives.
        bindPublicProfileReceiver();
        bindUserUpdatedReceiver();
        bindGroupCreatedReceiver();
        bindErrorReceiver();

        //call the api manager
        UserMessagesManager.getUserProfile(null, mUser.getId());

        // When returning from the editor, onActivityResult runs before onResume, so an edit made
        // there is already flagged here and the user and image are reloaded.
        if (mUserChanged)
        {
            mUser = DbManager.getInstance().getUser(mUser.getId());

            GlideApp.with(MyApplication.Companion.getContext()).load(MediaUtils.getUserProfileGlideUrl(mUser.getId())).error(android.R.color
                    .transparent)
                    .placeholder(android.R.color.transparent)
                    .signature(new ObjectKey(mUser.getId() + mUser.getImageTimestamp())).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .skipMemoryCache(false).dontAnimate().into(((ImageView) findViewById(R.id.user_profile_image)));
        }
    }

    @Override
    protected void onPause()
    {
        // Every receiver is unregistered before super.onPause, so no handler runs on a paused
        // screen. The unbind methods check for null, so a second call does nothing.
        unbindPublicProfileReceiver();
        unbindUserUpdatedReceiver();
        unbindGroupCreatedReceiver();
        unbindErrorReceiver();

        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result from the editor that carries the edited flag set to true marks
        // the user as changed; cancelled or other results are ignored.
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == EDIT_USER_PROFILE_REQUEST)
            {
                if (data.getBooleanExtra(USER_PROFILE_EDITED_KEY, false))
                {
                    mUserChanged = true;
                }
            }
        }
    }

    /**
     * Each bind makes a new receiver, attaches this activity as its handler and registers it for
     * the company prefix plus a fixed action suffix. The high priority is passed to the
     * order-aware local broadcast manager, which can order receivers of the same action.
     */
    private void bindPublicProfileReceiver()
    {
        mUserProfileReceiver = new UserProfileReceiver();
        mUserProfileReceiver.registerHandler(UserProfileActivity.this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "PROFILE_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mUserProfileReceiver, filter);
    }

    /**
     * The handler is detached before the receiver is unregistered, and the field is cleared so the
     * next onResume builds a new one.
     */
    private void unbindPublicProfileReceiver()
    {
        if (mUserProfileReceiver != null)
        {
            mUserProfileReceiver.unregisterHandler(UserProfileActivity.this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mUserProfileReceiver);
            mUserProfileReceiver = null;
        }
    }

    /**
     * Listens for user updates; handleUserUpdated filters them by the shown user's id.
     */
    private void bindUserUpdatedReceiver()
    {
        mUserUpdatedReceiver = new UserUpdatedReceiver();
        mUserUpdatedReceiver.registerHandler(UserProfileActivity.this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "UPDATEUSER_ADMIN_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mUserUpdatedReceiver, filter);
    }

    private void unbindUserUpdatedReceiver()
    {
        if (mUserUpdatedReceiver != null)
        {
            mUserUpdatedReceiver.unregisterHandler(UserProfileActivity.this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mUserUpdatedReceiver);
            mUserUpdatedReceiver = null;
        }
    }

    /**
     * Listens for created groups; handleGroupCreated only acts on them while mCurrentlyCreating is
     * set.
     */
    private void bindGroupCreatedReceiver()
    {
        mGroupCreatedRcv = new GroupCreatedReceiver();
        mGroupCreatedRcv.registerHandler(UserProfileActivity.this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GROUP_CREATE_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mGroupCreatedRcv, filter);
    }

    private void unbindGroupCreatedReceiver()
    {
        if (mGroupCreatedRcv != null)
        {
            mGroupCreatedRcv.unregisterHandler(UserProfileActivity.this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mGroupCreatedRcv);
            mGroupCreatedRcv = null;
        }
    }

    /**
     * Listens for error broadcasts; handleErrorMessage acts on profile errors and, during a
     * creation, on group creation errors.
     */
    private void bindErrorReceiver()
    {
        mErrorRcv = new ErrorMessageReceiver();
        mErrorRcv.registerHandler(UserProfileActivity.this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mErrorRcv, filter);
    }

    private void unbindErrorReceiver()
    {
        if (mErrorRcv != null)
        {
            mErrorRcv.unregisterHandler(UserProfileActivity.this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mErrorRcv);
            mErrorRcv = null;
        }
    }

    /**
     * Renders each row as a value view plus its header, both hidden or both shown. A row is hidden
     * when its exclusion key is listed in CompanySettings.EXCLUDED_PROFILE_FIELDS or its value is
     * missing. Because this runs again with the server reply, every branch sets visibility
     * explicitly rather than relying on the layout default. Gender and birthday are accepted but
     * never shown.
     */
    private void setUserProfile(String title, Gender gender, long birthday, String position, Tag department, Tag site, List<Tag> tags,
            long lastActive, String phone, String mail, JsonObject customProps, UserState status)
    {
        // The name row is never hidden; when excluded or null it simply keeps its previous text.
        if (!isExcludedField("n"))
        {
            if (title != null)
            {
                ((TextView) findViewById(R.id.user_profile_name_tv)).setText(title);
            }
        }
        // Null and empty positions are treated the same; both hide the row.
        if (isExcludedField("p") || (position == null || position.length() == 0))
        {
            findViewById(R.id.user_profile_position_tv).setVisibility(View.GONE);
            findViewById(R.id.user_profile_position_header).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.user_profile_position_tv).setVisibility(View.VISIBLE);
            findViewById(R.id.user_profile_position_header).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.user_profile_position_tv)).setText(position);
        }
        // A last-active value of 0 hides the row, -1 shows a dash, and any other value is shown as
        // a relative date from DateHelper.
        if (isExcludedField("a") || lastActive == 0)
        {
            findViewById(R.id.user_profile_last_active_tv).setVisibility(View.GONE);
            findViewById(R.id.user_profile_last_active_header).setVisibility(View.GONE);
        }
        else
        {
            if (lastActive == -1)
            {
                findViewById(R.id.user_profile_last_active_tv).setVisibility(View.VISIBLE);
                findViewById(R.id.user_profile_last_active_header).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.user_profile_last_active_tv)).setText("-");
            }
            else
            {
                findViewById(R.id.user_profile_last_active_tv).setVisibility(View.VISIBLE);
                findViewById(R.id.user_profile_last_active_header).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.user_profile_last_active_tv)).setText(DateHelper.getRelativeDateString(lastActive));
            }
        }
        // Department and site rows hide on null; a custom property with the matching name further
        // down can still show them.
        if (isExcludedField("d") || department == null)
        {
            findViewById(R.id.user_profile_department_tv).setVisibility(View.GONE);
            findViewById(R.id.user_profile_department_header).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.user_profile_department_tv).setVisibility(View.VISIBLE);
            findViewById(R.id.user_profile_department_header).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.user_profile_department_tv)).setText(department.getName());
        }
        if (isExcludedField("x") || site == null)
        {
            findViewById(R.id.user_profile_site_tv).setVisibility(View.GONE);
            findViewById(R.id.user_profile_site_header).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.user_profile_site_tv).setVisibility(View.VISIBLE);
            findViewById(R.id.user_profile_site_header).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.user_profile_site_tv)).setText(site.getName());
        }
        // The phone is HTML-encoded before being placed inside a tel: link, so characters such as
        // quotes or angle brackets cannot break the markup. For example "+1 555" becomes a link to
        // tel:+1 555 showing "+1 555". API 24 and later use the compact fromHtml mode; older
        // versions use the one-argument form.
        if (isExcludedField("h") || (phone == null || phone.length() == 0))
        {
            findViewById(R.id.user_profile_phone_tv).setVisibility(View.GONE);
            findViewById(R.id.user_profile_phone_header).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.user_profile_phone_tv).setVisibility(View.VISIBLE);
            findViewById(R.id.user_profile_phone_header).setVisibility(View.VISIBLE);
            String encodedPhone = TextUtils.htmlEncode(phone);
            String htmlString = "<a href=\"tel:" + encodedPhone + "\">" + encodedPhone + "</a>";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                ((TextView) findViewById(R.id.user_profile_phone_tv)).setText(Html.fromHtml(htmlString, Html.FROM_HTML_MODE_COMPACT));
            }
            else
            {
                ((TextView) findViewById(R.id.user_profile_phone_tv)).setText(Html.fromHtml(htmlString));
            }
            ((TextView) findViewById(R.id.user_profile_phone_tv)).setMovementMethod(LinkMovementMethod.getInstance());
            ((TextView) findViewById(R.id.user_profile_phone_tv)).setLinksClickable(true);

        }
        // Mail is shown as plain text; only mail-like custom properties below get e-mail
        // autolinking.
        if (isExcludedField("m") || (mail == null || mail.length() == 0))
        {
            findViewById(R.id.user_profile_mail_tv).setVisibility(View.GONE);
            findViewById(R.id.user_profile_mail_header).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.user_profile_mail_tv).setVisibility(View.VISIBLE);
            findViewById(R.id.user_profile_mail_header).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.user_profile_mail_tv)).setText(mail);
        }
        // Only the header is toggled here; removeAllTags before setTags keeps a second render from
        // appending tags twice.
        if (isExcludedField("t") || tags == null || tags.size() == 0)
        {
            findViewById(R.id.user_profile_tags_header).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.user_profile_tags_header).setVisibility(View.VISIBLE);

            TagContainerLayout mTagContainerLayout = findViewById(R.id.user_profile_tag_container_layout);
            mTagContainerLayout.removeAllTags();
            mTagContainerLayout.setTags(TagsHelper.getTagNames(tags));
        }

        //Handle custom fields
        if (customProps != null && customProps.size() > 0)
        {
            // The custom container is cleared first so a repeated render replaces, rather than
            // duplicates, the generated rows. A null or empty customProps leaves earlier rows in
            // place.
            LinearLayout layout = findViewById(R.id.custom_ll);
            if (layout != null)
            {
                layout.removeAllViews();

                for (Map.Entry<String, JsonElement> entry : customProps.entrySet())
                {
                    String name = entry.getKey();
                    // Custom properties are checked for exclusion by their own name, and entries
                    // whose string value is empty are skipped.
                    if (!isExcludedField(name))
                    {
                        if (entry.getValue().getAsString().length() > 0)
                        {
                            // A property named like the site or department string resource,
                            // compared ignoring case, fills the fixed row of that name instead of
                            // a generated one, and continue skips the generic row for it.
                            if (name.equalsIgnoreCase(getString(R.string.site)))
                            {
                                findViewById(R.id.user_profile_site_tv).setVisibility(View.VISIBLE);
                                findViewById(R.id.user_profile_site_header).setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.user_profile_site_tv)).setText(entry.getValue().getAsString());
                                continue;
                            }
                            else if (name.equalsIgnoreCase(getString(R.string.department)))
                            {
                                findViewById(R.id.user_profile_department_tv).setVisibility(View.VISIBLE);
                                findViewById(R.id.user_profile_department_header).setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.user_profile_department_tv)).setText(entry.getValue().getAsString());
                                continue;
                            }

                            // Header and value views are inflated with attachToRoot false and
                            // added by hand, one header then one value per property, in the entry
                            // order of the JSON object.
                            View header = LayoutInflater.from(UserProfileActivity.this).inflate(R.layout.profile_item_header, layout, false);
                            ((TextView) header.findViewById(R.id.tv)).setText(entry.getKey());
                            layout.addView(header);

                            View item = LayoutInflater.from(UserProfileActivity.this).inflate(R.layout.profile_item_text, layout, false);
                            layout.addView(item);

                            // The phone-like check runs before the mail check, so a name matching
                            // both becomes a tel link. For example "Mobile Phone" lowercases to
                            // "mobile phone", which contains "phone". The value gets the same
                            // encoding and link handling as the fixed phone row.
                            if (name
                                    .toLowerCase().contains("tel") || name.toLowerCase().contains("phone") || name.toLowerCase().contains("mobil") || name.toLowerCase().contains("mobile"))
                            {
                                String encodedValue = TextUtils.htmlEncode(entry.getValue().getAsString());
                                String htmlString = "<a href=\"tel:" + encodedValue + "\">" + encodedValue + "</a>";
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                {
                                    ((TextView) item.findViewById(R.id.tv)).setText(Html.fromHtml(htmlString, Html.FROM_HTML_MODE_COMPACT));
                                }
                                else
                                {
                                    ((TextView) item.findViewById(R.id.tv)).setText(Html.fromHtml(htmlString));
                                }
                                ((TextView) item.findViewById(R.id.tv)).setMovementMethod(LinkMovementMethod.getInstance());
                                ((TextView) item.findViewById(R.id.tv)).setLinksClickable(true);
                            }
                            else if (name.toLowerCase().contains("mail"))
                            {
                                ((TextView) item.findViewById(R.id.tv)).setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
                                ((TextView) item.findViewById(R.id.tv)).setText(entry.getValue().getAsString());
                            }
                            else
                            {
                                ((TextView) item.findViewById(R.id.tv)).setText(entry.getValue().getAsString());
                            }
                        }
                    }
                }
            }
        }

        //Show the status in the spinner; hide status text and spinner while there is none
        if (status == null)
        {
            findViewById(R.id.user_profile_status_header).setVisibility(View.GONE);
            findViewById(R.id.user_profile_status_spinner).setVisibility(View.GONE);
            findViewById(R.id.user_profile_status_rl).setVisibility(View.GONE);
        }
        else
        {
            // The status value is used directly as the spinner position, so positions must match
            // the state values in the order built by initUserStateViews. This setSelection can
            // fire onItemSelected.
            mSpinner.setSelection(status.getValue());
            findViewById(R.id.user_profile_status_header).setVisibility(View.VISIBLE);
            findViewById(R.id.user_profile_status_spinner).setVisibility(View.VISIBLE);
            findViewById(R.id.user_profile_status_rl).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a two-entry spinner, ABSENT at position 0 and AVAILABLE at position 1. Its listener
     * turns a selected position back into a UserState through fromInteger.
     */
    private void initUserStateViews()
    {
        List<UserState> spinnerList = new ArrayList<>();
        spinnerList.add(UserState.ABSENT);
        spinnerList.add(UserState.AVAILABLE);

        mUserStateAdapter = new UserStateSpinAdapter(MyApplication.Companion.getContext(), R.layout.spinner_user_state_item, spinnerList);

        mSpinner = findViewById(R.id.user_profile_status_spinner);
        mSpinner.setAdapter(mUserStateAdapter);

        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Only the own user's spinner sends updates. When the stored state is null, or its
                // value equals the chosen position, nothing is sent, so a setSelection that only
                // repeats the stored state does not send an update. For example, a stored value of
                // 1 and a chosen position 0 sends an update for state 0.
                if (mUser != null && MyUserManager.getInstance().isMyUserId(mUser.getId()))
                {
                    if (mUser.getState() != null)
                    {
                        if (mUser.getState().getValue() != i)
                        {
                            //Call Api for state update
                            UserState state = UserState.fromInteger(i);
                            UserMessagesManager.updateUser(null, state);
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
            }
        });
    }

    /**
     * Builds a list from the settings array on every call and compares with String.equals, so
     * matching is case-sensitive. The fixed rows use short keys, and custom properties use their
     * own names.
     */
    private boolean isExcludedField(String key)
    {
        return Arrays.asList(CompanySettings.EXCLUDED_PROFILE_FIELDS).contains(key);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only the id is saved; the user is read again from the database on recreation.
        outState.putString("userId", mUser.getId());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // onCreate has already loaded the user from the same bundle; this reload runs later, after
        // onStart, and replaces mUser with a fresh database copy.
        String userID = savedInstanceState.getString("userId");
        if (userID != null)
        {
            mUser = DbManager.getInstance().getUser(userID);
        }
    }

    /**
     * Returning true without inflating anything displays an empty options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    private void initAppBar()
    {
        // The title is hidden and the up arrow enabled; the up press goes through onBackPressed so
        // it reports edits the same way as the back key.
        setSupportActionBar(findViewById(R.id.user_profile_toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // The result is only set when something changed; otherwise the caller receives the default
        // cancelled result. finish is called directly instead of the super method.
        if (mUserChanged)
        {
            Intent data = new Intent();
            data.putExtra(USER_PROFILE_EDITED_KEY, true);
            setResult(Activity.RESULT_OK, data);
        }
        finish();
    }

    @Override
    public void handleUserProfile(String userId, String title, Gender gender, long birthday, String position, Tag department,
            Tag site, List<Tag> tags, long lastActive, String phone, String mail, JsonObject customProps, UserState status)
    {
        // Replies for other users are ignored. The view work is handed to runOnUiThread, which
        // runs it at once on the main thread or posts it there otherwise.
        if (userId.equals(mUser.getId()))
        {
            runOnUiThread(() -> {
                hideProgressBar();
                setUserProfile(title, gender, birthday, position, department, site, tags, lastActive, phone, mail, customProps, status);
            });
        }
    }

    @Override
    public void handleUserUpdated(String userId)
    {
        if (userId.equals(mUser.getId()))
        {
            // The flag is set before the reload so that the back press reports the change even if
            // the posted reload has not run yet.
            mUserChanged = true;

            runOnUiThread(() -> {
                mUser = DbManager.getInstance().getUser(userId);
                // The fresh database copy supplies a new image timestamp, which changes the Glide
                // signature and forces the new image to load.
                GlideApp.with(MyApplication.Companion.getContext()).load(MediaUtils.getUserProfileGlideUrl(mUser.getId())).error(android
                        .R.color.transparent)
                        .placeholder(android.R.color.transparent)
                        .signature(new ObjectKey(mUser.getId() + mUser.getImageTimestamp())).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .skipMemoryCache(false).dontAnimate().into(((ImageView) findViewById(R.id.user_profile_image)));
            });
        }
    }

    @Override
    public void handleGroupCreated(Group group)
    {
        // A null group is dropped, and so is any group created while no creation is pending or
        // owned by someone else.
        if (group == null) return;

        if (mCurrentlyCreating && MyUserManager.getInstance().isMyUserId(group.getOwnerId()))
        {
            // The flag is cleared at once, so a second broadcast for the same creation cannot open
            // another chat.
            mCurrentlyCreating = false;
            runOnUiThread(() -> {
                hideProgressBar();

                // Storage write permission is required before the chat opens. When missing, Dexter
                // asks for it; a denial only shows a toast and leaves this screen open. After a
                // grant, or when already held, read permission is requested, with 42 passed as the
                // request code, but the chat is opened right away without waiting for that answer.
                // This screen then finishes.
                if (ContextCompat.checkSelfPermission(MyApplication.Companion.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                {
                    Dexter.withContext(MyApplication.Companion.getContext()).withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            //Request permission for Reading
                            if (ContextCompat.checkSelfPermission(UserProfileActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                            {
                                ActivityCompat.requestPermissions(UserProfileActivity.this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 42);
                            }

                            Intent messagingIntent = new Intent(MyApplication.Companion.getContext(), OneOnOneMessagingActivity.class);
                            messagingIntent.putExtra("topic", group.getTopic());
                            startActivity(messagingIntent);
                            finish();
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            Toaster.showToastShort(findViewById(android.R.id.content), R.string.storage_permission_denied);
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            token.continuePermissionRequest();
                        }
                    }).check();
                }
                else
                {
                    //Request permission for Reading
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    {
                        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 42);
                    }

                    Intent messagingIntent = new Intent(MyApplication.Companion.getContext(), OneOnOneMessagingActivity.class);
                    messagingIntent.putExtra("topic", group.getTopic());
                    startActivity(messagingIntent);
                    finish();
                }
            });

        }
    }

    @Override
    public void handleErrorMessage(StatusCode code, MessageType type)
    {
        // Profile errors always hide the progress bar and show the message; group creation errors
        // only count while a creation is pending, and they clear the pending flag.
        if (type == MessageType.USER_PROFILE)
        {
            runOnUiThread(() -> {
                findViewById(R.id.user_profile_progress_bar).setVisibility(View.GONE);
                ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), code, type);
            });
        }
        else if (mCurrentlyCreating && type == MessageType.CREATE_GROUP)
        {
            mCurrentlyCreating = false;
            runOnUiThread(() -> {
                hideProgressBar();
                ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), code, type);
            });
        }
    }

    @Override
    public void onClick(View v)
    {
        // The own editable profile opens the editor for a result; a save there returns through
        // onActivityResult and sets mUserChanged.
        if (MyUserManager.getInstance().isMyUserId(mUser.getId()) && MyUserManager.getInstance().isUserProfileEditable())
        {
            Intent editProfile = new Intent(UserProfileActivity.this, EditUserActivity.class);
            editProfile.putExtra("userId", mUser.getId());
            startActivityForResult(editProfile, EDIT_USER_PROFILE_REQUEST);
        }
        else
        {
            //Check if a 1to1 chat already exists
            if (MyUserManager.getInstance().areChatsEnabled())
            {
                if (MyUserManager.getInstance().areOneOnOneGroupsEnabled())
                {
                    // All local one-on-one groups are scanned for one whose members include the
                    // shown user, using User.equals. The labelled break leaves both loops at the
                    // first match, so the first matching group in database order is used.
                    List<Group> oneOnOneGroups = DbManager.getInstance().getGroups(GroupType.ONE_ON_ONE);
                    String oneOnOneGroupTopic = null;
                    outerloop:
                    for (Group group : oneOnOneGroups)
                    {
                        for (User user : group.getMembers())
                        {
                            if (user.equals(mUser))
                            {
                                oneOnOneGroupTopic = group.getTopic();
                                break outerloop;
                            }
                        }
                    }

                    // With no existing chat, a new one-on-one group with the shown user and the
                    // own user is sent for creation, and the progress bar is shown. The outcome
                    // returns through handleGroupCreated or handleErrorMessage, which both clear
                    // mCurrentlyCreating.
                    if (oneOnOneGroupTopic == null)
                    {
                        mCurrentlyCreating = true;
                        showProgressBar();

                        List<User> groupUsers = new ArrayList<>();
                        groupUsers.add(mUser);
                        groupUsers.add(DbManager.getInstance().getUser(MyUserManager.getInstance().getUserId()));

                        Group group = new Group(null, "", groupUsers, null, GroupType.ONE_ON_ONE, null, -1, null, false, null);
                        team.uplink.app.model.manager.messages.GroupsManager.createGroup(null, group);
                    }
                    else
                    {
                        // An existing chat is opened under the same permission steps as a newly
                        // created one, and this screen finishes afterward.
                        if (ContextCompat.checkSelfPermission(MyApplication.Companion.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        {
                            // The topic is copied into a final local because the anonymous
                            // listener can only capture effectively final variables, and
                            // oneOnOneGroupTopic is reassigned in the loop.
                            final String finalOneOnOneGroupTopic = oneOnOneGroupTopic;
                            Dexter.withContext(MyApplication.Companion.getContext()).withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(new PermissionListener() {
                                @Override
                                public void onPermissionGranted(PermissionGrantedResponse response) {
                                    //Request permission for Reading
                                    if (ContextCompat.checkSelfPermission(UserProfileActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                                    {
                                        ActivityCompat.requestPermissions(UserProfileActivity.this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 42);
                                    }

                                    Intent messagingIntent = new Intent(MyApplication.Companion.getContext(), OneOnOneMessagingActivity.class);
                                    messagingIntent.putExtra("topic", finalOneOnOneGroupTopic);
                                    startActivity(messagingIntent);
                                    finish();
                                }

                                @Override
                                public void onPermissionDenied(PermissionDeniedResponse response) {
                                    Toaster.showToastShort(findViewById(android.R.id.content), R.string.storage_permission_denied);
                                }

                                @Override
                                public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                    token.continuePermissionRequest();
                                }
                            }).check();
                        }
                        else
                        {
                            //Request permission for Reading
                            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                            {
                                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 42);
                            }

                            Intent messagingIntent = new Intent(MyApplication.Companion.getContext(), OneOnOneMessagingActivity.class);
                            messagingIntent.putExtra("topic", oneOnOneGroupTopic);
                            startActivity(messagingIntent);
                            finish();
                        }
                    }
                }
                else if (MyUserManager.getInstance().arePrivateGroupsEnabled())
                {
                    // Without a shared group, CreateGroupActivity starts with this user's id;
                    // otherwise the user picks one of the shared groups.
                    if (mGroupsWithUser.size() == 0)
                    {
                        Intent groupIntent = new Intent(UserProfileActivity.this, CreateGroupActivity.class);
                        groupIntent.putExtra("userId", mUser.getId());
                        startActivity(groupIntent);
                    }
                    else
                    {
                        showSelectGroupDialog();
                    }
                }
            }
        }
    }

    /**
     * Titles are added in the order of mGroupsWithUser, so the dialog's position `which` indexes
     * straight back into that list to find the chosen topic. The chosen group opens after the same
     * storage permission steps used for one-on-one chats. Unlike the one-on-one path, this screen
     * stays open.
     */
    private void showSelectGroupDialog()
    {
        List<String> groupTitles = new ArrayList<>();

        for (Group group : mGroupsWithUser)
        {
            groupTitles.add(group.getTitle());
        }

        new MaterialDialog.Builder(this).title(R.string.select_group).items(groupTitles).itemsCallback((dialog, view, which, text) -> {
            if (ContextCompat.checkSelfPermission(MyApplication.Companion.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                Dexter.withContext(MyApplication.Companion.getContext()).withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        //Request permission for Reading
                        if (ContextCompat.checkSelfPermission(UserProfileActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        {
                            ActivityCompat.requestPermissions(UserProfileActivity.this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 42);
                        }

                        Intent messagingIntent = new Intent(MyApplication.Companion.getContext(), UserGroupMessagingActivity.class);
                        messagingIntent.putExtra("topic", mGroupsWithUser.get(which).getTopic());
                        startActivity(messagingIntent);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        Toaster.showToastShort(findViewById(android.R.id.content), R.string.storage_permission_denied);
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();
            }
            else
            {
                //Request permission for Reading
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                {
                    ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 42);
                }

                Intent messagingIntent = new Intent(MyApplication.Companion.getContext(), UserGroupMessagingActivity.class);
                messagingIntent.putExtra("topic", mGroupsWithUser.get(which).getTopic());
                startActivity(messagingIntent);
            }
        }).show();
    }

    /**
     * mProgressBar is assigned in onCreate; these helpers are only reached from handlers and
     * clicks that come after it.
     */
    private void hideProgressBar()
    {
        mProgressBar.setVisibility(View.GONE);
    }

    private void showProgressBar()
    {
        mProgressBar.setVisibility(View.VISIBLE);
    }
}
