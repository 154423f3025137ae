// Stand-in for com.devlomi.record-view (OnRecordListener), written from the app's callers.
// Told by RecordView about one hold-to-record gesture on its RecordButton: onStart when the
// button is pressed, then exactly one of onCancel (slid away), onFinish(recorded ms) (released
// after 1 s or more) or onLessThanSecond (released sooner).
package com.devlomi.record_view;

public interface OnRecordListener {

    void onStart();

    void onCancel();

    void onFinish(long recordTime);

    void onLessThanSecond();
}
