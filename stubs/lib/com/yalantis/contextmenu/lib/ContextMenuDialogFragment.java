// Stand-in for com.yalantis:contextmenu (ContextMenuDialogFragment), written from the app's callers.
// A DialogFragment that shows the MenuParams' menu objects as a vertical list of rows at the top
// right of the screen (MenuParams' right margin): each row is the title (its text appearance and
// text background colour) then the icon in a square of the action bar size (its background
// colour), with a 1 px divider of the row's divider colour between rows. The rows fade in one
// after another, each over the animation duration. A click on a row calls
// onMenuItemClick(row, position) on the host activity if it implements
// interfaces.OnMenuItemClickListener, a long click onMenuItemLongClick(row, position) if it
// implements interfaces.OnMenuItemLongClickListener; either then dismisses the menu. A touch
// outside closes it when MenuParams.setClosableOutside(true).
package com.yalantis.contextmenu.lib;

import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.yalantis.contextmenu.lib.interfaces.OnMenuItemClickListener;
import com.yalantis.contextmenu.lib.interfaces.OnMenuItemLongClickListener;

import java.util.List;

public class ContextMenuDialogFragment extends DialogFragment {

    public static final String TAG = "ContextMenuDialogFragment";

    private static final String ARG_MENU_PARAMS = "menu_params";

    public static ContextMenuDialogFragment newInstance(MenuParams menuParams) {
        ContextMenuDialogFragment fragment = new ContextMenuDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_MENU_PARAMS, menuParams);
        fragment.setArguments(args);
        return fragment;
    }

    private MenuParams params() {
        Bundle args = getArguments();
        Object params = args == null ? null : args.getSerializable(ARG_MENU_PARAMS);
        return params instanceof MenuParams ? (MenuParams) params : new MenuParams();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(params().mClosableOutside);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        Window window = dialog == null ? null : dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.gravity = Gravity.TOP | Gravity.END;
            attributes.x = params().mLayoutMarginRight;
            attributes.y = 0;
            window.setAttributes(attributes);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MenuParams params = params();
        int rowHeight = params.mActionBarSize > 0 ? params.mActionBarSize : dp(56);
        LinearLayout list = new LinearLayout(requireContext());
        list.setOrientation(LinearLayout.VERTICAL);

        List<MenuObject> objects = params.mMenuObjects;
        for (int i = 0; i < objects.size(); i++) {
            MenuObject object = objects.get(i);
            View row = createRow(object, rowHeight);
            final int position = i;
            row.setOnClickListener(v -> {
                FragmentActivity activity = getActivity();
                if (activity instanceof OnMenuItemClickListener) {
                    ((OnMenuItemClickListener) activity).onMenuItemClick(v, position);
                }
                dismissAllowingStateLoss();
            });
            row.setOnLongClickListener(v -> {
                FragmentActivity activity = getActivity();
                if (activity instanceof OnMenuItemLongClickListener) {
                    ((OnMenuItemLongClickListener) activity).onMenuItemLongClick(v, position);
                }
                dismissAllowingStateLoss();
                return true;
            });
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // The rows only fade in here, one after another, and nothing is animated on close. The
            // library's menu opens its rows with a rotating flip animation instead.
            if (params.mAnimationDuration > 0) {
                row.setAlpha(0f);
                row.animate().alpha(1f).setDuration(params.mAnimationDuration)
                        .setStartDelay((long) i * params.mAnimationDuration).start();
            }
            if (i < objects.size() - 1) {
                View divider = new View(requireContext());
                divider.setBackgroundColor(object.mDividerColor);
                list.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
        }
        return list;
    }

    private View createRow(MenuObject object, int rowHeight) {
        LinearLayout row = new LinearLayout(requireContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

        TextView title = new TextView(requireContext());
        if (object.mTextAppearanceStyle != 0) {
            TextViewCompat.setTextAppearance(title, object.mTextAppearanceStyle);
        }
        title.setText(object.mTitle);
        title.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        title.setPadding(dp(16), 0, dp(16), 0);
        title.setBackgroundColor(object.mTextBgColor);
        row.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, rowHeight));

        ImageView icon = new ImageView(requireContext());
        icon.setScaleType(ImageView.ScaleType.CENTER);
        icon.setBackgroundColor(object.mBgColor);
        if (object.mResource != 0) {
            icon.setImageResource(object.mResource);
        }
        row.addView(icon, new LinearLayout.LayoutParams(rowHeight, rowHeight));
        return row;
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }
}
