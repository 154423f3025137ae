package team.uplink.app.ui.objects.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import team.uplink.app.R;

/**
 * A preference holding a time of day as "HH:mm" (24 hours). Clicking it opens a dialog with a
 * TimePicker; the chosen time is persisted under the preference's key and shown as its summary.
 * Without a stored value it uses its android:defaultValue, or "00:00".
 */
@SuppressWarnings("deprecation")
public class TimePreference extends DialogPreference {

    private static final String DEFAULT_FROM = "00:00";
    private static final String DEFAULT_TO = "23:59";

    private String mTime = DEFAULT_FROM;
    private TimePicker mPicker;

    public TimePreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
    }

    public TimePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    /**
     * Today at the given "HH:mm" (seconds and millis 0), in local time.
     */
    public static long getMillisOfCurrentDay(String time) {
        return getCalendarAt(time).getTimeInMillis();
    }

    /**
     * Tomorrow at the given "HH:mm" (seconds and millis 0), in local time.
     */
    public static long getMillisOfNextDay(String time) {
        Calendar calendar = getCalendarAt(time);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis();
    }

    /**
     * Stores the time and shows it as the summary. A null or malformed time is replaced by the
     * start of the day ("00:00") if from is true, otherwise by its end ("23:59").
     */
    public void setTime(String time, boolean from) {
        if (!isValid(time)) {
            time = from ? DEFAULT_FROM : DEFAULT_TO;
        }
        mTime = time;
        persistString(time);
        setSummary(time);
    }

    @Override
    protected View onCreateDialogView() {
        // the spinners of a preference dialog, read back when it closes
        mPicker = (TimePicker) LayoutInflater.from(getContext()).inflate(R.layout.preference_time_picker, null);
        mPicker.setIs24HourView(true);
        return mPicker;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        mPicker.setCurrentHour(getHour(mTime));
        mPicker.setCurrentMinute(getMinute(mTime));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult && mPicker != null) {
            mPicker.clearFocus();
            String time = String.format(Locale.US, "%02d:%02d", mPicker.getCurrentHour(), mPicker.getCurrentMinute());
            if (callChangeListener(time)) {
                mTime = time;
                persistString(time);
                setSummary(time);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        String fallback = isValid((String) defaultValue) ? (String) defaultValue : DEFAULT_FROM;
        String time = restorePersistedValue ? getPersistedString(fallback) : fallback;
        mTime = isValid(time) ? time : fallback;
        if (!restorePersistedValue) {
            persistString(mTime);
        }
        setSummary(mTime);
    }

    private static boolean isValid(String time) {
        return time != null && time.matches("\\d{1,2}:\\d{1,2}");
    }

    private static int getHour(String time) {
        return Integer.parseInt(time.split(":")[0]);
    }

    private static int getMinute(String time) {
        return Integer.parseInt(time.split(":")[1]);
    }

    private static Calendar getCalendarAt(String time) {
        Calendar calendar = new GregorianCalendar(Locale.getDefault());
        calendar.set(Calendar.HOUR_OF_DAY, getHour(time));
        calendar.set(Calendar.MINUTE, getMinute(time));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
