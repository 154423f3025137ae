/*
 * Provides the shared lifecycle for the app's activities. On each resume it checks, in order,
 * login state, a mandatory secure device lock and, below Android M, whether a foreground PIN still
 * has to be set, and it sends the user to the login screen, the no-lock screen or a set-PIN dialog
 * as needed. Once those checks pass, it asks for unlock if the app is still locked, starts the
 * MQTT service after a short delay, registers network, airplane-mode, logout and enter-PIN
 * receivers, and syncs the no-connection banner. onPause undoes those registrations, timers and
 * dialogs. Unlock state is kept in MyApplication's foreground-unlocked flag, which is set here
 * from activity results, biometric callbacks and the PIN dialog.
 */
package team.uplink.app.ui.controller.activities;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager.Authenticators;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evernote.android.job.JobManager;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.bcreceiver.EnterPinReceiver;
import team.uplink.app.model.handler.EnterPinHandler;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.db.DbNewsManager;
import team.uplink.app.model.manager.messages.ApplicationsManager;
import team.uplink.app.model.manager.messages.GroupsManager;
import team.uplink.app.model.manager.messages.NewsManager;
import team.uplink.app.model.manager.messages.TagsManager;
import team.uplink.app.model.manager.messages.UserMessagesManager;
import team.uplink.app.model.util.ViewUtils;
import team.uplink.app.mqtt.bcreceiver.AirplaneModeReceiver;
import team.uplink.app.mqtt.bcreceiver.LoggedOutReceiver;
import team.uplink.app.mqtt.bcreceiver.NetworkChangeReceiver;
import team.uplink.app.mqtt.handler.LoggedOutHandler;
import team.uplink.app.mqtt.handler.StatusHandler;
import team.uplink.app.mqtt.service.MqttService;
import team.uplink.app.mqtt.service.MqttServiceDelegate;
import team.uplink.app.mqtt.util.MqttUtils;
import team.uplink.app.ui.controller.activities.misc.LoginActivity;
import team.uplink.app.ui.controller.activities.misc.NoKeyguardActivity;
import team.uplink.app.ui.controller.helper.Toaster;

/**
 * Subclasses inherit the lock checks and MQTT startup. The activity is also the TextWatcher for
 * both fields of the set-PIN dialog, and the handler for status, logout and enter-PIN callbacks.
 */
public abstract class BaseActivity
        extends AppCompatActivity
        implements StatusHandler,
                   LoggedOutHandler,
                   EnterPinHandler,
                   TextWatcher {

    /**
     * Both receivers are created fresh by the bind methods on each passing resume and released and
     * nulled in onPause, so they never stack up across resumes.
     */
    private LoggedOutReceiver mLoggedOutReceiver;
    private EnterPinReceiver mEnterPinReceiver;
    /**
     * Holds the latest set-PIN or enter-PIN dialog so onPause can dismiss it. The logout
     * confirmation is not stored here.
     */
    MaterialDialog dialog;

    // service
    private boolean mServiceBound;
    /**
     * Written only by mConnection's callbacks.
     */
    private MqttService mMqttService;

    /**
     * Non-null only while registered. This matters because the redirect branches of onResume
     * register nothing, and onPause must not unregister a receiver that was never registered.
     */
    private NetworkChangeReceiver mNetworkChangeReceiver;
    private AirplaneModeReceiver mAirplaneModeReceiver;

    /**
     * A non-null task means a delayed offline check is pending, and that blocks scheduling
     * another. The timer is reused across checks until onPause cancels it.
     */
    private TimerTask mOfflineTimerTask;
    private Timer mOfflineTimer;
    /**
     * Nothing in this class assigns it. While it is null, setNoConnectionVisibility ignores every
     * status.
     */
    View mNoConnectionView;

    /**
     * These three are assigned in showSetPinDialog before the dialog is shown, and then read by
     * onTextChanged.
     */
    private View mSetPinButton;
    private EditText mPinEt;
    private EditText mValidatePinEt;

    /**
     * Set once any activity result arrives.
     */
    private boolean onResultCalled;

    // <editor-fold>

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Any RESULT_OK marks the app unlocked. Any other result code closes this activity as
        // well, so a canceled child activity also finishes its caller.
        super.onActivityResult(requestCode, resultCode, data);
        onResultCalled = true;
        if (resultCode == RESULT_OK) {
            MyApplication.setForegroundUnlocked(true);
        } else {
            finish();
        }
        Log.i("base activity", "on st activityresult");
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets follow the sensor while phones stay locked to portrait. onConfigurationChanged
        // reapplies the same rule before passing the change to super.
        if (ViewUtils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        if (ViewUtils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The checks below are exclusive and ordered. Login comes first, then the mandatory device
        // lock, then PIN setup. Each redirect clears the task, so Back cannot return to this
        // screen.
        KeyguardManager myKM = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.Companion.getContext());
        Log.i("base activity", "on st resume");

        // An unknown login state wins over every other check. The activity finishes without
        // registering receivers or starting the service.
        if (!MyUserManager.getInstance().isLoggedIn()) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else if (MyUserManager.getInstance().isDeviceLockMandatoryEnabled() && myKM != null && !myKM.isKeyguardSecure()) {
            Intent intent = new Intent(this, NoKeyguardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else if (MyUserManager.getInstance().isPinOnForegroundEnabled() && Build.VERSION.SDK_INT < Build.VERSION_CODES.M && preferences.getString(MyApplication.Companion.getContext().getString(R.string.prefs_foreground_pin), null) == null) {
            showSetPinDialog();
        } else {
            // handleEnterPin prompts only when PIN-on-foreground is enabled, so this call is a
            // no-op for users without it.
            if (!MyApplication.isForegroundUnlocked()) {
                handleEnterPin();
            }
            // Pending jobs under this tag are canceled before the service is started directly
            // below.
            JobManager.instance().cancelAllForTag("job_mqtt_tag");
            // This is a one-shot 100 ms delay. The service starts only if the app is still in the
            // foreground when the task runs, and the task cancels its own timer so the timer
            // thread ends after that single run.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (MyApplication.Companion.isInForeground()) {
                        MqttServiceDelegate.startService(MyApplication.Companion.getContext());
                    }
                    timer.cancel();
                }
            }, 100);

            // The receivers registered here are unregistered in onPause, so they are active only
            // between the two calls.
            mNetworkChangeReceiver = new NetworkChangeReceiver();
            registerReceiver(mNetworkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

            mAirplaneModeReceiver = new AirplaneModeReceiver();
            registerReceiver(mAirplaneModeReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));

            bindLoggedOutReceiver();

            bindEnterPinReceiver();
            // Clears every notification the app has posted.
            NotificationManagerCompat.from(MyApplication.Companion.getContext()).cancelAll();
            // Seeds the banner from the stored connection status instead of waiting for the next
            // status callback.
            setNoConnectionVisibility(MyUserManager
                    .getInstance()
                    .getConnectionStatus());
        }
    }

    @Override
    protected void onPause() {

        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, which is why each unregister is guarded by the null check and followed by
        // nulling the field.
        if (mNetworkChangeReceiver != null) {
            this.unregisterReceiver(mNetworkChangeReceiver);
            mNetworkChangeReceiver = null;
        }

        if (mAirplaneModeReceiver != null) {
            this.unregisterReceiver(mAirplaneModeReceiver);
            mAirplaneModeReceiver = null;
        }

        unbindLoggedOutReceiver();
        unbindEnterPinReceiver();

        // Canceling drops any pending offline check. The next offline status creates a new timer
        // and task.
        if (mOfflineTimer != null) {
            mOfflineTimer.cancel();
            mOfflineTimer = null;
            mOfflineTimerTask = null;
        }

        // A dialog dismissed here is rebuilt on the next resume if its condition still holds. The
        // set-PIN dialog returns while no PIN is stored, and the enter-PIN dialog returns while
        // the app is still locked.
        if (dialog != null) {
            dialog.dismiss();
        }

        super.onPause();
    }

    // </editor-fold>

    // <editor-fold desc="app version">

    public void checkAppVersion() {
        // Runs one-time refresh steps keyed on the version stored in preferences, and does nothing
        // when the app is in the background. A stored value below 144 runs every step whose
        // threshold is above it, then stores 144 so later calls skip everything. For example, a
        // stored 35 runs the tags fetch (<39), the user reset (<133) and the news reset (<137),
        // but not the <19 or <30 steps.
        if (!MyApplication.Companion.isInForeground()) {
            return;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.Companion.getContext());
        // The default of 0 means no version has been stored yet.
        int appLocalVersion = preferences.getInt("ul_lv", 0);

        if (appLocalVersion < 144) {
            // With nothing stored, the steps are skipped and only the version is written, so they
            // run only for a previously stored lower version.
            if (appLocalVersion != 0) {
                if (appLocalVersion < 19) {
                    UserMessagesManager.getUsers(null, null);
                    GroupsManager.getMyGroups(null);
                    GroupsManager.getMyAdminPeerGroups(null);
                }
                // The applications refresh also requires applications to be enabled for the user,
                // so a disabled user never gets it, even from an old version.
                if (appLocalVersion < 30 && MyUserManager.getInstance().areApplicationsEnabled()) {
                    ApplicationsManager.getApplicationStates(null);
                }
                if (appLocalVersion < 39) {
                    TagsManager.getAllTags(null);
                }
                if (appLocalVersion < 133) {
                    // Clears the stored other users before fetching the user list again.
                    DbManager.getInstance().deleteAllOtherUsers();
                    UserMessagesManager.getUsers(null, null);
                }
                if (appLocalVersion < 137) {
                    // Dropping the table first means the news fetch fills an empty table rather
                    // than adding to rows kept from before.
                    DbNewsManager.deleteNewsTable();
                    NewsManager.getNews(null, 4102358400000000L, null);
                }
            }
            // The version is written even when no step ran, which ends the migration for this
            // install.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("ul_lv", 144);
            editor.apply();
        }
    }

    // </editor-fold>

    // <editor-fold desc="StatusHandler">

    @Override
    public void handleStatus(final MqttUtils.ConnectionStatus status, final String msg) {
        // Status may arrive off the main thread, so the view update is posted to the UI thread.
        runOnUiThread(() -> setNoConnectionVisibility(status));
    }

    /**
     * A connected or initial status hides the banner at once and cancels any pending check. An
     * offline status schedules one check 1500 ms later, and that check reads the current stored
     * status rather than this parameter. A drop that recovers within 1.5 s therefore never shows
     * the banner. Any status not listed changes nothing.
     */
    void setNoConnectionVisibility(MqttUtils.ConnectionStatus status) {
        if (mNoConnectionView != null) {

            // Logs the stored status, which can differ from the status being applied.
            Log.i("conn status", "ordinal: " + MyUserManager
                    .getInstance()
                    .getConnectionStatus().ordinal());

            switch (status) {
                case INITIAL:
                case CONNECTED:
                    // Canceling here stops a stale delayed check from showing the banner after the
                    // connection has returned.
                    if (mOfflineTimerTask != null) {
                        mOfflineTimerTask.cancel();
                        mOfflineTimerTask = null;
                    }
                    mNoConnectionView.setVisibility(View.GONE);
                    break;
                case NOTCONNECTED_USERDISCONNECT:
                case NOTCONNECTED_UNKNOWNREASON:
                case NOTCONNECTED_WAITINGFORINTERNET:
                case NOTCONNECTED_DATADISABLED:
                    // A repeated offline status while a check is pending is ignored, so the 1500
                    // ms window is not restarted.
                    if (mOfflineTimerTask == null) {
                        if (mOfflineTimer == null) {
                            mOfflineTimer = new Timer();
                        }
                        mOfflineTimerTask = new TimerTask() {
                            @Override
                            public void run() {
                                // The task never clears mOfflineTimerTask after it runs. Further
                                // offline statuses are therefore ignored until a connected or
                                // initial status, or onPause, resets it. A stored INITIAL status
                                // at check time leaves the banner unchanged.
                                switch (MyUserManager
                                        .getInstance()
                                        .getConnectionStatus()) {
                                    case CONNECTED:
                                        // The task runs on the Timer thread, so each view change
                                        // is posted to the UI thread.
                                        runOnUiThread(() -> {
                                            mNoConnectionView.setVisibility(View.GONE);
                                        });
                                        break;
                                    case NOTCONNECTED_USERDISCONNECT:
                                    case NOTCONNECTED_UNKNOWNREASON:
                                    case NOTCONNECTED_WAITINGFORINTERNET:
                                    case NOTCONNECTED_DATADISABLED:
                                        Log.i("offline timer", "offline timer called");
                                        runOnUiThread(() -> {
                                            mNoConnectionView.setVisibility(View.VISIBLE);
                                        });
                                        break;
                                }
                            }
                        };
                        mOfflineTimer.schedule(mOfflineTimerTask, 1500);
                    }
                    break;
            }
        }
    }

    // </editor-fold>

    // <editor-fold desc="Pin / Connection dialogs and code">

    private void showSetPinDialog() {
        // The dialog cannot be canceled and does not auto-dismiss, so it closes only through OK.
        // OK stays disabled until both fields hold the same 4 characters. OK then saves the first
        // field's text under the foreground-PIN preference key.
        dialog = new MaterialDialog.Builder(this)
                .title(R.string.set_pin)
                .customView(R.layout.dialog_set_foreground_pin, true)
                .positiveText(R.string.ok)
                .autoDismiss(false)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .onPositive((dialog, which) -> {
                    if (mPinEt != null) {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.Companion.getContext());
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString(MyApplication.Companion.getContext().getString(R.string.prefs_foreground_pin), mPinEt.getText().toString());
                        editor.apply();
                        dialog.dismiss();
                    }
                })
                .showListener(dialog1 -> {
                    // Focuses the first PIN field and forces the keyboard open as soon as the
                    // dialog appears.
                    mPinEt.requestFocus();
                    InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
                })
                .build();

        // OK starts disabled. onTextChanged enables it later.
        mSetPinButton = dialog
                .getActionButton(DialogAction.POSITIVE);
        mSetPinButton.setEnabled(false);

        mPinEt = (EditText) dialog
                .getCustomView()
                .findViewById(R.id.set_pin);
        // This activity watches both fields, so an edit in either one re-evaluates the OK button.
        mPinEt.addTextChangedListener(this);

        mValidatePinEt = (EditText) dialog
                .getCustomView()
                .findViewById(R.id.validate_pin);
        mValidatePinEt.addTextChangedListener(this);

        dialog.show();
        // Clearing these window flags after show lets the dialog take focus and input from the
        // keyboard, which the always-visible soft input mode then keeps on screen.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    private void showEnterPinDialog() {

        // The dialog cannot be canceled. OK compares the entered text with the stored PIN, which
        // defaults to an empty string, so nothing matches when no PIN is stored. A match hides the
        // keyboard, closes the dialog and marks the app unlocked. A mismatch shows a toast and
        // keeps the dialog open.
        dialog = new MaterialDialog.Builder(this)
                .title(R.string.enter_pin)
                .customView(R.layout.dialog_foreground_pin, true)
                .positiveText(R.string.ok)
                .negativeText(R.string.logout)
                .autoDismiss(false)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .onPositive((dialog, which) -> {
                    TextView pinEt = (TextView) dialog
                            .getCustomView()
                            .findViewById(R.id.pin);
                    String enteredPin = pinEt
                            .getText()
                            .toString();
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.Companion.getContext());
                    String prefPin = preferences.getString(MyApplication.Companion.getContext().getString(R.string.prefs_foreground_pin), "");
                    if (enteredPin.length() == 4 && enteredPin.equalsIgnoreCase(prefPin)) {
                        closeSoftKeyboard();
                        dialog.dismiss();
                        MyApplication.setForegroundUnlocked(true);
                    } else {
                        Toaster.showToastShort(findViewById(android.R.id.content), R.string.wrong_pin);
                    }
                })
                .onNegative((dialog, which) -> {
                    // The enter-PIN dialog stays open behind the confirmation, so canceling the
                    // logout returns to it with the app still locked.
                    showLogoutDialog();
                    MyApplication.setForegroundUnlocked(false);
                })
                .build();

        View positiveButton = dialog
                .getActionButton(DialogAction.POSITIVE);
        positiveButton.setEnabled(false);

        EditText pinEt = (EditText) dialog
                .getCustomView()
                .findViewById(R.id.pin);
        pinEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(final Editable s) {
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

                // OK is enabled only when the trimmed text has exactly 4 characters.
                positiveButton.setEnabled(s.toString().trim().length() == 4);
            }
        });
        // The keyboard's Done action runs the same 4-character check and comparison as OK.
        // Returning true consumes every editor action, including actions other than Done.
        pinEt.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE && pinEt.getText().toString().length() == 4) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.Companion.getContext());
                String prefPin = preferences.getString(MyApplication.Companion.getContext().getString(R.string.prefs_foreground_pin), "");
                if (pinEt.getText().toString().equalsIgnoreCase(prefPin)) {
                    closeSoftKeyboard();
                    dialog.dismiss();
                    MyApplication.setForegroundUnlocked(true);
                } else {
                    Toaster.showToastShort(findViewById(android.R.id.content), R.string.wrong_pin);
                }
            }
            return true;
        });

        dialog.show();
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    private void showLogoutDialog() {
        // Confirming deletes the stored user, stops the MQTT service and replaces the whole task
        // with the login screen. Canceling just closes this dialog.
        new MaterialDialog.Builder(this)
                .content(R.string.really_logout)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .cancelable(true)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(final MaterialDialog dialog, final DialogAction which) {
                        MyUserManager.getInstance().deleteMyUser();
                        MqttServiceDelegate.stopService(MyApplication.Companion.getContext());
                        Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                })
                .show();
    }

    void closeSoftKeyboard() {
        // Does nothing when no view has focus or the input method service is unavailable.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void afterTextChanged(final Editable s) {
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        // This is shared by both set-PIN fields. For example, "1234" and "1234" enable OK, "1234"
        // and "1243" disable it, and "123" in either field disables it.
        mSetPinButton.setEnabled(mPinEt.getText().length() == 4 && mValidatePinEt.getText().length() == 4 && mPinEt.getText().toString().equals(mValidatePinEt.getText().toString()));
    }

    // </editor-fold>

    // <editor-fold desc="Service stuff">

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Clears both fields so no disconnected service instance is kept.
            mServiceBound = false;
            mMqttService = null;
        }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            mServiceBound = true;
            // The cast assumes the binder is MqttService's LocalBinder, which only holds for a
            // bind within the same process.
            MqttService.LocalBinder binder = (MqttService.LocalBinder) service;
            mMqttService = (MqttService) binder.getService();
        }
    };

    // </editor-fold>

    // <editor-fold desc="LogoutReceiver">

    private void bindLoggedOutReceiver() {
        // The action name is the company prefix plus a fixed suffix. Priority 1000 places this
        // receiver in the order used by OrderEnabledLocalBroadcastManager. The receiver holds this
        // activity as its handler until unbindLoggedOutReceiver runs.
        mLoggedOutReceiver = new LoggedOutReceiver();
        mLoggedOutReceiver.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager
                .getInstance()
                .getPrefix() + "LOGGED_OUT_INTENT");
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager
                .getInstance(MyApplication.Companion.getContext())
                .registerReceiver(mLoggedOutReceiver, filter);
    }


    private void unbindLoggedOutReceiver() {
        if (mLoggedOutReceiver != null) {
            // The handler is detached before the receiver is unregistered, and the field is nulled
            // so a repeated unbind does nothing.
            mLoggedOutReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager
                    .getInstance(MyApplication.Companion.getContext())
                    .unregisterReceiver(mLoggedOutReceiver);
            mLoggedOutReceiver = null;
        }
    }

    @Override
    public void handleLoggedOut() {
        // Clears the task so the user lands on the login screen with no way back.
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    // </editor-fold>

    // <editor-fold desc="EnterPinReceiver">

    private void bindEnterPinReceiver() {
        // Same setup as the logout receiver, but it listens for the prefixed enter-PIN action and
        // calls handleEnterPin.
        mEnterPinReceiver = new EnterPinReceiver();
        mEnterPinReceiver.registerHandler(this);
        IntentFilter enterPinFilter = new IntentFilter(MyCompanyManager
                .getInstance()
                .getPrefix() + "ENTER_PIN_INTENT");
        enterPinFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager
                .getInstance(MyApplication.Companion.getContext())
                .registerReceiver(mEnterPinReceiver, enterPinFilter);
    }

    private void unbindEnterPinReceiver() {
        if (mEnterPinReceiver != null) {
            mEnterPinReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager
                    .getInstance(MyApplication.Companion.getContext())
                    .unregisterReceiver(mEnterPinReceiver);
            mEnterPinReceiver = null;
        }
    }

    @Override
    public void handleEnterPin() {
        // Called from onResume and from enter-PIN broadcasts, possibly off the main thread. For
        // that reason the prompt is posted to the UI thread, and it is posted only while the
        // foreground PIN is enabled and the app is locked.
        Log.i("app lifecycle", "on start enter pin");
        if (MyUserManager
                .getInstance()
                .isPinOnForegroundEnabled() && !MyApplication.isForegroundUnlocked()) {
            runOnUiThread(this::checkAuthentication);
        }
    }

    private void checkAuthentication() {
        // On Android M and above, the prompt accepts a weak biometric or the device credential.
        // Below M, the app's own PIN dialog is shown, and only if a PIN is stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo
                    .Builder().setTitle("Biometric login for my app")
                    .setSubtitle("Log in using your biometric credential")
                    .setAllowedAuthenticators(Authenticators.BIOMETRIC_WEAK | Authenticators.DEVICE_CREDENTIAL)
                    .build();
            Executor executor = ContextCompat.getMainExecutor(this);
            // The main executor delivers the callbacks on the UI thread, where finish and the flag
            // updates run.
            BiometricPrompt biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    // Every error code, whether listed or not, ends in the same branch: the app
                    // stays locked and this activity finishes.
                    switch (errorCode) {
                        case BiometricPrompt.ERROR_CANCELED:
                        case BiometricPrompt.ERROR_USER_CANCELED:
                        case BiometricPrompt.ERROR_LOCKOUT:
                        case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                        default:
                            MyApplication.setForegroundUnlocked(false);
                            finish();
                            break;
                    }
                }

                @Override
                public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    // Marks the app unlocked, which stops later resumes and broadcasts from
                    // prompting again.
                    MyApplication.setForegroundUnlocked(true);

                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    // one unrecognised attempt: the prompt stays up for another try
                    MyApplication.setForegroundUnlocked(false);
                }
            });
            biometricPrompt.authenticate(promptInfo);
        } else {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.Companion.getContext());
            String prefPin = preferences.getString(MyApplication.Companion.getContext().getString(R.string.prefs_foreground_pin), null);
            // With no stored PIN, no dialog is shown and the app stays locked.
            if (prefPin != null) {
                showEnterPinDialog();
            }
        }
    }
    // </editor-fold>
}
