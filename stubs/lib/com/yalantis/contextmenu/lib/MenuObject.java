// Stand-in for com.yalantis:contextmenu (MenuObject), written from the app's callers.
// One row of a ContextMenuDialogFragment: a title, an icon (drawable resource), the icon's and the
// title's background colours, the divider colour under the row and a text appearance style.
// It is Serializable so the fragment can keep its rows in its arguments.
package com.yalantis.contextmenu.lib;

import android.graphics.Color;

import java.io.Serializable;

public class MenuObject implements Serializable {

    private static final long serialVersionUID = 1L;

    final String mTitle;
    int mResource;
    int mTextAppearanceStyle;
    int mBgColor = Color.WHITE;
    int mTextBgColor = Color.TRANSPARENT;
    int mDividerColor = Color.LTGRAY;

    public MenuObject(String title) {
        mTitle = title;
    }

    public void setResource(int resource) {
        mResource = resource;
    }

    public void setMenuTextAppearanceStyle(int style) {
        mTextAppearanceStyle = style;
    }

    public void setBgColor(int color) {
        mBgColor = color;
    }

    public void setTextBgColor(int color) {
        mTextBgColor = color;
    }

    public void setDividerColor(int color) {
        mDividerColor = color;
    }
}
