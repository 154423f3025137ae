package team.uplink.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/** Looking at the app's screens as a user does: the text a view shows, and the row of a list that shows it. */
final class Views {

    private Views() {
    }

    /** The text view under the view that shows exactly the text, or null. */
    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The clickable row of a list that shows the text. */
    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View found = find(list.getChildAt(i), text);
            if (found != null) {
                View clickable = found;
                while (clickable != list && !clickable.hasOnClickListeners()) {
                    clickable = (View) clickable.getParent();
                }
                return clickable == list ? null : clickable;
            }
        }
        return null;
    }

    /** Whether a shown text starts with the given one (the chat appends the time, invisibly, to a message). */
    static boolean shows(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Adds the non-empty texts the view shows, itself and under it, in order. */
    static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
