/*
 * Converts counts to and from short display forms, and formats numbers with German digit grouping.
 */
package team.uplink.app.model.helper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class NumbersHelper {

    public static String withSuffix(long count) {
        // Small counts become upper bounds; larger ones are cut down by integer division. For
        // example, 25 gives "<50 ", 12345 gives "12k " and 2500000 gives "2m ". Every result ends
        // with a space.
        if (count < 10) return "<10 ";
        if (count < 50) return "<50 ";
        if (count < 100) return "<100 ";
        if (count < 500) return "<500 ";
        if (count < 1000) return "<1k ";
        if (count < 1000 * 1000) return count/1000 + "k ";

        return count / (1000 * 1000) + "m ";
    }

    public static long fromSuffixToLong(String count) {
        if (count.contains("k")) {
            return Long.parseLong(count.replace("k", "000").replace(".",""));
        }
        else if (count.contains("m")) {
            if (count.contains(",")) {
                // A comma before m is taken as the decimal mark, so "1,5m" becomes "15" plus five
                // zeros, that is 1500000, while "2m" becomes 2000000.
                return Long.parseLong(count.replace(",", "").replace("m", "00000").replace(".",""));
            } else {
                return Long.parseLong(count.replace("m", "000000").replace(".",""));
            }
        } else {
            return Long.parseLong(count.replace(".",""));
        }
    }

    public static boolean isNegativeNumber(String number) {
        try {
            return Long.parseLong(number) < 0;
        } catch (NumberFormatException e) {
            // Anything Long.parseLong rejects, including decimals and null, counts as not
            // negative.
            return false;
        }
    }

    public String getFormattedNumber(long number) {
        NumberFormat formatter = NumberFormat.getNumberInstance(Locale.GERMAN);
        DecimalFormat decimalFormat = (DecimalFormat) formatter;
        DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols(Locale.GERMAN);

        // The separators are set explicitly, so 1234567 formats as "1.234.567".
        formatSymbols.setDecimalSeparator(',');
        formatSymbols.setGroupingSeparator('.');

        decimalFormat.setDecimalFormatSymbols(formatSymbols);

        return decimalFormat.format(number);
    }

}
