package team.uplink.app.ui.controller.helper;

import android.view.View;

/**
 * Slides views horizontally. Each call moves the view's x position from one value to another; a
 * view being shown is made visible before it moves, a view being hidden is made invisible once it
 * has arrived (invisible, not gone, so it keeps its measured width for the next slide).
 */
public class AnimationHelper {

    private static final int DURATION_MS = 300;

    /**
     * @param view the view to move
     * @param fromX x position to start at
     * @param toX x position to end at
     * @param show true to show the view, false to hide it at the end
     */
    public static void animateX(View view, float fromX, int toX, boolean show) {
        animate(view, fromX, toX, show);
    }

    /**
     * @param view the view to move
     * @param fromX x position to start at
     * @param toX x position to end at
     * @param show true to show the view, false to hide it at the end
     */
    public static void animateX(View view, int fromX, float toX, boolean show) {
        animate(view, fromX, toX, show);
    }

    private static void animate(final View view, float fromX, float toX, final boolean show) {
        if (view == null) {
            return;
        }

        view.animate().cancel();
        view.setX(fromX);
        if (show) {
            view.setVisibility(View.VISIBLE);
        }

        view.animate()
                .x(toX)
                .setDuration(DURATION_MS)
                .withEndAction(() -> {
                    if (!show) {
                        view.setVisibility(View.INVISIBLE);
                    }
                })
                .start();
    }
}
