/*
 * Converts timestamps in seconds, milliseconds or microseconds into display strings, and converts
 * between "yyyy-MM-dd" strings, yyyyMMdd longs and GregorianCalendar. Microseconds are divided by
 * 1000 and seconds multiplied by 1000 before use, then Calendar and SimpleDateFormat format the
 * value in the default time zone. Relative labels such as today or yesterday come from the
 * application context's string resources.
 */
package team.uplink.app.model.helper;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import team.uplink.app.MyApplication;
import team.uplink.app.R;

public class DateHelper {

    public static long getMillisFromFormattedString(String dateString, SimpleDateFormat dateFormat) {
        try {
            // A ParseException returns -1 instead of a time. The caller's format object is used as
            // given.
            return dateFormat.parse(dateString).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    // Date as a number in the form yyyyMMdd
    private static long getLongFromDate(Date date) {
        // Locale.GERMAN keeps the digits ASCII so that parseLong succeeds. The number is
        // year*10000 + month*100 + day, so year 1, month 2, day 3 gives 10203.
        return Long.parseLong(new SimpleDateFormat("yyyyMMdd", Locale.GERMAN).format(date));
    }

    private static GregorianCalendar getGregorianCalendarFromLong(long longDay) {
        // The int cast applies to longDay before dividing, which is fine for eight-digit values.
        // For 10203: year = 1, month = 203/100 = 2, day = 203 - 200 = 3.
        int year = (int) longDay / 10000;
        int month = (int) (longDay - year * 10000) / 100;
        int day = (int) (longDay - year * 10000 - month * 100);

        // Calendar months are zero-based, hence month - 1.
        return new GregorianCalendar(year, month - 1, day);
    }

    public static GregorianCalendar getGregorianCalendarFromFormattedString(String formattedDate) {
        return getGregorianCalendarFromLong(getLongfromFormattedDate(formattedDate));
    }

    private static long getLongFromGregorianCalender(Calendar gregorianCalendar) {
        return getLongFromDate(gregorianCalendar.getTime());
    }

    private static long getLongfromFormattedDate(String formattedDate) {
        // Removing the dashes turns "yyyy-MM-dd" into the yyyyMMdd number. Any other non-digit
        // character makes parseLong throw NumberFormatException.
        return Long.parseLong(formattedDate.replace("-", ""));
    }

    private static String getFormattedDatefromGregorianCalendar(GregorianCalendar cal) {
        return getFormattedDateFromLong(getLongFromGregorianCalender(cal));
    }

    private static String getFormattedDatefromDate(Date date) {
        return getFormattedDateFromLong(getLongFromDate(date));
    }

    private static String getFormattedDateFromLong(long longDay) {
        StringBuilder stringBuilder = new StringBuilder();

        // The year is printed unpadded, while month and day are padded to two digits. For example,
        // 10203 becomes "1-02-03".
        stringBuilder.append(longDay / 10000);
        stringBuilder.append("-");

        long month = (longDay - (longDay / 10000) * 10000) / 100;
        if (month < 10)
            stringBuilder.append("0");
        stringBuilder.append(month);
        stringBuilder.append("-");

        long day = longDay - (longDay / 100) * 100;
        if (day < 10)
            stringBuilder.append("0");
        stringBuilder.append(day);

        return stringBuilder.toString();
    }

    private static long getCurrentDateAsLong() {
        Date date = new Date();
        return getLongFromDate(date);
    }

    public static String getCurrentDateAsFormattedString() {
        Date date = new Date();
        return getFormattedDatefromDate(date);
    }

    public static boolean isSameDate(long timestampA, long timestampB) {
        // Negative timestamps are never treated as the same day.
        if (timestampA < 0 || timestampB < 0)
            return false;

        Calendar msgTimeCal = Calendar.getInstance();
        Calendar lastMsgTimeCal = Calendar.getInstance();

        // millis
        msgTimeCal.setTimeInMillis(timestampA / 1000);

        lastMsgTimeCal.setTimeInMillis(timestampB / 1000);

        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd");
        String messageDateString = sdfDate.format(msgTimeCal.getTime());
        String lastMessageDateString = sdfDate.format(lastMsgTimeCal.getTime());
        return messageDateString.equals(lastMessageDateString);
    }

    public static String shiftDateByDays(String dateString, int days, boolean backwards) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN);
        GregorianCalendar gc = (GregorianCalendar) GregorianCalendar.getInstance();
        Date dd = null;
        try {
            dd = dateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        gc.setTime(dd);
        // backwards subtracts the days. Calendar.add rolls over months and years, and the result
        // goes back through the yyyyMMdd long into "yyyy-MM-dd" form.
        if (backwards)
            gc.add(Calendar.DATE, -days);
        else
            gc.add(Calendar.DATE, days);

        return getFormattedDatefromGregorianCalendar(gc);
    }

    public static String getDayFormattedFromMicros(long timeStamp) {
        long modifiedTS = timeStamp / 1000;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(modifiedTS);

        Calendar currentCalendar = Calendar.getInstance();

        SimpleDateFormat formatter;
        // A timestamp in the current year omits the year. Other years show a two-digit year.
        if(calendar.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR))
            formatter = new SimpleDateFormat("d. MMM", Locale.getDefault());
        else
            formatter = new SimpleDateFormat("d. MMM yy", Locale.getDefault());

        return formatter.format(calendar.getTime());
    }

    public static String getTimeOnlyFormattedFromMicros(long timeStamp) {
        long modifiedTS = timeStamp / 1000;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(modifiedTS);

        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return formatter.format(calendar.getTime());
    }

    public static String getDateOnlyFormattedFromMillis(long timeStampMillis) {
        // Time-only, day-only and date-with-time variants differ only in unit conversion and
        // pattern. Each uses the default locale and time zone.
        long modifiedTS = timeStampMillis;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(modifiedTS);

        SimpleDateFormat formatter = new SimpleDateFormat("d.M.yyyy", Locale.getDefault());
        return formatter.format(calendar.getTime());
    }

    public static String getDateOnlyFormattedFromSeconds(long timeStampSeconds) {
        long millis = timeStampSeconds * 1000;
        return getDateOnlyFormattedFromMillis(millis);
    }

    public static String getDateOnlyFormattedFromMicros(long timeStampMicros) {
        long millis = timeStampMicros / 1000;
        return getDateOnlyFormattedFromMillis(millis);
    }

    public static String getDateAndTimeFormattedFromSeconds(long timeStampSeconds, SimpleDateFormat format) {
        long modifiedTS = timeStampSeconds * 1000;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(modifiedTS);

        return format.format(calendar.getTime());
    }

    public static String getDateAndTimeFormattedFromSeconds(long timeStampSeconds) {
        return getDateAndTimeFormattedFromSeconds(timeStampSeconds, new SimpleDateFormat("d.M.yyyy, HH:mm", Locale.getDefault()));
    }

    public static String getDateAndTimeFormattedFromMillis(long timeStampMillis, SimpleDateFormat format) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeStampMillis);

        return format.format(calendar.getTime());
    }

    private static String getDateFormattedFromMillis(long timeStampMillis) {
        long modifiedTS = timeStampMillis;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(modifiedTS);

        Calendar currentCalendar = Calendar.getInstance();

        SimpleDateFormat formatter;
        // Shows only the time when the timestamp's year is not earlier than now and its day of
        // year is not earlier than today. Today therefore shows "HH:mm" and earlier days show "d.
        // MMM yy".
        if(calendar.get(Calendar.YEAR) >= currentCalendar.get(Calendar.YEAR) && calendar.get(Calendar.DAY_OF_YEAR) >= currentCalendar.get(Calendar.DAY_OF_YEAR))
            formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
        else
            formatter = new SimpleDateFormat("d. MMM yy", Locale.getDefault());

        return formatter.format(calendar.getTime());
    }

    public static String getDateFormattedFromMicros(long timeStamp) {
        return getDateFormattedFromMillis(timeStamp / 1000);
    }

    public static String getDateFormattedFromSeconds(long timeStamp) {
        return getDateFormattedFromMillis(timeStamp * 1000);
    }

    public static String getRelativeDateString(long timestamp) {
        // The timestamp is in microseconds, and modifiedTS holds milliseconds for the checks. The
        // fallback takes the original value because getDayFormattedFromMicros divides again.
        long modifiedTS = timestamp / 1000;

        if (DateUtils.isToday(modifiedTS)) {
            return MyApplication.Companion.getContext().getString(R.string.today);
        } else if (isYesterday(modifiedTS)) {
            return MyApplication.Companion.getContext().getString(R.string.yesterday);
        } else {
            return getDayFormattedFromMicros(timestamp);
        }
    }

    public static String getRelativeDateWithTodayTimeString(long timestamp) {
        long modifiedTS = timestamp / 1000;

        // There is no today branch. Today's timestamps fall through to getDateFormattedFromMicros,
        // which renders them as "HH:mm".
        if (isYesterday(modifiedTS)) {
            return MyApplication.Companion.getContext().getString(R.string.yesterday);
        } else {
            return getDateFormattedFromMicros(timestamp);
        }
    }

    private static boolean isYesterday(long timestamp) {
        Calendar yesterday = Calendar.getInstance();
        // Compares against now minus one calendar day. On the first day of a year this matches the
        // last day of the previous year, because year and day of year are both compared.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);

        return calendar.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)
                && calendar.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR);
    }

    public static String getDoBFormattedFromMicros(long dateOfBirth) {
        // Dividing by 1000 turns microseconds into the milliseconds Calendar expects.
        long yearOfBirth = dateOfBirth / 1000;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(yearOfBirth);

        SimpleDateFormat formatter = new SimpleDateFormat("d. MMM yyyy", Locale.getDefault());
        return formatter.format(calendar.getTime());
    }

    public static int getAgeFromDateOfBirthMicros(long dateOfBirthMicros) {
        long dateOfBirthMillis = dateOfBirthMicros / 1000;

        Calendar dateOfBirthCal = Calendar.getInstance();
        dateOfBirthCal.setTimeInMillis(dateOfBirthMillis);

        Calendar currentCal = Calendar.getInstance();
        // Starts from the year difference and subtracts one if this year's birthday is still
        // ahead, judged by month first and then day. For example, born on the 15th of the current
        // month 30 years ago, on the 10th the result is 29.
        int age = currentCal.get(Calendar.YEAR) - dateOfBirthCal.get(Calendar.YEAR);

        if(currentCal.get(Calendar.MONTH) < dateOfBirthCal.get(Calendar.MONTH)){
            age--;
        }else if(currentCal.get(Calendar.MONTH) == dateOfBirthCal.get(Calendar.MONTH) &&
                currentCal.get(Calendar.DAY_OF_MONTH) < dateOfBirthCal.get(Calendar.DAY_OF_MONTH))
        {
            age--;
        }
        return age;
    }

    public static int getAgeFromDateOfBirthSeconds(long dateOfBirthSeconds) {
        // Same age rule as above, but the input is in seconds.
        long dateOfBirthMillis = dateOfBirthSeconds * 1000;

        Calendar dateOfBirthCal = Calendar.getInstance();
        dateOfBirthCal.setTimeInMillis(dateOfBirthMillis);

        Calendar currentCal = Calendar.getInstance();
        int age = currentCal.get(Calendar.YEAR) - dateOfBirthCal.get(Calendar.YEAR);

        if(currentCal.get(Calendar.MONTH) < dateOfBirthCal.get(Calendar.MONTH)){
            age--;
        }else if(currentCal.get(Calendar.MONTH) == dateOfBirthCal.get(Calendar.MONTH) &&
                currentCal.get(Calendar.DAY_OF_MONTH) < dateOfBirthCal.get(Calendar.DAY_OF_MONTH))
        {
            age--;
        }
        return age;
    }

    /**
     * An instance method, so it needs a DateHelper object. It returns milliseconds since local
     * midnight, so at 01:00:00 it returns 3,600,000.
     */
    public long getCurrentMillisOfDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return (System.currentTimeMillis() - calendar.getTimeInMillis());
    }
}
