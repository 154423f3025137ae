// Stand-in for com.yalantis:contextmenu (interfaces.OnMenuItemLongClickListener), written from the app's callers.
// Implemented by the activity that shows a ContextMenuDialogFragment; the fragment calls it with
// the long-clicked row and its position in MenuParams.setMenuObjects.
package com.yalantis.contextmenu.lib.interfaces;

import android.view.View;

public interface OnMenuItemLongClickListener {
    void onMenuItemLongClick(View clickedView, int position);
}
