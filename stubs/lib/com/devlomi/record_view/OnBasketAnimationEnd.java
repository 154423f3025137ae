// Stand-in for com.devlomi.record-view (OnBasketAnimationEnd), written from the app's callers
// (a lambda given to RecordView.setOnBasketAnimationEndListener). Told when the discard
// animation that follows a cancelled recording has ended.
package com.devlomi.record_view;

public interface OnBasketAnimationEnd {

    void onAnimationEnd();
}
