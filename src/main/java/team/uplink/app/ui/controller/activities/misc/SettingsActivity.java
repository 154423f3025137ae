/*
 * Runs the settings screen: a preference fragment plus two server round-trips, a password change
 * and a staged reload of basic data. The reload starts in loadBasicData and moves through
 * broadcast reply handlers (all tags, own tags, users, own profile, then groups, news, opinions
 * and pinboards). Each handler sets one of eleven flags and calls checkUpdateProgress, which
 * refreshes a counter or, once all required flags are set, hides the progress views and clears the
 * flags. Reply receivers are bound in onResume and unbound in onPause. handleErrorMessage re-sends
 * failed reload requests until a shared retry limit is reached.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDTintHelper;
import com.afollestad.materialdialogs.internal.ThemeSingleton;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.google.gson.JsonObject;

import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.bcreceiver.OfficeNotificationReceiver;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.LoginHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.messages.ApplicationsManager;
import team.uplink.app.model.manager.messages.GroupsManager;
import team.uplink.app.model.manager.messages.MyMessageManager;
import team.uplink.app.model.manager.messages.NewsManager;
import team.uplink.app.model.manager.messages.OpinionsManager;
import team.uplink.app.model.manager.messages.PinboardsManager;
import team.uplink.app.model.manager.messages.TagsManager;
import team.uplink.app.model.manager.messages.UserMessagesManager;
import team.uplink.app.model.objects.BaseOpinion;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.Pinboard;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.Gender;
import team.uplink.app.model.objects.enums.UserState;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.MinionResponseReceiver;
import team.uplink.app.mqtt.bcreceiver.group.MyAdminPeerGroupsReceiver;
import team.uplink.app.mqtt.bcreceiver.group.MyGroupsReceiver;
import team.uplink.app.mqtt.bcreceiver.news.GetNewsReceiver;
import team.uplink.app.mqtt.bcreceiver.opinion.OpinionsReceiver;
import team.uplink.app.mqtt.bcreceiver.pinboard.MyPinboardsReceiver;
import team.uplink.app.mqtt.bcreceiver.user.UserProfileReceiver;
import team.uplink.app.mqtt.bcreceiver.user.UsersReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.MinionResponseHandler;
import team.uplink.app.mqtt.handler.group.MyAdminPeerGroupsHandler;
import team.uplink.app.mqtt.handler.group.MyGroupsHandler;
import team.uplink.app.mqtt.handler.news.GetNewsHandler;
import team.uplink.app.mqtt.handler.opinion.OpinionsHandler;
import team.uplink.app.mqtt.handler.pinboard.MyPinboardsHandler;
import team.uplink.app.mqtt.handler.user.UserProfileHandler;
import team.uplink.app.mqtt.handler.user.UsersHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.service.MqttServiceDelegate;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.helper.Toaster;
import team.uplink.app.ui.objects.views.MultiSelectPreference;
import team.uplink.app.ui.objects.views.TimePreference;

/**
 * Implements one handler interface per reply type, so each receiver bound below can call straight
 * back into this activity. TextWatcher is implemented for the three password fields of the
 * change-password dialog. The activity holds all the shared state of both flows: the reload flags,
 * the retry counter, and the dialog's views and captured passwords.
 */
public class SettingsActivity extends BaseActivity implements MinionResponseHandler, UserProfileHandler, UsersHandler, MyGroupsHandler, MyAdminPeerGroupsHandler, GetNewsHandler, OpinionsHandler, MyPinboardsHandler, ErrorMessageHandler, TextWatcher {

    /**
     * One flag per reload step, eleven in all, which matches the total of 11 passed to the
     * progress text. A flag is set either when its reply arrives or at once when the matching
     * feature is disabled for the user, so the completion check never waits on a request that was
     * never sent. All eleven are cleared together, and only when checkUpdateProgress sees the
     * reload complete.
     */
    private boolean mAllTagsReceived, mMyUserReceived, mMyTagsReceived, mAllUsersReceived, mLikesReceived, mApplicationStatesReceived,
                    mMyGroupsReceived, mMyAdminPeerGroupsReceived, mNewsReceived, mOpinionsReceived, mPinboardsReceived;

    /**
     * These three views are shown and hidden together by loadBasicData, checkUpdateProgress and
     * the error handler. The password flow shows only the bar and the interceptor, not the text.
     */
    private ProgressBar mProgressBar;
    private View mProgressBarInterceptor;
    private TextView mProgressTv;

    /**
     * Each receiver is created in its bind method on resume and set back to null in its unbind
     * method on pause. A null field therefore means that receiver is currently not registered.
     */
    private UsersReceiver mUsersReceiver;
    private UserProfileReceiver mUserProfileReceiver;
    private MinionResponseReceiver mMinionResponseRcv;
    private MyGroupsReceiver mMyGroupsRcv;
    private MyAdminPeerGroupsReceiver mMyAdminPeerGroupsRcv;
    private GetNewsReceiver mGetNewsReceiver;
    private OpinionsReceiver mOpinionsReceiver;
    private MyPinboardsReceiver mPinboardsReceiver;
    private ErrorMessageReceiver mErrorRcv;

    /**
     * Counts re-sent reload requests across all request types together, not per type. It is reset
     * to 0 when a reload starts, when it completes and when it gives up after too many errors.
     */
    private int mErrorCount = 0;

    /**
     * Views of the change-password dialog, kept as fields for two reasons: onTextChanged, shared
     * by all three fields, reads them, and the dialog's confirm handler clears them after sending.
     */
    private EditText mOldPwEt, mNewPwEt, mValidatePwEt;
    private View mChangePwPositiveView;
    /**
     * mOldPw is non-null only while the most recent check in onTextChanged passed. mNewPw outlives
     * the request and is consumed in handleMinionResponse, where it becomes the stored token.
     */
    private String mOldPw, mNewPw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        initAppBar();
        // replace swaps out any fragment already restored into the container, so only one
        // preference fragment is shown even after the activity is recreated.
        getFragmentManager().beginTransaction().replace(R.id.settings_content,
                new MyPreferenceFragment()).commit();
        // Looked up after setContentView, because the lookups need the inflated layout. They are
        // used later by the reload and password flows.
        mProgressBar = findViewById(R.id.progress_bar);
        mProgressBarInterceptor = findViewById(R.id.progress_bar_interceptor);
        mProgressTv = findViewById(R.id.progress_tv);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Receivers are registered on every resume, so callbacks only reach a visible activity.
        // Any reply delivered while the screen is paused is missed here, which is why onPause also
        // clears the global updating mark.
        bindMinionResponseReceiver();
        bindUsersReceiver();
        bindUserProfileReceiver();
        bindMyGroupsReceiver();
        bindMyAdminPeerGroupsReceiver();
        bindNewsReceiver();
        bindOpinionsReceiver();
        bindPinboardsReceiver();
        bindErrorReceiver();
    }

    @Override
    protected void onPause() {
        // Unbinding mirrors the binding order of onResume. Each unbind tolerates a receiver that
        // was never bound.
        unbindMinionResponseReceiver();
        unbindUsersReceiver();
        unbindUserProfileReceiver();
        unbindMyGroupsReceiver();
        unbindMyAdminPeerGroupsReceiver();
        unbindNewsReceiver();
        unbindOpinionsReceiver();
        unbindPinboardsReceiver();
        unbindErrorReceiver();
        // Clears the global in-progress mark so that a reload cut short by leaving the screen does
        // not block the next loadBasicData call, which returns early while that mark is set.
        MyUserManager.getInstance().setCurrentlyUpdatingInfo(false);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the create_group menu resource as the options menu. Returning true makes it
        // visible.
        getMenuInflater().inflate(R.menu.create_group, menu);
        return true;
    }

    /**
     * Installs the toolbar as the action bar, with a title and an up arrow. The same menu resource
     * is also inflated directly into the toolbar.
     */
    private void initAppBar() {
        Toolbar toolbar = findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.settings);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.inflateMenu(R.menu.create_group);
    }

    /**
     * Builds the change-password dialog with its confirm button disabled. The activity's
     * onTextChanged enables the button only when the new password is long enough and confirmed.
     * The confirm handler sends the request, whose outcome comes back through handleMinionResponse
     * on success or handleErrorMessage on failure.
     */
    private void showChangePasswordDialog() {
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.change_password)
                .customView(R.layout.dialog_change_password, true)
                .positiveText(R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive((dialog1, which) -> {
                    // Both values are non-null only while the last checked input was valid, so a
                    // confirm tap with invalid input sends nothing. After sending, each setText
                    // fires onTextChanged, which fails the length check on the empty fields and
                    // keeps the button disabled. mNewPw is deliberately kept for the success
                    // reply.
                    if (mOldPw != null && mNewPw != null) {
                        // Only the bar and the interceptor are shown for the password request.
                        // Either reply handler hides them again.
                        mProgressBar.setVisibility(View.VISIBLE);
                        mProgressBarInterceptor.setVisibility(View.VISIBLE);
                        UserMessagesManager.changePassword(null, mOldPw, mNewPw);
                        mOldPw = null;
                        mOldPwEt.setText("");
                        mNewPwEt.setText("");
                        mValidatePwEt.setText("");
                        mChangePwPositiveView.setEnabled(false);
                    }
                })
                .build();
        // The button must be fetched right after build and before any text listener is attached,
        // because onTextChanged dereferences it on the first keystroke.
        mChangePwPositiveView = dialog.getActionButton(DialogAction.POSITIVE);
        mChangePwPositiveView.setEnabled(false);
        mOldPwEt = dialog.getCustomView().findViewById(R.id.old_password);
        mOldPwEt.addTextChangedListener(this);
        mNewPwEt = dialog.getCustomView().findViewById(R.id.new_password);
        mNewPwEt.addTextChangedListener(this);
        mValidatePwEt = dialog.getCustomView().findViewById(R.id.validate_password);
        mValidatePwEt.addTextChangedListener(this);
        ((TextView) dialog.getCustomView().findViewById(R.id.password_info))
                .setText(String.format(MyApplication.Companion.getContext().getString(R.string.password_info), 10));
        // A widget colour of 0 means the dialog theme defines none, so the app's accent colour
        // tints the three fields instead. The info text above is formatted with 10, the same
        // minimum length that onTextChanged enforces, so the two must change together.
        int widgetColor = ThemeSingleton.get().widgetColor;
        MDTintHelper.setTint(mOldPwEt, widgetColor == 0 ? ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.accent) : widgetColor);
        MDTintHelper.setTint(mNewPwEt, widgetColor == 0 ? ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.accent) : widgetColor);
        MDTintHelper.setTint(mValidatePwEt, widgetColor == 0 ? ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.accent) : widgetColor);
        dialog.show();
    }

    /**
     * Starts the staged reload unless MyUserManager already marks one as running, which turns
     * repeated taps into no-ops. Only two requests go out here: all tags, and application states
     * in parallel; every later request is sent from a reply handler. The counter is first shown as
     * 0 of 11. When applications are disabled, that flag is set at once and checkUpdateProgress
     * refreshes the counter to include it.
     */
    private void loadBasicData() {
        if (!MyUserManager.getInstance().isCurrentlyUpdatingInfo()) {
            MyUserManager.getInstance().setCurrentlyUpdatingInfo(true);
            mErrorCount = 0;
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBarInterceptor.setVisibility(View.VISIBLE);
            mProgressTv.setText(String.format(MyApplication.Companion.getContext().getString(R.string.loading_basic_data), 0, 11));
            mProgressTv.setVisibility(View.VISIBLE);
            TagsManager.getAllTags(null);
            if (MyUserManager.getInstance().areApplicationsEnabled()) {
                ApplicationsManager.getApplicationStates(null);
            } else {
                mApplicationStatesReceived = true;
                checkUpdateProgress();
            }
        }
    }

    /**
     * Opens the library licence list. The title is passed twice, through the library's static
     * setter and as an intent extra.
     */
    private void showOpenSourceLibraries() {
        OssLicensesMenuActivity.setActivityTitle(getString(R.string.open_source_libraries));
        Intent intent = new Intent(this, OssLicensesMenuActivity.class);
        intent.putExtra("title", getString(R.string.open_source_libraries));
        startActivity(intent);
    }

    /**
     * Only onTextChanged is used; this callback and beforeTextChanged are intentionally empty.
     */
    @Override
    public void afterTextChanged(Editable s) {}

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    /**
     * Re-checks on every edit in any of the three fields. The new password and its confirmation
     * must each have at least 10 characters and be equal. For example, "abcdefghij" in both
     * enables the button, while 9 characters or a single differing character disables it and nulls
     * mOldPw. The old password is captured as typed at the moment of the last passing check.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mNewPwEt.getText().length() >= 10 &&
            mValidatePwEt.getText().length() >= 10 &&
            mNewPwEt.getText().toString().equals(mValidatePwEt.getText().toString())) {
            mOldPw = mOldPwEt.getText().toString();
            mNewPw = mNewPwEt.getText().toString();
            mChangePwPositiveView.setEnabled(true);
        } else {
            mOldPw = null;
            mChangePwPositiveView.setEnabled(false);
        }
    }

    /**
     * Counts every set flag, including flags set in advance for disabled features. For example,
     * with all tags, own tags and users received and applications disabled, progress is 4 and the
     * text is formatted with 4 and 11.
     */
    private void setProgressLoadingText() {
        int progress = 0;
        if (mMyTagsReceived) progress++;
        if (mAllTagsReceived) progress++;
        if (mAllUsersReceived) progress++;
        if (mMyUserReceived) progress++;
        if (mMyGroupsReceived) progress++;
        if (mMyAdminPeerGroupsReceived) progress++;
        if (mNewsReceived) progress++;
        if (mOpinionsReceived) progress++;
        if (mPinboardsReceived) progress++;
        if (mLikesReceived) progress++;
        if (mApplicationStatesReceived) progress++;
        mProgressTv.setText(String.format(MyApplication.Companion.getContext().getString(R.string.loading_basic_data), progress, 11));
    }

    /**
     * Evaluates completion on the UI thread. Tags, own tags, users and the own profile are always
     * required; every other flag is required only when its feature is enabled, with likes tied to
     * news and admin peer groups tied to peer groups. On completion it clears the running mark and
     * the retry count, hides the progress views and shows a toast. Otherwise it only refreshes the
     * counter text.
     */
    private synchronized void checkUpdateProgress() {
        runOnUiThread(() -> {
            if (mAllTagsReceived && mMyTagsReceived && mAllUsersReceived && mMyUserReceived
                    && (mMyGroupsReceived || !MyUserManager.getInstance().areChatsEnabled()) && (mMyAdminPeerGroupsReceived || !MyUserManager.getInstance().arePeerGroupsEnabled())
                    && (mNewsReceived || !MyUserManager.getInstance().areNewsEnabled()) && (mOpinionsReceived || !MyUserManager.getInstance().areOpinionsEnabled())
                    && (mPinboardsReceived || !MyUserManager.getInstance().arePinboardsEnabled()) && (mLikesReceived || !MyUserManager.getInstance().areNewsEnabled())
                    && (mApplicationStatesReceived || !MyUserManager.getInstance().areApplicationsEnabled())) {
                MyUserManager.getInstance().setCurrentlyUpdatingInfo(false);
                mErrorCount = 0;
                mProgressBar.setVisibility(View.GONE);
                mProgressBarInterceptor.setVisibility(View.GONE);
                mProgressTv.setVisibility(View.GONE);
                Toaster.showToastShort(findViewById(android.R.id.content), MyApplication.Companion.getContext().getString(R.string.basic_data_loaded));
                // The flags are reset here, not in loadBasicData, and this reset is what lets the
                // next reload count up from zero.
                mAllTagsReceived = false;
                mMyTagsReceived = false;
                mMyUserReceived = false;
                mAllUsersReceived = false;
                mMyGroupsReceived = false;
                mMyAdminPeerGroupsReceived = false;
                mNewsReceived = false;
                mOpinionsReceived = false;
                mPinboardsReceived = false;
                mLikesReceived = false;
                mApplicationStatesReceived = false;
            } else {
                setProgressLoadingText();
            }
        });
    }

    /**
     * Builds the preference screen from XML, then adjusts it in onCreateView. It wires click
     * handlers and shows or hides notification entries by Android version, feature switches and
     * the master notification preference. It removes sections the user cannot use. It listens for
     * preference changes only while resumed, and it reaches its host by casting getActivity() to
     * SettingsActivity, so it must be hosted there.
     */
    public static class MyPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Entries of the notifications category are kept as fields because they are detached with
         * removePreference and later restored with addPreference. Restoring needs the original
         * object, which a detached entry can no longer be found by key.
         */
        Preference mOfficeTime, mChatMessageNotifications, mNotificationSound, mNotificationVibrate,
                   mNotificationFlashLight, mNotifications, mDownloadAudioSettings, mGeneralNotifications,
                   mToGroupSettings, mToOpinionSettings, mToNewsSettings, mToPinboardsSettings, mToApplicationsSettings, mApplicationsNotifications;
        ListPreference mOpinionsNotifications, mNewsNotifications, mPinboardsNotifications;
        MultiSelectPreference mOfficeWeekdays;
        PreferenceCategory mNotificationsCategory;

        @SuppressWarnings("deprecation")
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Loads the whole preference tree from XML; onCreateView then prunes and wires it.
            addPreferencesFromResource(R.xml.preferences);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registered only between onResume and onPause, so preference changes made while the
            // screen is paused do not reach onSharedPreferenceChanged.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

        }

        private static long getAlarmTime() {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MyApplication.Companion.getContext());
            String string = sharedPref.getString(MyApplication.Companion.getContext().getString(R.string.pref_office_time_from), "00:00");
            if (string != null) {
                long time = TimePreference.getMillisOfCurrentDay(string);
                return System.currentTimeMillis() > time ? TimePreference.getMillisOfNextDay(string) : time;
            }
            return -1;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The base class creates the list view, then the preferences loaded in onCreate are
            // adjusted. The background is forced to white.
            View view = super.onCreateView(inflater, container, savedInstanceState);
            view.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.white));

            // Office time opens its own activity. The null check tolerates an XML without this
            // key.
            mOfficeTime = findPreference(MyApplication.Companion.getContext().getString(R.string.pref_office_time));
            if (mOfficeTime != null) {
                mOfficeTime.setOnPreferenceClickListener(clicked -> {
                    startActivity(new Intent(getActivity(), OfficeTimeActivity.class));
                    return true;
                });
            }

            // The category and most entries below are dereferenced without null checks, so each of
            // these keys must exist in the XML.
            mNotificationsCategory = (PreferenceCategory) findPreference(MyApplication.Companion.getContext().getString(R.string.pref_cat_notifications));
            mNotifications = mNotificationsCategory.findPreference(MyApplication.Companion.getContext().getString(R.string.pref_notifications));
            mToGroupSettings = mNotificationsCategory.findPreference(MyApplication.Companion.getContext().getString(R.string.prefs_go_to_chat_settings));
            // Each channel shortcut opens the system's notification page for one channel,
            // identified by the package name from resources and a fixed channel ID. Below Android
            // O the click does nothing but still reports that it was handled. These shortcuts are
            // removed below O further down.
            mToGroupSettings.setOnPreferenceClickListener(clicked -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, MyApplication.Companion.getContext().getString(R.string.package_name));
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, "uplink_chat_messages_id");
                    startActivity(intent);
                }
                return true;
            });
            // Opens the app-level notification page rather than the page of a single channel.
            mGeneralNotifications = mNotificationsCategory.findPreference(MyApplication.Companion.getContext().getString(R.string.prefs_go_to_notification_settings));
            mGeneralNotifications.setOnPreferenceClickListener(clicked -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, MyApplication.Companion.getContext().getString(R.string.package_name));
                    startActivity(intent);
                }
                return true;
            });
            // Same pattern as the chat shortcut, for the news channel. The opinions, pinboards and
            // applications shortcuts below differ only in their channel ID.
            mToNewsSettings = mNotificationsCategory.findPreference(MyApplication.Companion.getContext().getString(R.string.prefs_go_to_news_settings));
            mToNewsSettings.setOnPreferenceClickListener(clicked -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, MyApplication.Companion.getContext().getString(R.string.package_name));
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, "uplink_news_id");
                    startActivity(intent);
                }
                return true;
            });
            mToOpinionSettings = mNotificationsCategory.findPreference(MyApplication.Companion.getContext().getString(R.string.prefs_go_to_opinion_settings));
            mToOpinionSettings.setOnPreferenceClickListener(clicked -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, MyApplication.Companion.getContext().getString(R.string.package_name));
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, "uplink_opinions_id");
                    startActivity(intent);
                }
                return true;
            });
            mToPinboardsSettings = mNotificationsCategory.findPreference(MyApplication.Companion.getContext().getString(R.string.prefs_go_to_pinboards_settings));
            mToPinboardsSettings.setOnPreferenceClickListener(clicked -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, MyApplication.Companion.getContext().getString(R.string.package_name));
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, "uplink_pinboards_id");
                    startActivity(intent);
                }
                return true;
            });
            mToApplicationsSettings = mNotificationsCategory.findPreference(MyApplication.Companion.getContext().getString(R.string.prefs_go_to_application_settings));
            mToApplicationsSettings.setOnPreferenceClickListener(clicked -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, MyApplication.Companion.getContext().getString(R.string.package_name));
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, "uplink_applications_id");
                    startActivity(intent);
                }
                return true;
            });
            mChatMessageNotifications = mNotificationsCategory.findPreference(MyApplication.Companion.getContext().getString(R.string.pref_notifications_chat_messages));
            // The cast requires this XML entry to be a list preference. Its summary starts as the
            // stored value, and the change listener updates the summary and returns true so that
            // the new value is saved.
            mOpinionsNotifications = (ListPreference) mNotificationsCategory.findPreference(MyApplication.Companion.getContext().getString(R.string.pref_notifications_opinions));
            mOpinionsNotifications.setSummary(mOpinionsNotifications.getValue());
            mOpinionsNotifications.setOnPreferenceChangeListener((preference, newValue) -> {
                mOpinionsNotifications.setSummary((String) newValue);
                return true;
            });
            mNewsNotifications = (ListPreference) mNotificationsCategory.findPreference(MyApplication.Companion.getContext().getString(R.string.pref_notifications_news));
            mNewsNotifications.setSummary(mNewsNotifications.getValue());
            mNewsNotifications.setOnPreferenceChangeListener((preference, newValue) -> {
                mNewsNotifications.setSummary((String) newValue);
                return true;
            });
            mPinboardsNotifications = (ListPreference) mNotificationsCategory.findPreference(MyApplication.Companion.getContext().getString(R.string.pref_notifications_pinboards));
            mPinboardsNotifications.setSummary(mPinboardsNotifications.getValue());
            mPinboardsNotifications.setOnPreferenceChangeListener((preference, newValue) -> {
                mPinboardsNotifications.setSummary((String) newValue);
                return true;
            });
            mApplicationsNotifications = mNotificationsCategory.findPreference(MyApplication.Companion.getContext().getString(R.string.pref_notifications_applications));
            mNotificationSound = mNotificationsCategory.findPreference(MyApplication.Companion.getContext().getString(R.string.prefs_sound));
            mNotificationVibrate = mNotificationsCategory.findPreference(MyApplication.Companion.getContext().getString(R.string.pref_vibrate));
            mNotificationFlashLight = mNotificationsCategory.findPreference(MyApplication.Companion.getContext().getString(R.string.pref_flash_light));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // devices with oreo and above -> notifications configured per channel
                mNotificationsCategory.addPreference(mGeneralNotifications);
                // A shortcut is added only when its feature is enabled for the user. Both add and
                // remove are spelled out, so the result does not depend on which entries the XML
                // already contained.
                if (MyUserManager.getInstance().areChatsEnabled()) mNotificationsCategory.addPreference(mToGroupSettings);
                else mNotificationsCategory.removePreference(mToGroupSettings);
                if (MyUserManager.getInstance().areOpinionsEnabled()) mNotificationsCategory.addPreference(mToOpinionSettings);
                else mNotificationsCategory.removePreference(mToOpinionSettings);
                if (MyUserManager.getInstance().areNewsEnabled()) mNotificationsCategory.addPreference(mToNewsSettings);
                else mNotificationsCategory.removePreference(mToNewsSettings);
                if (MyUserManager.getInstance().arePinboardsEnabled()) mNotificationsCategory.addPreference(mToPinboardsSettings);
                else mNotificationsCategory.removePreference(mToPinboardsSettings);
                if (MyUserManager.getInstance().areApplicationsEnabled()) mNotificationsCategory.addPreference(mToApplicationsSettings);
                else mNotificationsCategory.removePreference(mToApplicationsSettings);
                // From O, every in-app notification setting, the master toggle included, is
                // removed, leaving only the system shortcuts.
                mNotificationsCategory.removePreference(mNotifications);
                mNotificationsCategory.removePreference(mChatMessageNotifications);
                mNotificationsCategory.removePreference(mOpinionsNotifications);
                mNotificationsCategory.removePreference(mNewsNotifications);
                mNotificationsCategory.removePreference(mPinboardsNotifications);
                mNotificationsCategory.removePreference(mApplicationsNotifications);
                mNotificationsCategory.removePreference(mNotificationSound);
                mNotificationsCategory.removePreference(mNotificationVibrate);
                mNotificationsCategory.removePreference(mNotificationFlashLight);
            } else {
                // Below O, the master toggle is always shown and all system shortcuts are removed.
                // The detailed toggles then depend on the master value.
                mNotificationsCategory.addPreference(mNotifications);
                mNotificationsCategory.removePreference(mGeneralNotifications);
                mNotificationsCategory.removePreference(mToGroupSettings);
                mNotificationsCategory.removePreference(mToOpinionSettings);
                mNotificationsCategory.removePreference(mToNewsSettings);
                mNotificationsCategory.removePreference(mToPinboardsSettings);
                mNotificationsCategory.removePreference(mToApplicationsSettings);
                // Reads the master notification preference and defaults to true when it is unset,
                // so a fresh install shows the detailed toggles. Each per-feature toggle also
                // needs its feature enabled, while sound, vibration and flash light are shown
                // whenever the master is on.
                if (PreferenceManager.getDefaultSharedPreferences(MyApplication.Companion.getContext()).getBoolean(MyApplication.Companion.getContext().getString(R.string.pref_notifications), true)) {
                    if (MyUserManager.getInstance().areChatsEnabled()) mNotificationsCategory.addPreference(mChatMessageNotifications);
                    else mNotificationsCategory.removePreference(mChatMessageNotifications);
                    if (MyUserManager.getInstance().areOpinionsEnabled()) mNotificationsCategory.addPreference(mOpinionsNotifications);
                    else mNotificationsCategory.removePreference(mOpinionsNotifications);
                    if (MyUserManager.getInstance().areNewsEnabled()) mNotificationsCategory.addPreference(mNewsNotifications);
                    else mNotificationsCategory.removePreference(mNewsNotifications);
                    if (MyUserManager.getInstance().arePinboardsEnabled()) mNotificationsCategory.addPreference(mPinboardsNotifications);
                    else mNotificationsCategory.removePreference(mPinboardsNotifications);
                    if (MyUserManager.getInstance().areApplicationsEnabled()) mNotificationsCategory.addPreference(mApplicationsNotifications);
                    else mNotificationsCategory.removePreference(mApplicationsNotifications);
                    mNotificationsCategory.addPreference(mNotificationSound);
                    mNotificationsCategory.addPreference(mNotificationVibrate);
                    mNotificationsCategory.addPreference(mNotificationFlashLight);
                } else {
                    mNotificationsCategory.removePreference(mChatMessageNotifications);
                    mNotificationsCategory.removePreference(mOpinionsNotifications);
                    mNotificationsCategory.removePreference(mNewsNotifications);
                    mNotificationsCategory.removePreference(mPinboardsNotifications);
                    mNotificationsCategory.removePreference(mApplicationsNotifications);
                    mNotificationsCategory.removePreference(mNotificationSound);
                    mNotificationsCategory.removePreference(mNotificationVibrate);
                    mNotificationsCategory.removePreference(mNotificationFlashLight);
                }
            }

            // The change-password entry is wired only when the user may edit the password;
            // otherwise the whole password section is removed by its key. The click runs
            // showChangePasswordDialog on the host activity.
            if (MyUserManager.getInstance().isPasswordEditable()) {
                if (findPreference(MyApplication.Companion.getContext().getString(R.string.prefs_change_pw)) != null)
                    findPreference(MyApplication.Companion.getContext().getString(R.string.prefs_change_pw)).setOnPreferenceClickListener((clicked) -> {
                        ((SettingsActivity) getActivity()).showChangePasswordDialog();
                        return true;
                    });
            } else
                getPreferenceScreen().removePreference(findPreference(MyApplication.Companion.getContext().getString(R.string.password)));

            // The suggestions section is removed every time the view is built.
            getPreferenceScreen().removePreference(findPreference(MyApplication.Companion.getContext().getString(R.string.suggestions)));

            // This entry triggers loadBasicData on the host, which ignores further taps while a
            // reload is running.
            Preference loadBasicDataPv = findPreference(MyApplication.Companion.getContext().getString(R.string.prefs_load_basic_data));
            if (loadBasicDataPv != null) {
                loadBasicDataPv.setOnPreferenceClickListener((clicked) -> {
                    ((SettingsActivity) getActivity()).loadBasicData();
                    return true;
                });
            }

            Preference oslPv = findPreference(MyApplication.Companion.getContext().getString(R.string.prefs_open_source_libraries));
            if (oslPv != null) {
                oslPv.setOnPreferenceClickListener((clicked) -> {
                    ((SettingsActivity) getActivity()).showOpenSourceLibraries();
                    return true;
                });
            }

            // The terms entry has no null check, so its key must exist. openTacLink matches the
            // click-listener signature.
            findPreference(MyApplication.Companion.getContext().getString(R.string.prefs_tac)).setOnPreferenceClickListener(this::openTacLink);

            // The version entry gets a fixed title string set in code rather than one read from
            // the package.
            Preference versionPv = findPreference(MyApplication.Companion.getContext().getString(R.string.prefs_version));
            versionPv.setTitle("2.0.1-northwind");

            findPreference(MyApplication.Companion.getContext().getString(R.string.prefs_audio_download_automatically));

            return view;
        }

        /**
         * Opens the link stored in a string resource with ACTION_VIEW. Returning true marks the
         * click as handled. If no installed app can handle the URI, startActivity throws
         * ActivityNotFoundException.
         */
        private boolean openTacLink(Preference p) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.pref_custom_tac_link))));
            return true;
        }

        private void addPreferenceAt(int index, Preference preference, PreferenceCategory category) {
            preference.setOrder(index);
            while (index < category.getPreferenceCount()) {
                category.getPreference(index++).setOrder(index);
            }
            category.addPreference(preference);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals(MyApplication.Companion.getContext().getString(R.string.pref_notifications))) {
                if (sharedPreferences.getBoolean(MyApplication.Companion.getContext().getString(R.string.pref_notifications), true)) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        mNotificationsCategory.removePreference(mToGroupSettings);
                        mNotificationsCategory.removePreference(mToOpinionSettings);
                        mNotificationsCategory.removePreference(mToNewsSettings);
                        mNotificationsCategory.removePreference(mToPinboardsSettings);
                        mNotificationsCategory.removePreference(mToApplicationsSettings);
                        if (MyUserManager.getInstance().areChatsEnabled()) mNotificationsCategory.addPreference(mChatMessageNotifications);
                        else mNotificationsCategory.removePreference(mChatMessageNotifications);
                        if (MyUserManager.getInstance().areOpinionsEnabled()) mNotificationsCategory.addPreference(mOpinionsNotifications);
                        else mNotificationsCategory.removePreference(mOpinionsNotifications);
                        if (MyUserManager.getInstance().areNewsEnabled()) mNotificationsCategory.addPreference(mNewsNotifications);
                        else mNotificationsCategory.removePreference(mNewsNotifications);
                        if (MyUserManager.getInstance().arePinboardsEnabled()) mNotificationsCategory.addPreference(mPinboardsNotifications);
                        else mNotificationsCategory.removePreference(mPinboardsNotifications);
                        if (MyUserManager.getInstance().areApplicationsEnabled()) mNotificationsCategory.addPreference(mApplicationsNotifications);
                        else mNotificationsCategory.removePreference(mApplicationsNotifications);
                        mNotificationsCategory.addPreference(mNotificationSound);
                        mNotificationsCategory.addPreference(mNotificationVibrate);
                        mNotificationsCategory.addPreference(mNotificationFlashLight);
                    }
                } else {
                    mNotificationsCategory.removePreference(mToGroupSettings);
                    mNotificationsCategory.removePreference(mToOpinionSettings);
                    mNotificationsCategory.removePreference(mToNewsSettings);
                    mNotificationsCategory.removePreference(mToPinboardsSettings);
                    mNotificationsCategory.removePreference(mToApplicationsSettings);
                    mNotificationsCategory.removePreference(mChatMessageNotifications);
                    mNotificationsCategory.removePreference(mOpinionsNotifications);
                    mNotificationsCategory.removePreference(mNewsNotifications);
                    mNotificationsCategory.removePreference(mPinboardsNotifications);
                    mNotificationsCategory.removePreference(mApplicationsNotifications);
                    mNotificationsCategory.removePreference(mNotificationSound);
                    mNotificationsCategory.removePreference(mNotificationVibrate);
                    mNotificationsCategory.removePreference(mNotificationFlashLight);
                }
            } else if (key.equals(MyApplication.Companion.getContext().getString(R.string.prefs_remember_pin))) {
                // Any change to the remember-pin setting, whether on or off, discards the
                // anonymity pin and suggestions token held by MyUserManager.
                MyUserManager.getInstance().setAnonymityPin(null);
                MyUserManager.getInstance().setSuggestionsToken(null);
            }
        }

        private void scheduleOfficeStartAlarm() {
            AlarmManager manager = (AlarmManager) MyApplication.Companion.getContext().getSystemService(Context.ALARM_SERVICE);
            Intent notificationAlarmIntent = new Intent(MyApplication.Companion.getContext(), OfficeNotificationReceiver.class);
            PendingIntent notificationsIntent = PendingIntent.getBroadcast(MyApplication.Companion.getContext(), 9987, notificationAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            manager.setRepeating(AlarmManager.RTC_WAKEUP, getAlarmTime(), 1000 * 60 * 60 * 24, notificationsIntent);
        }

        private void cancelOfficeStartAlarm() {
            AlarmManager manager = (AlarmManager) MyApplication.Companion.getContext().getSystemService(Context.ALARM_SERVICE);
            if (manager != null) {
                Intent notificationAlarmIntent = new Intent(MyApplication.Companion.getContext(), OfficeNotificationReceiver.class);
                PendingIntent notificationsIntent = PendingIntent.getBroadcast(MyApplication.Companion.getContext(), 9987, notificationAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                manager.cancel(notificationsIntent);
            }
        }

    }

    /**
     * Each bind method creates a fresh receiver and attaches this activity as its handler. It
     * registers the receiver, through the app's local broadcast manager, for an action built from
     * the company prefix plus a fixed suffix, with filter priority 1000. The paired unbind
     * detaches and unregisters the receiver and nulls the field.
     */
    private void bindMinionResponseReceiver() {
        mMinionResponseRcv = new MinionResponseReceiver();
        mMinionResponseRcv.registerHandler(this);
        // The prefix comes from MyCompanyManager, so the sender and this filter must build the
        // action string the same way.
        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MINION_INTENT");
        intentFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mMinionResponseRcv, intentFilter);
    }

    private void unbindMinionResponseReceiver() {
        // The null check makes a second unbind, or an unbind without a prior bind, do nothing.
        if (mMinionResponseRcv != null) {
            mMinionResponseRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mMinionResponseRcv);
            mMinionResponseRcv = null;
        }
    }

    @Override
    public void handleMinionResponse(MessageType messageType) {
        runOnUiThread(() -> {
            if (messageType == MessageType.CHANGE_PASSWORD) {
                mProgressBar.setVisibility(View.GONE);
                mProgressBarInterceptor.setVisibility(View.GONE);
                // The new password is stored as the token through MyUserManager, and mNewPw is
                // cleared so that a later acknowledgement cannot store it again.
                MyUserManager.getInstance().setToken(mNewPw);
                mNewPw = null;
                // reconnect with new password
                MqttServiceDelegate.disconnect(this);
                MqttServiceDelegate.startService(this);
                Toaster.showToastShort(findViewById(android.R.id.content), getString(R.string.password_changed));
                return;
            }

            switch (messageType) {
                // All tags advance the chain to own tags, unless own tags already arrived in this
                // run; own tags in turn request the user list. Each step sets its flag before
                // calling checkUpdateProgress, so the counter includes it.
                case ALL_TAGS:
                    Log.i("all Tags", "allTags -> true");
                    mAllTagsReceived = true;
                    checkUpdateProgress();
                    LoginHelper.getInstance().setTagsLoaded();
                    if (!mMyTagsReceived) TagsManager.getMyTags(null);
                    break;
                case MY_TAGS:
                    Log.i("my Tags", "myTags -> true");
                    mMyTagsReceived = true;
                    checkUpdateProgress();
                    if (!mAllUsersReceived) UserMessagesManager.getUsers(null, null);
                    break;
                // Application states and likes end their branches and request nothing further.
                case GET_APPLICATION_STATES:
                    Log.i("application states", "application states -> true");
                    mApplicationStatesReceived = true;
                    checkUpdateProgress();
                    break;
                case NEWS_LIKES:
                    Log.i("news likes", "news likes -> true");
                    mLikesReceived = true;
                    checkUpdateProgress();
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * Registered for the company-prefixed users action; its replies arrive in handleUsers.
     */
    private void bindUsersReceiver() {
        mUsersReceiver = new UsersReceiver();
        mUsersReceiver.registerHandler(this);
        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GET_USERS_INTENT");
        intentFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mUsersReceiver, intentFilter);
    }

    private void unbindUsersReceiver() {
        if (mUsersReceiver != null) {
            mUsersReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mUsersReceiver);
            mUsersReceiver = null;
        }
    }

    @Override
    public void handleUsers(List<User> list) {
        runOnUiThread(() -> {
            Log.i("all users", "all users -> true");
            mAllUsersReceived = true;
            checkUpdateProgress();
            LoginHelper.getInstance().setUsersLoaded();
            UserMessagesManager.getUserProfile(null, MyUserManager.getInstance().getUserId());
        });
    }

    /**
     * Registered for the company-prefixed profile action; its replies arrive in handleUserProfile.
     */
    private void bindUserProfileReceiver() {
        mUserProfileReceiver = new UserProfileReceiver();
        mUserProfileReceiver.registerHandler(this);
        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "PROFILE_INTENT");
        intentFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mUserProfileReceiver, intentFilter);
    }

    private void unbindUserProfileReceiver() {
        if (mUserProfileReceiver != null) {
            mUserProfileReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mUserProfileReceiver);
            mUserProfileReceiver = null;
        }
    }

    @Override
    public void handleUserProfile(String userId, String name, Gender gender, long birthday, String position, Tag department, Tag site,
                                  List<Tag> tags, long lastActive, String phone, String mail, JsonObject jsonObject, UserState userState) {
        runOnUiThread(() -> {
            Log.i("my user", "my user -> true");
            mMyUserReceived = true;
            if (MyUserManager.getInstance().areChatsEnabled()) {
                GroupsManager.getMyGroups(null);
                if (MyUserManager.getInstance().arePeerGroupsEnabled()) GroupsManager.getMyAdminPeerGroups(null);
                else mMyAdminPeerGroupsReceived = true;
            } else {
                mMyGroupsReceived = true;
                mMyAdminPeerGroupsReceived = true;
            }
            // News and opinions are requested with the same fixed long constant as second argument
            // that the retry path in handleErrorMessage uses, so the two call sites must stay
            // equal.
            if (MyUserManager.getInstance().areNewsEnabled()) NewsManager.getNews(null, 4102358400000000L, null);
            else mNewsReceived = true;
            if (MyUserManager.getInstance().areOpinionsEnabled()) OpinionsManager.getOpinions(null, 4102358400000000L, null);
            else mOpinionsReceived = true;
            if (MyUserManager.getInstance().arePinboardsEnabled()) PinboardsManager.getMyPinboards(null);
            else mPinboardsReceived = true;
            // renew broker secret
            MyMessageManager.getInstance().getBrokerSecret(null);
            // The broker secret request is not tracked by any flag. checkUpdateProgress runs once
            // here, after the flags above have been set for the disabled features.
            checkUpdateProgress();
        });
    }

    /**
     * Registered for the company-prefixed group-get action; its replies arrive in handleMyGroups.
     */
    private void bindMyGroupsReceiver() {
        mMyGroupsRcv = new MyGroupsReceiver();
        mMyGroupsRcv.registerHandler(this);
        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GROUP_GET_INTENT");
        intentFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mMyGroupsRcv, intentFilter);
    }

    private void unbindMyGroupsReceiver() {
        if (mMyGroupsRcv != null) {
            mMyGroupsRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mMyGroupsRcv);
            mMyGroupsRcv = null;
        }
    }

    @Override
    public void handleMyGroups(List<Group> list) {
        runOnUiThread(() -> {
            Log.i("myGroups", "myGroups -> true");
            mMyGroupsReceived = true;
            checkUpdateProgress();
            GroupsManager.getMyAdminPeerGroups(null);
        });
    }

    /**
     * Registered for the company-prefixed peer-group-get action; its replies arrive in
     * handleMyAdminPeerGroups.
     */
    private void bindMyAdminPeerGroupsReceiver() {
        mMyAdminPeerGroupsRcv = new MyAdminPeerGroupsReceiver();
        mMyAdminPeerGroupsRcv.registerHandler(this);
        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "PEER_GROUP_GET_INTENT");
        intentFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mMyAdminPeerGroupsRcv, intentFilter);
    }

    private void unbindMyAdminPeerGroupsReceiver() {
        if (mMyAdminPeerGroupsRcv != null) {
            mMyAdminPeerGroupsRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mMyAdminPeerGroupsRcv);
            mMyAdminPeerGroupsRcv = null;
        }
    }

    @Override
    public void handleMyAdminPeerGroups(List<Group> list) {
        // Terminal step: it only sets its flag and re-checks progress. The news, opinions and
        // pinboards handlers below follow the same pattern.
        runOnUiThread(() -> {
            Log.i("myAdminPeerGroups", "myAdminPeerGroups -> true");
            mMyAdminPeerGroupsReceived = true;
            checkUpdateProgress();
        });
    }

    /**
     * Registered for the company-prefixed news action; its replies arrive in handleGetNews.
     */
    private void bindNewsReceiver() {
        mGetNewsReceiver = new GetNewsReceiver();
        mGetNewsReceiver.registerHandler(this);
        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GET_NEWS_INTENT");
        intentFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mGetNewsReceiver, intentFilter);
    }

    private void unbindNewsReceiver() {
        if (mGetNewsReceiver != null) {
            mGetNewsReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mGetNewsReceiver);
            mGetNewsReceiver = null;
        }
    }

    @Override
    public void handleGetNews() {
        runOnUiThread(() -> {
            Log.i("news", "news -> true");
            mNewsReceived = true;
            checkUpdateProgress();
        });
    }

    /**
     * Registered for the company-prefixed opinions action; its replies arrive in handleOpinions.
     */
    private void bindOpinionsReceiver() {
        mOpinionsReceiver = new OpinionsReceiver();
        mOpinionsReceiver.registerHandler(this);
        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GET_OPINIONS");
        intentFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mOpinionsReceiver, intentFilter);
    }

    private void unbindOpinionsReceiver() {
        if (mOpinionsReceiver != null) {
            mOpinionsReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mOpinionsReceiver);
            mOpinionsReceiver = null;
        }
    }

    @Override
    public void handleOpinions(List<BaseOpinion> list) {
        runOnUiThread(() -> {
            Log.i("opinions", "opinions -> true");
            mOpinionsReceived = true;
            checkUpdateProgress();
        });
    }

    /**
     * Registered for the company-prefixed pinboards action; its replies arrive in
     * handleMyPinboards.
     */
    private void bindPinboardsReceiver() {
        mPinboardsReceiver = new MyPinboardsReceiver();
        mPinboardsReceiver.registerHandler(this);
        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MY_PINBOARDS_INTENT");
        intentFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mPinboardsReceiver, intentFilter);
    }

    private void unbindPinboardsReceiver() {
        if (mPinboardsReceiver != null) {
            mPinboardsReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mPinboardsReceiver);
            mPinboardsReceiver = null;
        }
    }

    @Override
    public void handleMyPinboards(List<Pinboard> list) {
        runOnUiThread(() -> {
            Log.i("pinboards", "pinboards -> true");
            mPinboardsReceived = true;
            checkUpdateProgress();
        });
    }

    /**
     * Registered for the company-prefixed error action; it receives failures of both the password
     * and the reload requests.
     */
    private void bindErrorReceiver() {
        mErrorRcv = new ErrorMessageReceiver();
        mErrorRcv.registerHandler(this);
        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT");
        intentFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mErrorRcv, intentFilter);
    }

    private void unbindErrorReceiver() {
        if (mErrorRcv != null) {
            mErrorRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mErrorRcv);
            mErrorRcv = null;
        }
    }

    @Override
    public void handleErrorMessage(StatusCode statusCode, MessageType messageType) {
        if (messageType == MessageType.CHANGE_PASSWORD) {
            runOnUiThread(() -> {
                ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), statusCode, messageType);
                mProgressBar.setVisibility(View.GONE);
                mProgressBarInterceptor.setVisibility(View.GONE);
            });
        } else {
            // The counter is shared by all request types, so three tag failures and seven user
            // failures together use up the limit. Each retry re-sends exactly the request that
            // failed, with the same arguments the chain uses.
            if (mErrorCount < 10) {
                switch (messageType) {
                    case ALL_TAGS:
                        mErrorCount++;
                        TagsManager.getAllTags(null);
                        break;
                    case MY_TAGS:
                        mErrorCount++;
                        TagsManager.getMyTags(null);
                        break;
                    case USERS:
                        mErrorCount++;
                        UserMessagesManager.getUsers(null, null);
                        break;
                    case USER_PROFILE:
                        mErrorCount++;
                        UserMessagesManager.getUserProfile(null, MyUserManager.getInstance().getUserId());
                        break;
                    case GROUPS:
                        mErrorCount++;
                        GroupsManager.getMyGroups(null);
                        break;
                    case ADMIN_PEER_GROUPS:
                        mErrorCount++;
                        GroupsManager.getMyAdminPeerGroups(null);
                        break;
                    case GET_NEWS:
                        mErrorCount++;
                        NewsManager.getNews(null, 4102358400000000L, null);
                        break;
                    case NEWS_LIKES:
                        mErrorCount++;
                        NewsManager.getLikes(null);
                        break;
                    case OPINIONS:
                        mErrorCount++;
                        OpinionsManager.getOpinions(null, 4102358400000000L, null);
                        break;
                    case MY_PINBOARDS:
                        mErrorCount++;
                        PinboardsManager.getMyPinboards(null);
                        break;
                    case GET_APPLICATION_STATES:
                        mErrorCount++;
                        ApplicationsManager.getApplicationStates(null);
                        break;
                    default:
                        break;
                }
            } else {
                // Only reload request types end the run. After the limit, an error for any other
                // type changes nothing.
                if (messageType.equals(MessageType.ALL_TAGS) ||
                        messageType.equals(MessageType.MY_TAGS) ||
                        messageType.equals(MessageType.USERS) ||
                        messageType.equals(MessageType.USER_PROFILE) ||
                        messageType.equals(MessageType.GROUPS) ||
                        messageType.equals(MessageType.ADMIN_PEER_GROUPS) ||
                        messageType.equals(MessageType.GET_NEWS) ||
                        messageType.equals(MessageType.NEWS_LIKES) ||
                        messageType.equals(MessageType.OPINIONS) ||
                        messageType.equals(MessageType.MY_PINBOARDS) ||
                        messageType.equals(MessageType.GET_APPLICATION_STATES)) {
                    mProgressBar.setVisibility(View.GONE);
                    mProgressBarInterceptor.setVisibility(View.GONE);
                    mProgressTv.setVisibility(View.GONE);
                    ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), statusCode, messageType);
                    // Clearing the running mark lets the user start a new reload from the settings
                    // entry after the failure.
                    MyUserManager.getInstance().setCurrentlyUpdatingInfo(false);
                    mErrorCount = 0;
                }
            }
        }
    }

}
