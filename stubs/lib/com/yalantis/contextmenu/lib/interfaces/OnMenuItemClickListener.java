// Stand-in for com.yalantis:contextmenu (interfaces.OnMenuItemClickListener), written from the app's callers.
// Implemented by the activity that shows a ContextMenuDialogFragment; the fragment calls it with
// the clicked row and its position in MenuParams.setMenuObjects.
package com.yalantis.contextmenu.lib.interfaces;

import android.view.View;

public interface OnMenuItemClickListener {
    void onMenuItemClick(View clickedView, int position);
}
