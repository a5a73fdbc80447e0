/*
 * Draws the ImageView's content clipped to a circle centred in the view, with a radius of half the
 * shorter side. For example, a 100x60 view gets a circle of radius 30 centred at (50, 30).
 */
package com.mirevio.applicationentrance.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形图标
 */
public class HCircleImageView extends ImageView {
    private final Path circlePath = new Path();

    public HCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The shared path is reset before the circle is added again; otherwise circles from
        // earlier draws would pile up in it.
        circlePath.reset();
        circlePath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(circlePath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
