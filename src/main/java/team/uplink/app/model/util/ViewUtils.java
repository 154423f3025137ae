/*
 * Reports a tablet layout from a boolean resource read through the app context.
 */
package team.uplink.app.model.util;

import team.uplink.app.MyApplication;
import team.uplink.app.R;

public class ViewUtils {

    public static boolean isTablet() {
        return MyApplication.Companion.getContext().getResources().getBoolean(R.bool.is_tablet);
    }

}
