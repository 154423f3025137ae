package team.uplink.app.ui.controller.helper;

import android.view.View;
import android.widget.Toast;

/**
 * Shows short messages to the user over the screen that holds the given view.
 */
public class Toaster {

    public static void showToastShort(View view, String text) {
        Toast.makeText(view.getContext(), text, Toast.LENGTH_SHORT).show();
    }

    public static void showToastShort(View view, int resId) {
        Toast.makeText(view.getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToastLong(View view, int resId) {
        Toast.makeText(view.getContext(), resId, Toast.LENGTH_LONG).show();
    }
}
