/*
 * Shows a settings screen where the user turns office hours on or off and sets a from and to time
 * for each weekday. It also has helpers that schedule or cancel a daily repeating alarm aimed at
 * OfficeNotificationReceiver. The activity swaps OfficeTimeFragment into its content area, and
 * while resumed it listens on the local broadcast bus for minion responses and errors. The
 * fragment asks for the user config when created, then reacts to stored preference changes. A
 * per-day time key or the master switch triggers OfficeTimeHelper.updateOfficeTime; then either
 * that day's time summary is refreshed or all fourteen time pickers are enabled or disabled
 * together.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.Calendar;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.bcreceiver.OfficeNotificationReceiver;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.OfficeTimeHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.messages.UserMessagesManager;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.MinionResponseReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.MinionResponseHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.objects.views.TimePreference;

/**
 * Implements both handler interfaces so the receivers bound in onResume can call back into the
 * activity; each callback posts its UI work through runOnUiThread.
 */
public class OfficeTimeActivity extends BaseActivity implements MinionResponseHandler, ErrorMessageHandler {

    private MinionResponseReceiver mMinionResponseRcv;
    private ErrorMessageReceiver mErrorRcv;
    private int mErrorCount = 0;
    /**
     * Default shared preferences, assigned only at the end of onCreate; before that it is null,
     * which checkAlarmScheduling checks for.
     */
    SharedPreferences mPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        initAppBar();

        // replace rather than add, so on recreation the fragment manager's restored fragment in
        // settings_content is swapped out instead of a second one being stacked over it.
        getFragmentManager().beginTransaction().replace(R.id.settings_content,
                new OfficeTimeFragment()).commit();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Receivers exist only between onResume and onPause, and onPause undoes both bindings.
        bindMinionResponseReceiver();

        bindErrorReceiver();
    }

    @Override
    protected void onPause() {

        // Unbinding happens before super.onPause, the mirror of onResume binding after
        // super.onResume.
        unbindMinionResponseReceiver();

        unbindErrorReceiver();

        super.onPause();
    }

    /**
     * Reads the master office-time switch with a default of true when it was never stored; the
     * read is skipped while mPrefs is still null.
     */
    private void checkAlarmScheduling(){
        if(mPrefs != null) {
            mPrefs.getBoolean(MyApplication.Companion
                    .getContext()
                    .getString(R.string.pref_office_time), true);
        }
    }

    /**
     * Registers a wake-up alarm in wall-clock time that fires OfficeNotificationReceiver once a
     * day, first at the moment returned by getAlarmTime.
     */
    private void scheduleOfficeStartAlarm(){
        AlarmManager alarmManager = (AlarmManager)MyApplication.Companion.getContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(MyApplication.Companion.getContext(), OfficeNotificationReceiver.class);
        // Request code 9987 and an intent for the same receiver class are also used in
        // cancelOfficeStartAlarm; PendingIntents match only when both agree, so changing either
        // here breaks the cancel.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(MyApplication.Companion.getContext(), 9987, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    getAlarmTime(),
                    AlarmManager.INTERVAL_DAY,
                    alarmIntent);

    }

    /**
     * Rebuilds a PendingIntent equal to the one scheduled above so AlarmManager can find and
     * remove that alarm.
     */
    private void cancelOfficeStartAlarm(){
        AlarmManager alarmManager = (AlarmManager)MyApplication.Companion.getContext().getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null){
            Intent intent = new Intent(MyApplication.Companion.getContext(), OfficeNotificationReceiver.class);
            PendingIntent alarmIntent = PendingIntent.getBroadcast(MyApplication.Companion.getContext(), 9987, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            alarmManager.cancel(alarmIntent);
        }
    }

    /**
     * Turns the stored from time, default 00:00 when nothing is stored, into an absolute epoch
     * time in milliseconds. If today's occurrence has already passed, the next day's is used so
     * the first trigger is not in the past. For example, with from 08:30 and the clock at 09:00
     * the result is tomorrow 08:30; at 07:00 it is today 08:30. It is static and reads preferences
     * through the application context, so it needs no activity instance.
     */
    private static long getAlarmTime(){
        Context context = MyApplication.Companion.getContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String from = preferences.getString(context.getString(R.string.pref_office_time_from), "00:00");
       // -1 is returned only if the stored string reads back as null.
       long time=-1;
       if(from != null){
            time = TimePreference.getMillisOfCurrentDay(from);

            // Strictly greater: a from time exactly equal to now stays on today.
            if(System.currentTimeMillis() > time){
                time = TimePreference.getMillisOfNextDay(from);
            }
       }
       return time;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.create_group, menu);

        return true;
    }

    private void initAppBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.settings_toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(R.string.office_time);

        getSupportActionBar().setDisplayShowTitleEnabled(true);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.inflateMenu(R.menu.create_group);
    }

    private void bindMinionResponseReceiver() {

        // A new receiver is created on every bind; unbind nulls the field, so each resume after a
        // pause registers exactly one receiver.
        mMinionResponseRcv = new MinionResponseReceiver();

        mMinionResponseRcv.registerHandler(this);

        // The action is the company prefix followed by MINION_INTENT; a broadcast must use the
        // same prefix to reach this receiver.
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MINION_INTENT");
        // Uses the highest IntentFilter priority, which matters only where broadcasts are
        // delivered in priority order.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager
                .getInstance(MyApplication.Companion.getContext())
                .registerReceiver(mMinionResponseRcv, filter);
    }

    private void unbindMinionResponseReceiver() {

        // The null check makes a second unbind, or an unbind without a prior bind, a no-op.
        if (mMinionResponseRcv != null) {

            mMinionResponseRcv.unregisterHandler(this);

            OrderEnabledLocalBroadcastManager
                    .getInstance(MyApplication.Companion.getContext())
                    .unregisterReceiver(mMinionResponseRcv);

            mMinionResponseRcv = null;
        }
    }

    private void bindErrorReceiver() {

        mErrorRcv = new ErrorMessageReceiver();

        mErrorRcv.registerHandler(this);

        // Same pattern as the minion receiver, with the action built from the company prefix and
        // ERROR_INTENT.
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager
                .getInstance(MyApplication.Companion.getContext())
                .registerReceiver(mErrorRcv, filter);
    }

    private void unbindErrorReceiver() {

        if (mErrorRcv != null) {

            mErrorRcv.unregisterHandler(this);

            OrderEnabledLocalBroadcastManager
                    .getInstance(MyApplication.Companion.getContext())
                    .unregisterReceiver(mErrorRcv);

            mErrorRcv = null;
        }

    }

    @Override
    public void handleMinionResponse(final MessageType type) {

        // Runs on the UI thread; a USER_CONFIG response leads to no further action here, and other
        // types pass through the switch untouched.
        runOnUiThread(() -> {
            switch (type) {

                case USER_CONFIG:
                    break;
            }
        });
    }

    @Override
    public void handleErrorMessage(final StatusCode statusCode, final MessageType type) {

        // Only USER_CONFIG errors are shown, as a message over the activity's content view; errors
        // of other types are ignored by this screen.
        if (type == MessageType.USER_CONFIG) {
            runOnUiThread(() ->
                    ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), statusCode, type));
        }
    }

    /**
     * Built on the framework PreferenceFragment, so edits are written to the default shared
     * preferences and, while the fragment is resumed, each write reaches
     * onSharedPreferenceChanged.
     */
    public static class OfficeTimeFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

        /**
         * Looked up in onCreateView; each From/To pair holds one weekday's start and end.
         */
        TimePreference mMondayFrom;
        TimePreference mMondayTo;
        TimePreference mTuesdayFrom;
        TimePreference mTuesdayTo;
        TimePreference mWednesdayFrom;
        TimePreference mWednesdayTo;
        TimePreference mThursdayFrom;
        TimePreference mThursdayTo;
        TimePreference mFridayFrom;
        TimePreference mFridayTo;
        TimePreference mSaturdayFrom;
        TimePreference mSaturdayTo;
        TimePreference mSundayFrom;
        TimePreference mSundayTo;

        PreferenceCategory mOfficeTimeCategory;
        /**
         * Master switch; changePreferenceEnabledStatus keeps its checked state equal to the value
         * passed to it.
         */
        CheckBoxPreference mOfficeTime;

        @Override
        public void onCreate(final Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);

            // Must run before onCreateView, whose findPreference lookups only find entries that
            // this XML added.
            addPreferencesFromResource(R.xml.preferences_office_time);

            // Requests the user config each time the fragment is created, including after
            // recreation.
            UserMessagesManager.getUserConfig(null, null, null, false, false, true, false, false, false);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registered only while resumed, so changes made while the fragment is paused get no
            // summary or enabled-state update.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            // Fills the list background with white.
            view.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.white));
            mOfficeTimeCategory = (PreferenceCategory) findPreference(MyApplication.Companion.getContext().getString(R.string.pref_cat_office_time));
            mOfficeTime = (CheckBoxPreference) findPreference(MyApplication.Companion.getContext().getString(R.string.pref_office_time));

            mMondayFrom = (TimePreference) findPreference(MyApplication.Companion.getContext().getString(R.string.pref_ot_mo_from));
            mMondayTo = (TimePreference) findPreference(MyApplication.Companion.getContext().getString(R.string.pref_ot_mo_to));

            mTuesdayFrom = (TimePreference) findPreference(MyApplication.Companion.getContext().getString(R.string.pref_ot_tu_from));
            mTuesdayTo = (TimePreference) findPreference(MyApplication.Companion.getContext().getString(R.string.pref_ot_tu_to));

            mWednesdayFrom = (TimePreference) findPreference(MyApplication.Companion.getContext().getString(R.string.pref_ot_we_from));
            mWednesdayTo = (TimePreference) findPreference(MyApplication.Companion.getContext().getString(R.string.pref_ot_we_to));

            mThursdayFrom = (TimePreference) findPreference(MyApplication.Companion.getContext().getString(R.string.pref_ot_th_from));
            mThursdayTo = (TimePreference) findPreference(MyApplication.Companion.getContext().getString(R.string.pref_ot_th_to));

            mFridayFrom = (TimePreference) findPreference(MyApplication.Companion.getContext().getString(R.string.pref_ot_fr_from));
            mFridayTo = (TimePreference) findPreference(MyApplication.Companion.getContext().getString(R.string.pref_ot_fr_to));

            mSaturdayFrom = (TimePreference) findPreference(MyApplication.Companion.getContext().getString(R.string.pref_ot_sa_from));
            mSaturdayTo = (TimePreference) findPreference(MyApplication.Companion.getContext().getString(R.string.pref_ot_sa_to));

            mSundayFrom = (TimePreference) findPreference(MyApplication.Companion.getContext().getString(R.string.pref_ot_su_from));
            mSundayTo = (TimePreference) findPreference(MyApplication.Companion.getContext().getString(R.string.pref_ot_su_to));

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.Companion.getContext());

            // The default true matches onSharedPreferenceChanged, so a switch that was never saved
            // shows as on and leaves the pickers enabled.
            boolean officeTimeEnabled = prefs.getBoolean(MyApplication.Companion.getContext().getString((R.string.pref_office_time)), true);
            changePreferenceEnabledStatus(officeTimeEnabled);

            return view;
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Per-day keys share the literal prefix pref_ot_, and updateSummaryAt matches their
            // exact names; the resource-defined keys must keep that prefix and spelling for
            // summaries to refresh.
            if (key.startsWith("pref_ot_")) {
                // updateOfficeTime runs before updateSummaryAt, so the helper has seen the new
                // value before getOfficeTimeStringAt is asked for it.
                OfficeTimeHelper.getInstance().updateOfficeTime();
                updateSummaryAt(key);
            } else if (key.equals(MyApplication.Companion.getContext().getString(R.string.pref_office_time))) {
                OfficeTimeHelper.getInstance().updateOfficeTime();
                changePreferenceEnabledStatus(sharedPreferences.getBoolean(MyApplication.Companion.getContext().getString((R.string.pref_office_time)), true));
            }
        }

        /**
         * Maps a changed key to its weekday and side. The boolean is true for a from key and false
         * for a to key, for example pref_ot_we_to gives WEDNESDAY and false. A prefixed key with
         * no matching case changes nothing.
         */
        private void updateSummaryAt(String key) {
            switch (key) {
                case "pref_ot_mo_from":
                    mMondayFrom.setTime(OfficeTimeHelper.getInstance().getOfficeTimeStringAt(Calendar.MONDAY, true), true);
                    break;
                case "pref_ot_mo_to":
                    mMondayTo.setTime(OfficeTimeHelper.getInstance().getOfficeTimeStringAt(Calendar.MONDAY, false), false);
                    break;

                case "pref_ot_tu_from":
                    mTuesdayFrom.setTime(OfficeTimeHelper.getInstance().getOfficeTimeStringAt(Calendar.TUESDAY, true), true);
                    break;
                case "pref_ot_tu_to":
                    mTuesdayTo.setTime(OfficeTimeHelper.getInstance().getOfficeTimeStringAt(Calendar.TUESDAY, false), false);
                    break;

                case "pref_ot_we_from":
                    mWednesdayFrom.setTime(OfficeTimeHelper.getInstance().getOfficeTimeStringAt(Calendar.WEDNESDAY, true), true);
                    break;
                case "pref_ot_we_to":
                    mWednesdayTo.setTime(OfficeTimeHelper.getInstance().getOfficeTimeStringAt(Calendar.WEDNESDAY, false), false);
                    break;

                case "pref_ot_th_from":
                    mThursdayFrom.setTime(OfficeTimeHelper.getInstance().getOfficeTimeStringAt(Calendar.THURSDAY, true), true);
                    break;
                case "pref_ot_th_to":
                    mThursdayTo.setTime(OfficeTimeHelper.getInstance().getOfficeTimeStringAt(Calendar.THURSDAY, false), false);
                    break;

                case "pref_ot_fr_from":
                    mFridayFrom.setTime(OfficeTimeHelper.getInstance().getOfficeTimeStringAt(Calendar.FRIDAY, true), true);
                    break;
                case "pref_ot_fr_to":
                    mFridayTo.setTime(OfficeTimeHelper.getInstance().getOfficeTimeStringAt(Calendar.FRIDAY, false), false);
                    break;

                case "pref_ot_sa_from":
                    mSaturdayFrom.setTime(OfficeTimeHelper.getInstance().getOfficeTimeStringAt(Calendar.SATURDAY, true), true);
                    break;
                case "pref_ot_sa_to":
                    mSaturdayTo.setTime(OfficeTimeHelper.getInstance().getOfficeTimeStringAt(Calendar.SATURDAY, false), false);
                    break;

                case "pref_ot_su_from":
                    mSundayFrom.setTime(OfficeTimeHelper.getInstance().getOfficeTimeStringAt(Calendar.SUNDAY, true), true);
                    break;
                case "pref_ot_su_to":
                    mSundayTo.setTime(OfficeTimeHelper.getInstance().getOfficeTimeStringAt(Calendar.SUNDAY, false), false);
                    break;
            }
        }

        /**
         * Also sets the checkbox itself, so it shows the state passed in, while all fourteen time
         * pickers are enabled or greyed out together.
         */
        private void changePreferenceEnabledStatus(boolean status){
            mOfficeTime.setChecked(status);
            mMondayFrom.setEnabled(status);
            mMondayTo.setEnabled(status);
            mTuesdayFrom.setEnabled(status);
            mTuesdayTo.setEnabled(status);
            mWednesdayFrom.setEnabled(status);
            mWednesdayTo.setEnabled(status);
            mThursdayFrom.setEnabled(status);
            mThursdayTo.setEnabled(status);
            mFridayFrom.setEnabled(status);
            mFridayTo.setEnabled(status);
            mSaturdayFrom.setEnabled(status);
            mSaturdayTo.setEnabled(status);
            mSundayFrom.setEnabled(status);
            mSundayTo.setEnabled(status);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Returning false leaves the click unconsumed, so the preference's default click
            // handling still runs.
            return false;
        }
    }
}
