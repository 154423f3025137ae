/*
 * Converts between dp and pixels using the application's display density, so 10 dp at density 1.5
 * gives 15 px. dpToPx rounds to the nearest int, while pxToDp returns an unrounded float.
 */
package team.uplink.app.model.helper;

import team.uplink.app.MyApplication;

public class DpToPxConverter {

    public static int dpToPx(int dp) {
        float density = MyApplication.Companion.getContext().getResources().getDisplayMetrics().density;
        return Math.round((float) dp * density);
    }

    public static float pxToDp(float px) {
        float density = MyApplication.Companion.getContext().getResources().getDisplayMetrics().density;
        return px / density;
    }
}
