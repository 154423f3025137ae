/*
 * Handles each touch on a message TextView. On finger-up it maps the touch point to a text offset,
 * and if a URLSpan covers that offset it opens the link itself and consumes the event. Any other
 * event goes to LinkMovementMethod unchanged.
 */
package team.uplink.app.ui.objects;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

import java.lang.reflect.Array;

/**
 * A LinkMovementMethod for message texts. A tap on a link opens it with ACTION_VIEW; links without
 * a scheme (e.g. "www.example.com") are opened as http links. Other clickable spans are clicked as
 * usual. Links no app can open and broken spans are logged and ignored instead of crashing.
 */
public class PkMovementMethod extends LinkMovementMethod {

    private static final String TAG = "PkMovementMethod";

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        try {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_UP) {
                URLSpan[] links = getSpansAt(widget, buffer, event, URLSpan.class);
                // Only the first span at the offset is opened. Clearing the selection afterwards
                // keeps the link from staying highlighted.
                if (links.length > 0) {
                    openUrl(widget.getContext(), links[0].getURL());
                    Selection.removeSelection(buffer);
                    return true;
                }
            }
            // Other actions, and taps outside any URLSpan, go to super, which clicks other
            // ClickableSpans.
            return super.onTouchEvent(widget, buffer, event);
        } catch (ActivityNotFoundException | IndexOutOfBoundsException | NullPointerException | SecurityException e) {
            Log.w(TAG, "link not handled", e);
            Selection.removeSelection(buffer);
            return true;
        }
    }

    private static <T> T[] getSpansAt(TextView widget, Spannable buffer, MotionEvent event, Class<T> type) {
        // Converts view coordinates to layout coordinates. For example, touch x 120 with left
        // padding 16 and scrollX 0 gives layout x 104.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();

        Layout layout = widget.getLayout();
        int line = layout.getLineForVertical(y);
        // getOffsetForHorizontal snaps to the nearest character, so without this check a tap in
        // the blank space past a short line would hit its last span.
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
            return (T[]) Array.newInstance(type, 0);
        }
        int offset = layout.getOffsetForHorizontal(line, x);
        return buffer.getSpans(offset, offset, type);
    }

    private static void openUrl(Context context, String url) {
        if (url == null || url.trim().isEmpty()) {
            return;
        }
        url = url.trim();
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null) {
            uri = Uri.parse("http://" + url);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // startActivity from a non-Activity context needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no app opens " + url, e);
        }
    }
}
