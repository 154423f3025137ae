// Stand-in for com.mostafagazar:customshapeimageview (com.meg7.widget.SvgImageView), written from the app's callers.
// An AppCompatImageView (inflated from layouts, used as a Glide target) that draws its image
// clipped to the largest circle centred in the view (inside its padding).
package com.meg7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SvgImageView extends AppCompatImageView {

    private final Path mClip = new Path();

    public SvgImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = w - getPaddingLeft() - getPaddingRight();
        float height = h - getPaddingTop() - getPaddingBottom();
        mClip.reset();
        mClip.addCircle(left + width / 2f, top + height / 2f, Math.max(0f, Math.min(width, height) / 2f),
                Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int save = canvas.save();
        canvas.clipPath(mClip);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
