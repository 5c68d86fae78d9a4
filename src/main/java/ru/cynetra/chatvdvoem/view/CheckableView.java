/*
 * Draws two bars or a triangle, depending on the checked flag, inside the largest square that fits
 * centred within the padding. setChecked and toggle only redraw when the state actually changes. A
 * click does not flip the state by itself, so the owner has to call setChecked or toggle.
 */
package ru.cynetra.chatvdvoem.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

/**
 * The play/pause button of voice messages: checked while the message plays (shows pause bars),
 * unchecked otherwise (shows a play triangle).
 */
public class CheckableView extends View implements Checkable {
    private boolean checked = false;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on every draw so that onDraw does not allocate a new path each time.
     */
    private final Path path = new Path();

    public CheckableView(Context context) {
        this(context, null);
    }

    public CheckableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(0x3F, 0x51, 0xB5));
        paint.setStyle(Paint.Style.FILL);
        // Lets the view take touches and show a pressed state even before a click listener is set.
        setClickable(true);
    }

    @Override
    public void setChecked(boolean checked) {
        // An unchanged state skips invalidate, so repeated calls cost no redraw.
        if (this.checked != checked) {
            this.checked = checked;
            invalidate();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // For example, a content area of 100 by 60 gives size 60, left offset 20 and top offset 0.
        float size = Math.min(w, h);
        float left = getPaddingLeft() + (w - size) / 2;
        float top = getPaddingTop() + (h - size) / 2;
        if (checked) {
            // Each bar is a third of the square wide, which leaves a third as the gap between
            // them.
            float bar = size / 3;
            canvas.drawRect(left, top, left + bar, top + size, paint);
            canvas.drawRect(left + size - bar, top, left + size, top + size, paint);
        } else {
            path.reset();
            path.moveTo(left, top);
            // The triangle has its apex at the middle of the right edge, so it points right.
            path.lineTo(left + size, top + size / 2);
            path.lineTo(left, top + size);
            path.close();
            canvas.drawPath(path, paint);
        }
    }
}
