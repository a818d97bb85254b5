/*
 * Loading spinner that keeps redrawing itself: each frame draws a 270° arc, then turns the start
 * angle on by 30° for the next one.
 */
package cn.garvotor.tool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Loading view: an arc that turns while the view is shown.
 */
public class AnimationLoading extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int angle = 0;

    public AnimationLoading(Context context) {
        this(context, null);
    }

    public AnimationLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.rgb(0x21, 0x96, 0xF3));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Stroke is a tenth of the width, at least 4 px, and the oval is inset by it so the thick
        // round-capped line stays inside the view.
        float stroke = Math.max(4, getWidth() / 10f);
        paint.setStrokeWidth(stroke);
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        canvas.drawArc(oval, angle, 270, false, paint);
        angle = (angle + 30) % 360;
        // Twelve frames of 80 ms make one turn in about a second; once the view isn't shown, no
        // next frame is posted and the turning stops.
        if (isShown()) {
            postInvalidateDelayed(80);
        }
    }
}
