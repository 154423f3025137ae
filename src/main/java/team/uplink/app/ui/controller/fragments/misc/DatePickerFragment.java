package team.uplink.app.ui.controller.fragments.misc;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

import team.uplink.app.R;
import team.uplink.app.ui.controller.activities.pinboard.NotesActivity;

public class DatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {

    public DatePickerFragment() {
        // required public constructor
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int day = now.get(Calendar.DAY_OF_MONTH);

        // Use the current date as the minimum date in the picker
        DatePickerDialog dpd = new DatePickerDialog(getActivity(), this, year, month, day);
        dpd.setTitle(R.string.valid_until);
        dpd.getDatePicker().setMinDate(now.getTimeInMillis());
        return dpd;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // set new note expiration date
        final Calendar expiration = Calendar.getInstance();
        expiration.set(year, month, day, 23, 59, 59);

        // send new note expiration date (in microseconds) to notes activity
        NotesActivity notesActivity = (NotesActivity) getActivity();
        notesActivity.setNoteExpiration(expiration.getTimeInMillis() * 1000L);
    }
}
