// Stand-in for com.yalantis:contextmenu (MenuParams), written from the app's callers.
// The settings of a ContextMenuDialogFragment: row height and icon size (action bar size, px),
// the rows, whether a touch outside closes the menu, the rows' fade-in duration (ms) and the
// menu's distance from the right screen edge (px). Serializable so the fragment can keep it in
// its arguments.
package com.yalantis.contextmenu.lib;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MenuParams implements Serializable {

    private static final long serialVersionUID = 1L;

    int mActionBarSize;
    ArrayList<MenuObject> mMenuObjects = new ArrayList<>();
    boolean mClosableOutside;
    int mAnimationDuration;
    int mLayoutMarginRight;

    public void setActionBarSize(int actionBarSize) {
        mActionBarSize = actionBarSize;
    }

    public void setMenuObjects(List<MenuObject> menuObjects) {
        mMenuObjects = menuObjects == null ? new ArrayList<>() : new ArrayList<>(menuObjects);
    }

    public void setClosableOutside(boolean closableOutside) {
        mClosableOutside = closableOutside;
    }

    public void setAnimationDuration(int animationDuration) {
        mAnimationDuration = animationDuration;
    }

    public void setLayoutMarginRight(int marginRight) {
        mLayoutMarginRight = marginRight;
    }
}
