package team.uplink.app.ui.objects.views.skittles;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.ImageView;

import androidx.annotation.ColorRes;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.mikepenz.iconics.IconicsColor;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.IconicsSize;
import com.mikepenz.iconics.typeface.IIcon;

/**
 * One round button ("skittle") of a {@link BottomSkittlesView}: an icon drawn in the icon colour on
 * an oval filled with the background colour. The index given to the constructor is kept as the
 * view's tag (an Integer), so click listeners read it back with {@code (int) v.getTag()}.
 */
public class BottomSkittlesItem extends AppCompatImageView {

    private static final int ICON_SIZE_DP = 24;
    private static final int PADDING_DP = 12;
    private static final int ELEVATION_DP = 4;

    private final IIcon mIcon;
    private final int mIndex;
    private final GradientDrawable mBackground;
    private int mIconColorRes;
    private int mBackgroundColorRes;

    /**
     * @param context            the context the view runs in
     * @param icon               the icon shown in the skittle
     * @param iconColorRes       color resource of the icon
     * @param backgroundColorRes color resource of the round background
     * @param index              the skittle's index; set as the view's tag and used by
     *                           BottomSkittlesView to find the skittle again
     */
    public BottomSkittlesItem(Context context, IIcon icon, @ColorRes int iconColorRes,
                              @ColorRes int backgroundColorRes, int index) {
        super(context);
        mIcon = icon;
        mIndex = index;

        mBackground = new GradientDrawable();
        mBackground.setShape(GradientDrawable.OVAL);
        setBackground(mBackground);

        int padding = dpToPx(PADDING_DP);
        setPadding(padding, padding, padding, padding);
        setScaleType(ImageView.ScaleType.CENTER);
        setElevation(dpToPx(ELEVATION_DP));
        setClickable(true);
        setFocusable(true);
        setTag(index);

        setColors(iconColorRes, backgroundColorRes);
    }

    /**
     * Redraws the skittle with the given color resources.
     */
    public void setColors(@ColorRes int iconColorRes, @ColorRes int backgroundColorRes) {
        mIconColorRes = iconColorRes;
        mBackgroundColorRes = backgroundColorRes;

        setImageDrawable(new IconicsDrawable(getContext())
                .icon(mIcon)
                .color(IconicsColor.colorRes(iconColorRes))
                .size(IconicsSize.dp(ICON_SIZE_DP)));
        mBackground.setColor(ContextCompat.getColor(getContext(), backgroundColorRes));
    }

    public int getIndex() {
        return mIndex;
    }

    public int getIconColorRes() {
        return mIconColorRes;
    }

    public int getBackgroundColorRes() {
        return mBackgroundColorRes;
    }

    private int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics()));
    }
}
