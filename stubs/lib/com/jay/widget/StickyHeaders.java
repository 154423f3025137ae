// Stand-in for com.github.qiujayen:sticky-layoutmanager (com.jay.widget.StickyHeaders), written from the app's callers.
// Only the interfaces the app's adapters implement: which positions are sticky headers, and the
// hooks to set up / tear down a header view while it is stuck. Nothing in the app reads them
// (it uses no sticky layout manager), so the interfaces carry no behaviour.
package com.jay.widget;

import android.view.View;

public interface StickyHeaders {

    boolean isStickyHeader(int position);

    interface ViewSetup {

        void setupStickyHeaderView(View stickyHeader);

        void teardownStickyHeaderView(View stickyHeader);
    }
}
