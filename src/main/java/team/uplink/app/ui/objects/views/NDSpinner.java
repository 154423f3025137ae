/*
 * Both setSelection overloads compare the requested position with the current one before
 * delegating to the superclass. On a match they call the selection listener themselves through
 * notifySameSelected, passing the view and id that are selected after the call.
 */
package team.uplink.app.ui.objects.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * A Spinner that tells its OnItemSelectedListener about a selection even when the position chosen
 * is the one already selected (a plain Spinner stays silent then).
 */
public class NDSpinner extends AppCompatSpinner {

    public NDSpinner(Context context) {
        super(context);
    }

    public NDSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NDSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setSelection(int position) {
        // This comparison must run before super, because afterwards the selected position equals
        // the requested one for any valid position, and a change could not be told apart from a
        // repeat.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected) {
            notifySameSelected(position);
        }
    }

    @Override
    public void setSelection(int position, boolean animate) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (sameSelected) {
            notifySameSelected(position);
        }
    }

    private void notifySameSelected(int position) {
        OnItemSelectedListener listener = getOnItemSelectedListener();
        // A missing listener means there is nobody to tell. A negative position such as -1
        // (nothing selected, asked for again while still empty) names no item and is skipped.
        if (listener != null && position >= 0) {
            listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
