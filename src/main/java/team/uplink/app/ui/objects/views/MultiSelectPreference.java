package team.uplink.app.ui.objects.views;

import android.content.Context;
import android.preference.MultiSelectListPreference;
import android.util.AttributeSet;

/**
 * A preference that lets the user pick several entries of a list (e.g. the office weekdays); the
 * chosen entry values are persisted as a string set under the preference's key.
 */
@SuppressWarnings("deprecation")
public class MultiSelectPreference extends MultiSelectListPreference {

    public MultiSelectPreference(Context context) {
        super(context);
    }

    public MultiSelectPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
