/*
 * Runs anna's settings through AppHost against a StandInServer: changing the password, the terms
 * link, loading the basic data again, and office time, which silences notifications outside it.
 * openTheSettings logs in and stores the server in mServer, which every later helper reads, so it
 * must run first. Preference rows are found through the PreferenceFragment's list adapter by key
 * (tap, click), and time dialogs are filled in through their TimePicker (setTime). The office-time
 * helpers wait for the server to store each change, then wait one more real second in answered()
 * so the app can apply the server's reply before the next step.
 */
package team.uplink.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;

import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.activities.misc.OfficeTimeActivity;
import team.uplink.app.ui.controller.activities.misc.SettingsActivity;

/** The settings: password, office time (quiet notifications outside it) and loading the basic data again. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Indexed by Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7 (Saturday). Index 0 is
     * never used. For example, Monday is 2, which gives mo and the key pref_ot_mo_from.
     */
    private static final String[] DAY_KEYS = {null, "su", "mo", "tu", "we", "th", "fr", "sa"};

    @Rule
    public final AppHost mHost = new AppHost();

    private StandInServer mServer;

    /** Anna logs in and opens the settings from the overview tab. */
    private SettingsActivity openTheSettings() {
        // Set here and used by the other helpers and tests, so any test that reads mServer must
        // first call openTheSettings or openTheOfficeTime.
        mServer = AppHost.server();
        LoginTest.logIn(mHost, "anna", "anna-pass-1");
        mHost.until("the main screen", () -> mHost.current() instanceof MainActivity);
        mHost.current().findViewById(R.id.overview_settings).performClick();
        mHost.until("the settings", () -> mHost.current() instanceof SettingsActivity);
        return (SettingsActivity) mHost.current();
    }

    /** The preference screen's row with the key, clicked as the user taps it. */
    private void click(Activity activity, String key) {
        // Unlike tap, click also steps the host, so dialogs or activities the click starts are
        // already showing when it returns.
        tap(activity, key);
        mHost.step();
    }

    static void tap(Activity activity, String key) {
        // Searches the adapter's items, not the shown children, so a preference row is found even
        // if it is scrolled off screen. The getString calls in the tests show that preference keys
        // are resource strings. An unknown key fails the test with AssertionError.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_content);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    private static EditText field(MaterialDialog dialog, int id) {
        return dialog.getCustomView().findViewById(id);
    }

    @Test
    public void thePasswordIsChangedFromTheSettingsButNotToATooShortOne() {
        SettingsActivity settings = openTheSettings();
        click(settings, settings.getString(R.string.prefs_change_pw));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        field(dialog, R.id.old_password).setText("anna-pass-1");
        field(dialog, R.id.new_password).setText("short-pw1");
        field(dialog, R.id.validate_password).setText("short-pw1");
        // Even when the old password is right and both new entries match, the dialog keeps the
        // positive button disabled for short-pw1. The same dialog accepts anna-new-pass below.
        assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());

        field(dialog, R.id.new_password).setText("anna-new-pass");
        field(dialog, R.id.validate_password).setText("anna-new-pass");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        mHost.until("the change", () -> settings.getString(R.string.password_changed).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("anna-new-pass", mServer.state().account("anna").password);
        // Afterwards MyUserManager's token equals the new password, so the app keeps using the
        // changed password to log in.
        assertEquals("anna-new-pass", MyUserManager.getInstance().getToken());
    }

    /** A change typed in full and then cancelled leaves the settings usable: no progress, nothing over the screen. */
    @Test
    public void aCancelledPasswordChangeLeavesTheSettingsUsable() {
        SettingsActivity settings = openTheSettings();
        click(settings, settings.getString(R.string.prefs_change_pw));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        field(dialog, R.id.old_password).setText("anna-pass-1");
        field(dialog, R.id.new_password).setText("anna-new-pass");
        field(dialog, R.id.validate_password).setText("anna-new-pass");
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        mHost.step();

        assertFalse(dialog.isShowing());
        // Both the progress bar and the view that blocks touches must be gone. Otherwise the
        // screen would stay blocked after cancelling.
        assertEquals(View.GONE, settings.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.progress_bar_interceptor).getVisibility());
    }

    @Test
    public void theTermsOpenFromTheSettingsOnTheCompanysHost() {
        SettingsActivity settings = openTheSettings();
        // Uses tap without stepping, so the intent started for the terms is read from the shadow
        // before anything else is started.
        tap(settings, settings.getString(R.string.prefs_tac));
        android.net.Uri terms = shadowOf(settings).getNextStartedActivity().getData();
        assertEquals("https", terms.getScheme());
        assertEquals("northwind.example", terms.getHost());
    }

    @Test
    public void theBasicDataIsLoadedAgainFromTheSettings() {
        SettingsActivity settings = openTheSettings();
        // Clearing the log ensures that only requests made after the click can satisfy the
        // user_get check below.
        mServer.state().log.clear();
        click(settings, settings.getString(R.string.prefs_load_basic_data));
        mHost.until("the data", () -> settings.getString(R.string.basic_data_loaded).equals(ShadowToast.getTextOfLatestToast()));

        assertTrue(mServer.state().log.stream().anyMatch(l -> l.startsWith("anna b/m/v1/user_get")));
        assertEquals(View.GONE, settings.findViewById(R.id.progress_tv).getVisibility());
    }

    /** From the settings: the office time screen, once it shows what the server keeps (office time off). */
    private OfficeTimeActivity openTheOfficeTime() {
        SettingsActivity settings = openTheSettings();
        mServer.state().log.clear();
        click(settings, settings.getString(R.string.pref_office_time));
        mHost.until("the office time", () -> mHost.current() instanceof OfficeTimeActivity);
        OfficeTimeActivity officeTime = (OfficeTimeActivity) mHost.current();
        // The office time screen asks the server for user_config. answered() then gives the reply
        // time to arrive, so the checkbox reflects the server's stored state, which is off.
        mHost.until("the request for it", () -> mServer.state().log.stream().anyMatch(l -> l.startsWith("anna b/m/v1/user_config")));
        answered();
        assertFalse(((CheckBoxPreference) preference(officeTime, R.string.pref_office_time)).isChecked());
        return officeTime;
    }

    /** Each change is sent to the server, whose answer the app applies: the user goes on once it is there. */
    private void answered() {
        // Uses the real wall clock, not Robolectric's clock, so the one-second wait passes in real
        // time while the app's background work goes on.
        long end = System.currentTimeMillis() + 1000;
        mHost.until("the answer", () -> System.currentTimeMillis() > end);
    }

    private static Preference preference(Activity activity, int key) {
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_content);
        return fragment.findPreference(activity.getString(key));
    }

    /** Sets a time preference in its dialog as the user does. */
    private void setTime(Activity activity, String key, int hour, int minute) {
        click(activity, key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Searched depth-first from the dialog's decor view. The first TimePicker found is used.
        TimePicker picker = find(dialog.getWindow().getDecorView(), TimePicker.class);
        picker.setHour(hour);
        picker.setMinute(minute);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        mHost.step();
    }

    /**
     * Returns the view itself if it matches the type. Otherwise it searches the children in order
     * and returns the first match, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Office time today from the given hour to the end of the day; the server keeps it. */
    private void officeTimeTodayFrom(OfficeTimeActivity officeTime, int hour) {
        click(officeTime, officeTime.getString(R.string.pref_office_time));
        // Turning office time on is checked in the server's config under the key t, through its
        // activated flag, before any time is set.
        mHost.until("office time on at the server", () -> mServer.state().account("anna").config.containsKey("t")
                && mServer.state().account("anna").config.get("t").getAsJsonObject().get("activated").getAsBoolean());
        answered();
        String today = DAY_KEYS[Calendar.getInstance().get(Calendar.DAY_OF_WEEK)];
        setTime(officeTime, "pref_ot_" + today + "_from", hour, 0);
        mHost.until("the office time at the server", () -> {
            JsonObject t = mServer.state().account("anna").config.containsKey("t")
                    ? mServer.state().account("anna").config.get("t").getAsJsonObject() : null;
            // The server stores times as minutes after midnight, so a start at hour 9 appears as
            // [540, in the JSON text. The check waits until today's range starts at the hour that
            // was set.
            return t != null && t.get("activated").getAsBoolean() && t.toString().contains("[" + hour * 60 + ",");
        });
        answered();
    }

    /** The user leaves the app, a possible chat message is announced while away; the notifications posted. */
    private int notificationsWhileAway() {
        NotificationManager manager = (NotificationManager) mHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // A one-element array, because the lambda cannot assign to a local variable but can write
        // into an array.
        int[] posted = new int[1];
        mHost.leaveAndReturn(() -> {
            // Announces a notification while the app is in the background. The notification
            // manager's shadow then shows whether one was posted.
            MessageBroadcaster.broadcastDefaultNotification("t");
            mHost.step();
            posted[0] = shadowOf(manager).getAllNotifications().size();
        });
        return posted[0];
    }

    @Test
    public void outsideTheOfficeTimeNotificationsStaySilent() {
        OfficeTimeActivity officeTime = openTheOfficeTime();
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // the office starts after the present hour today (before midnight, it ended at the previous midnight)
        officeTimeTodayFrom(officeTime, hour == 23 ? 0 : hour + 1);
        if (hour == 23) {
            setTime(officeTime, "pref_ot_" + DAY_KEYS[Calendar.getInstance().get(Calendar.DAY_OF_WEEK)] + "_to", 22, 0);
            answered();
        }

        assertEquals(0, notificationsWhileAway());
    }

    @Test
    public void withinTheOfficeTimeNotificationsAreShown() {
        OfficeTimeActivity officeTime = openTheOfficeTime();
        // Starting at the present hour, with no end set, puts now inside today's office time, so
        // one notification is expected.
        officeTimeTodayFrom(officeTime, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));

        assertEquals(1, notificationsWhileAway());
    }
}
