/*
 * Stores a request's state as codes 0 to 2 and turns a state into a localized label through the
 * application context's string resources. Which label set is used depends on the sick-selection
 * flag the caller passes, and fromInteger maps unknown codes to IN_PROGRESS.
 */
package team.uplink.app.model.objects.enums;

import team.uplink.app.MyApplication;
import team.uplink.app.R;

public enum FormRequestState {
    IN_PROGRESS(0),
    ACCEPTED(1),
    DECLINED(2);

    FormRequestState(int value) {
        this.mValue = value;
    }

    private int mValue;

    public int getValue() {
        return mValue;
    }

    public static FormRequestState fromInteger(int value) {
        switch (value) {
            case 0:
                return IN_PROGRESS;
            case 1:
                return ACCEPTED;
            case 2:
                return DECLINED;
        }
        return IN_PROGRESS;
    }

    /**
     * With the flag set, code 0 reads as the sick string and 1 as healthy; DECLINED (2) has no
     * label there and falls through to the in-progress string below, as does any unmatched code.
     */
    public String getStringRepresentation(boolean isSickSelectionInputType) {
        if (isSickSelectionInputType) {
            if (mValue == 0) {
                return MyApplication.Companion.getContext().getString(R.string.sick);
            } else if (mValue == 1) {
                return MyApplication.Companion.getContext().getString(R.string.healthy);
            }
        } else {
            if (mValue == 0) {
                return MyApplication.Companion.getContext().getString(R.string.in_progress);
            } else if (mValue == 1) {
                return MyApplication.Companion.getContext().getString(R.string.accepted);
            } else if (mValue == 2) {
                return MyApplication.Companion.getContext().getString(R.string.declined);
            }
        }
        return MyApplication.Companion.getContext().getString(R.string.in_progress);
    }
}
