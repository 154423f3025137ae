/*
 * Orders form requests for display. The user's own requests come first. Within each of those two
 * bands, requests are sorted newest first: by their "Von" date when both have one, otherwise by
 * last change time.
 */
package team.uplink.app.model.helper;

import com.google.gson.JsonElement;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Locale;

import team.uplink.app.model.objects.FormRequest;

public class FormRequestComparator implements Comparator<FormRequest> {

    /**
     * Shared parser for the "Von" values, read as day.month.year with the device locale.
     */
    SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

    @Override
    public int compare(FormRequest o1, FormRequest o2) {
        if (o1.isMyRequest() && !o2.isMyRequest()) {
            return -1;
        } else if (!o1.isMyRequest() && o2.isMyRequest()) {
            return 1;
        }

        // When neither request has a "Von" value, the one with the newer lastChangeTimestamp sorts
        // first.
        if (o1.getValues().get("Von") == null && o2.getValues().get("Von") == null) {
            if (o1.getLastChangeTimestamp() > o2.getLastChangeTimestamp()) {
                return -1;
            } else if (o1.getLastChangeTimestamp() == o2.getLastChangeTimestamp()) {
                return 0;
            } else {
                return 1;
            }
        }

        JsonElement o1E = o1.getValues().get("Von");
        JsonElement o2E = o2.getValues().get("Von");

        // A request with no "Von" value sorts after one that has it.
        if (o1E == null) {
            return 1;
        } else if (o2E == null) {
            return -1;
        } else {
            // diff is o2 minus o1, so a later o1 date gives a negative diff and o1 sorts first;
            // equal dates return 0.
            long diff = DateHelper.getMillisFromFormattedString(o2E.getAsString(), format) - DateHelper.getMillisFromFormattedString(o1E.getAsString(), format);
            if (diff < 0) {
                return -1;
            } else if (diff > 0) {
                return 1;
            }
            return 0;
        }
    }
}
