/*
 * Keeps the user's weekly office hours in memory, loaded from default shared preferences, and uses
 * them to tell whether now falls inside today's range and to schedule a wake-up broadcast at the
 * next start boundary. Days use Calendar DAY_OF_WEEK numbering (Sunday 1 through Saturday 7), and
 * times are "HH:mm" strings that convert to and from minutes since midnight. Server data arrives
 * through syncOfficeTime, which writes preferences, reloads mOfficeTime and reschedules. Local
 * edits go through updateOfficeTime, which reloads, sends the ranges back as user config and
 * reschedules. mOfficeTime must be reloaded after any preference write, since every query reads
 * only that cached copy.
 */
package team.uplink.app.model.helper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.app.AlarmManagerCompat;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.bcreceiver.OfficeNotificationReceiver;
import team.uplink.app.model.manager.messages.UserMessagesManager;
import team.uplink.app.model.objects.OfficeTime;
import team.uplink.app.mqtt.objects.OfficeTimeIf;

public class OfficeTimeHelper {

    public static final String DEFAULT_FROM = "00:00";
    public static final String DEFAULT_TO = "23:59";

    public static final int DEFAULT_FROM_INT = 0;
    /**
     * 23 * 60 + 59 = 1439, the minute value matching DEFAULT_TO, so an untouched day spans 0 to
     * 1439.
     */
    public static final int DEFAULT_TO_INT = 23 * 60 + 59;

    /**
     * Lazily created single instance shared by all callers.
     */
    private static OfficeTimeHelper sOfficeTimeHelper;

    /**
     * True only while syncOfficeTime runs; during that time updateOfficeTime skips sending user
     * config, so values just received are not sent back.
     */
    private boolean mInSyncMode;

    private SharedPreferences mPrefs;
    private SharedPreferences.Editor mEditor;

    /**
     * Cached copy of the preferences, rebuilt wholesale by setOfficeTime; every check reads from
     * here.
     */
    private OfficeTime mOfficeTime;

    private OfficeTimeListener mListener;

    public interface OfficeTimeListener {
        void onUpdateViews();
    }

    public static OfficeTimeHelper getInstance() {
        if (sOfficeTimeHelper == null) {
            sOfficeTimeHelper = new OfficeTimeHelper();
        }

        return sOfficeTimeHelper;
    }

    /**
     * Loads the preferences once at construction, so mOfficeTime is already set when any other
     * method of the instance runs.
     */
    private OfficeTimeHelper() {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.Companion.getContext());
        mEditor = mPrefs.edit();
        setOfficeTime();
    }

    /**
     * Uses the same intent and request code as scheduleOfficeStartAlarm, so the PendingIntent
     * matches and the alarm set there is the one cancelled.
     */
    private static void cancelOfficeStartAlarm() {
        AlarmManager alarmManager = (AlarmManager) MyApplication.Companion.getContext().getSystemService(Context.ALARM_SERVICE);

        if (alarmManager != null) {
            Intent intent = new Intent(MyApplication.Companion.getContext(), OfficeNotificationReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(MyApplication.Companion.getContext(), 9987, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Returns today's timestamp at the given "HH:mm" with seconds and millis zeroed, so "08:30"
     * gives today 08:30:00.000 local time. A string without ':' throws on fromSplit[1].
     */
    private static long getMillisFrom(String from) {
        String[] fromSplit = from.split(":");
        Calendar now = new GregorianCalendar(Locale.getDefault());
        now.set(Calendar.HOUR_OF_DAY, Integer.parseInt(fromSplit[0]));
        now.set(Calendar.MINUTE, Integer.parseInt(fromSplit[1]));
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        return now.getTimeInMillis();
    }

    /**
     * Midnight of today, or of tomorrow when tomorrow is true. The day is added before the time
     * fields are zeroed, so Calendar handles month and year rollovers.
     */
    private static long getDefaultFromMillis(boolean tomorrow) {
        Calendar now = new GregorianCalendar(Locale.getDefault());

        if (tomorrow) {
            now.add(Calendar.DATE, 1);
        }

        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        return now.getTimeInMillis();
    }

    /**
     * Sets one exact RTC_WAKEUP alarm that fires even in idle mode. Because the request code is
     * the same and FLAG_UPDATE_CURRENT is set, a later call replaces the earlier PendingIntent
     * instead of adding a second one. When getNextAlarm finds no qualifying day it returns -1 and
     * nothing is scheduled.
     */
    public void scheduleOfficeStartAlarm() {
        long nextAlarm = getNextAlarm();

        if (nextAlarm >= 0) {
            Intent intent = new Intent(MyApplication.Companion.getContext(), OfficeNotificationReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(MyApplication.Companion.getContext(), 9987, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            AlarmManager alarmManager = (AlarmManager) MyApplication.Companion.getContext().getSystemService(Context.ALARM_SERVICE);
            AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, nextAlarm, pendingIntent);
        } else {
            cancelOfficeStartAlarm();
        }
    }

    /**
     * True when office time is active and at least one of days 1 to 7 has a start boundary
     * according to shouldAlarmBeScheduledAt.
     */
    private boolean shouldAlarmBeScheduled() {
        if (mOfficeTime.isActive()) {
            for (int i = 1; i < 8; i++) {
                if (shouldAlarmBeScheduledAt(i)) {
                    return true;
                }
            }
        }

        return false;

    }

    /**
     * Day i has a boundary worth an alarm when its own start is not "00:00" or the previous day's
     * end is not "23:59". For Sunday (1) the previous day wraps to Saturday (7). A null entry
     * counts as the default. For example, Monday from "00:00" with Sunday to "18:00" still gives
     * true for i = 2, because the range ended before midnight and a new one begins on Monday.
     */
    private boolean shouldAlarmBeScheduledAt(int i) {
        if (mOfficeTime.isActive()) {
            if (i == 1) return mOfficeTime.getFromAt(1) != null && !mOfficeTime.getFromAt(1).equalsIgnoreCase(DEFAULT_FROM) || mOfficeTime.getToAt(7) != null && !mOfficeTime.getToAt(7).equalsIgnoreCase(DEFAULT_TO);
            else return mOfficeTime.getFromAt(i) != null && !mOfficeTime.getFromAt(i).equalsIgnoreCase(DEFAULT_FROM) || mOfficeTime.getToAt(i - 1) != null && !mOfficeTime.getToAt(i - 1).equalsIgnoreCase(DEFAULT_TO);
        } else {
            return false;
        }
    }

    /**
     * Walks today and the next seven days, computes each day's start time with getMillisOfDay, and
     * returns the first one that is still in the future and whose day needs an alarm. Example: at
     * Monday 10:00, with Monday from "08:00" and Tuesday from "09:00", Monday is skipped because
     * 08:00 has passed, and Tuesday 09:00 is returned. Returns -1 when no day qualifies.
     */
    private long getNextAlarm() {
        Calendar instance = Calendar.getInstance();
        long now = System.currentTimeMillis();

        for (int i = 0; i < 8; i++) {
            // getMillisOfDay moves instance's hour and minute to that day's start; the day is
            // added only afterwards, so the date keeps advancing by one each pass.
            long startOfDay = getMillisOfDay(instance, true);

            if ((now < startOfDay) && shouldAlarmBeScheduledAt(instance.get(Calendar.DAY_OF_WEEK))) {
                return startOfDay;
            }

            instance.add(Calendar.DAY_OF_MONTH, 1);
        }

        return -1;
    }

    /**
     * Schedules the alarm when office time is active, otherwise cancels any pending start alarm.
     */
    private void setAlarm() {
        if (mOfficeTime.isActive()) {
            scheduleOfficeStartAlarm();
        } else {
            cancelOfficeStartAlarm();
        }
    }

    /**
     * Sets the given calendar, or a fresh one for now when it is null, to that day's start or end
     * time and returns it in millis. The calendar itself is changed, and getNextAlarm depends on
     * that. Missing entries fall back to "00:00" or "23:59".
     */
    private long getMillisOfDay(Calendar instance, boolean from) {
        if (instance == null) {
            instance = new GregorianCalendar(Locale.getDefault());
        }

        String fromString;

        if (from) {
            fromString = mOfficeTime.getFromAt(instance.get(Calendar.DAY_OF_WEEK));

            if (fromString == null) {
                fromString = DEFAULT_FROM;
            }

            instance.set(Calendar.SECOND, 0);
            instance.set(Calendar.MILLISECOND, 0);
        } else {
            fromString = mOfficeTime.getToAt(instance.get(Calendar.DAY_OF_WEEK));

            if (fromString == null) {
                fromString = DEFAULT_TO;
            }

            // An end of "23:59" is pushed to 23:59:59.999 so the range reaches the end of the day;
            // any other end stops exactly on the minute.
            if (fromString.equalsIgnoreCase(DEFAULT_TO)) {
                instance.set(Calendar.SECOND, 59);
                instance.set(Calendar.MILLISECOND, 999);
            } else {
                instance.set(Calendar.SECOND, 0);
                instance.set(Calendar.MILLISECOND, 0);
            }
        }

        String[] fromSplit = fromString.split(":");
        instance.set(Calendar.HOUR_OF_DAY, Integer.parseInt(fromSplit[0]));
        instance.set(Calendar.MINUTE, Integer.parseInt(fromSplit[1]));
        return instance.getTimeInMillis();
    }

    /**
     * When office time is inactive, every moment counts as inside. Otherwise today's range is
     * checked with the start inclusive and the end exclusive: with "08:00" to "17:00", 16:59 is
     * inside and 17:00 is not.
     */
    public boolean currentlyInOfficeTime() {
        if (mOfficeTime.isActive()) {
            long from = getMillisOfDay(null, true);
            long to = getMillisOfDay(null, false);
            long now = System.currentTimeMillis();

            return now >= from && now < to;
        } else {
            return true;
        }
    }

    /**
     * syncPrefs applies the editor before setOfficeTime reads the preferences. apply updates the
     * in-memory preferences at once, so the reload sees the new values.
     */
    public void syncOfficeTime(OfficeTimeIf officeTimeIf) {
        mInSyncMode = true;
        syncPrefs(officeTimeIf);
        setOfficeTime();
        mInSyncMode = false;
        setAlarm();
    }

    /**
     * Reloads from preferences, so callers must write their changes to preferences before calling
     * this.
     */
    public void updateOfficeTime() {
        setOfficeTime();

        if (!mInSyncMode) {
            saveInUserConfigs();
        }
        setAlarm();

    }

    /**
     * Writes the activation flag and all seven days into the shared editor, then applies once.
     */
    private void syncPrefs(OfficeTimeIf officeTimeIf) {
        mEditor.putBoolean(MyApplication.Companion.getContext().getString(R.string.pref_office_time), officeTimeIf.isActivated());

        syncDay(officeTimeIf.getMonday(), MyApplication.Companion.getContext().getString(R.string.pref_ot_mo_from), MyApplication.Companion.getContext().getString(R.string.pref_ot_mo_to));
        syncDay(officeTimeIf.getTuesday(), MyApplication.Companion.getContext().getString(R.string.pref_ot_tu_from), MyApplication.Companion.getContext().getString(R.string.pref_ot_tu_to));
        syncDay(officeTimeIf.getWednesday(), MyApplication.Companion.getContext().getString(R.string.pref_ot_we_from), MyApplication.Companion.getContext().getString(R.string.pref_ot_we_to));
        syncDay(officeTimeIf.getThursday(), MyApplication.Companion.getContext().getString(R.string.pref_ot_th_from), MyApplication.Companion.getContext().getString(R.string.pref_ot_th_to));
        syncDay(officeTimeIf.getFriday(), MyApplication.Companion.getContext().getString(R.string.pref_ot_fr_from), MyApplication.Companion.getContext().getString(R.string.pref_ot_fr_to));
        syncDay(officeTimeIf.getSaturday(), MyApplication.Companion.getContext().getString(R.string.pref_ot_sa_from), MyApplication.Companion.getContext().getString(R.string.pref_ot_sa_to));
        syncDay(officeTimeIf.getSunday(), MyApplication.Companion.getContext().getString(R.string.pref_ot_su_from), MyApplication.Companion.getContext().getString(R.string.pref_ot_su_to));

        mEditor.apply();
    }

    /**
     * dayList holds [from, to] in minutes since midnight, and extra elements are ignored. A null
     * or shorter list resets the day to the full-day defaults.
     */
    private void syncDay(List<Integer> dayList, String prefFrom, String prefTo) {
        if (dayList != null && dayList.size() >= 2) {
            String from = getTimeFromInt(dayList.get(0));
            if (from != null) {
                mEditor.putString(prefFrom, from);
            }

            String to = getTimeFromInt(dayList.get(1));
            if (to != null) {
                mEditor.putString(prefTo, to);
            }
        } else {
            mEditor.putString(prefFrom, DEFAULT_FROM);
            mEditor.putString(prefTo, DEFAULT_TO);
        }
    }

    /**
     * Formats minutes as zero-padded "HH:mm" and clamps values out of range: 545 gives "09:05", 7
     * gives "00:07", 0 or less gives "00:00", and anything above 1439 gives "23:59".
     */
    private String getTimeFromInt(int timeInMinutes) {
        int hours = timeInMinutes / 60;
        int minutes = timeInMinutes % 60;

        if (timeInMinutes <= 0) {
            return DEFAULT_FROM;
        } else if (timeInMinutes <= 59) {
            return "00:" + (timeInMinutes < 10 ? "0" + timeInMinutes : timeInMinutes);
        } else if (timeInMinutes <= 23 * 60 + 59) {
            return (hours < 10 ? "0" + hours : hours) + ":" + (minutes < 10 ? "0" + minutes : minutes);
        } else {
            return DEFAULT_TO;
        }
    }

    /**
     * Parses "HH:mm" back to minutes, so "09:05" gives 545. A null string, or one that does not
     * split into exactly two parts, yields 0 for a start and 1439 for an end. Non-numeric parts
     * throw NumberFormatException.
     */
    public int getIntFromTime(String timeString, boolean from) {
        if (timeString != null) {
            String[] split = timeString.split(":");

            if (split.length == 2) {
                return Integer.parseInt(split[0]) * 60 + Integer.parseInt(split[1]);
            }
        }

        if (from) {
            return DEFAULT_FROM_INT;
        } else return DEFAULT_TO_INT;

    }

    /**
     * Rebuilds mOfficeTime from preferences, mapping each weekday key to its Calendar index
     * (Monday 2 through Saturday 7, Sunday 1).
     */
    public void setOfficeTime() {
        mOfficeTime = new OfficeTime();
        mOfficeTime.setActive(mPrefs.getBoolean(MyApplication.Companion.getContext().getString(R.string.pref_office_time), false));

        mOfficeTime.setFromAt(2, mPrefs.getString(MyApplication.Companion.getContext().getString(R.string.pref_ot_mo_from), DEFAULT_FROM));
        mOfficeTime.setFromAt(3, mPrefs.getString(MyApplication.Companion.getContext().getString(R.string.pref_ot_tu_from), DEFAULT_FROM));
        mOfficeTime.setFromAt(4, mPrefs.getString(MyApplication.Companion.getContext().getString(R.string.pref_ot_we_from), DEFAULT_FROM));
        mOfficeTime.setFromAt(5, mPrefs.getString(MyApplication.Companion.getContext().getString(R.string.pref_ot_th_from), DEFAULT_FROM));
        mOfficeTime.setFromAt(6, mPrefs.getString(MyApplication.Companion.getContext().getString(R.string.pref_ot_fr_from), DEFAULT_FROM));
        mOfficeTime.setFromAt(7, mPrefs.getString(MyApplication.Companion.getContext().getString(R.string.pref_ot_sa_from), DEFAULT_FROM));
        mOfficeTime.setFromAt(1, mPrefs.getString(MyApplication.Companion.getContext().getString(R.string.pref_ot_su_from), DEFAULT_FROM));

        mOfficeTime.setToAt(2, mPrefs.getString(MyApplication.Companion.getContext().getString(R.string.pref_ot_mo_to), DEFAULT_TO));
        mOfficeTime.setToAt(3, mPrefs.getString(MyApplication.Companion.getContext().getString(R.string.pref_ot_tu_to), DEFAULT_TO));
        mOfficeTime.setToAt(4, mPrefs.getString(MyApplication.Companion.getContext().getString(R.string.pref_ot_we_to), DEFAULT_TO));
        mOfficeTime.setToAt(5, mPrefs.getString(MyApplication.Companion.getContext().getString(R.string.pref_ot_th_to), DEFAULT_TO));
        mOfficeTime.setToAt(6, mPrefs.getString(MyApplication.Companion.getContext().getString(R.string.pref_ot_fr_to), DEFAULT_TO));
        mOfficeTime.setToAt(7, mPrefs.getString(MyApplication.Companion.getContext().getString(R.string.pref_ot_sa_to), null));
        mOfficeTime.setToAt(1, mPrefs.getString(MyApplication.Companion.getContext().getString(R.string.pref_ot_su_to), DEFAULT_TO));

        mOfficeTime.setActive(mPrefs.getBoolean(MyApplication.Companion.getContext().getString(R.string.pref_office_time), true));
    }

    /**
     * i uses the same Calendar day index; from selects the start string, otherwise the end string
     * is returned.
     */
    public String getOfficeTimeStringAt(int i, boolean from) {
        if (from) return mOfficeTime.getFromAt(i);
        else return mOfficeTime.getToAt(i);
    }

    /**
     * Sends the current office time (activation flag and per-day minute ranges) as part of the user config.
     */
    private void saveInUserConfigs() {
        if (mOfficeTime != null) {
            OfficeTimeIf officeTimeIf = new OfficeTimeIf();
            officeTimeIf.setActivated(mOfficeTime.isActive());

            // Days 1 to 7 in Calendar order, each sent as [from, to] in minutes; missing times
            // become 0 and 1439.
            for (int i = 1; i < 8; i++) {
                List<Integer> days = new ArrayList<>();
                days.add(getIntFromTime(mOfficeTime.getFromAt(i), true));
                days.add(getIntFromTime(mOfficeTime.getToAt(i), false));
                officeTimeIf.setDayAt(i, days);
            }

            // The value object is turned into a Gson JSON tree and handed to UserMessagesManager
            // along with fixed flags.
            UserMessagesManager.getUserConfig(null, null, new GsonBuilder().create().toJsonTree(officeTimeIf), false, false, true, false, false, false);
        }
    }

    /**
     * True when the day differs from the full-day default at either end.
     */
    private boolean isValidOfficeTime(int column) {
        return (getIntFromTime(mOfficeTime.getFromAt(column), true) != DEFAULT_FROM_INT) || (getIntFromTime(mOfficeTime.getToAt(column), false) != DEFAULT_TO_INT);
    }

    public void setListener(OfficeTimeListener listener) {
        mListener = listener;
    }
}
