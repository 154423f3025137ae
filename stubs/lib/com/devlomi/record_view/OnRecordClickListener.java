// Stand-in for com.devlomi.record-view (OnRecordClickListener), written from the app's callers
// (a lambda given to RecordButton.setOnRecordClickListener). Told of a plain click on the
// RecordButton while it is not listening for recordings.
package com.devlomi.record_view;

import android.view.View;

public interface OnRecordClickListener {

    void onClick(View v);
}
