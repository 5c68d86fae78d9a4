/*
 * A Drawable that paints a filled circle in one colour with white, centred, uppercase text on it.
 * The text bounds are measured whenever the text changes and reused in draw to centre the glyphs.
 * setColor and setText update the paints and call invalidateSelf so that hosts redraw.
 */
package ru.cynetra.chatvdvoem;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class CircleAvatar extends Drawable {
    private String text;
    private Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color;

    private Rect textBounds = new Rect();

    public CircleAvatar(int color, String text) {
        this(color, text, null);
    }

    /**
     * text must be non-null, since it is uppercased at once. The text size is 20 scaled by screen
     * density; for example, density 2.0 gives 40 px.
     */
    public CircleAvatar(int color, String text, Typeface typeface) {
        this.text = text.toUpperCase();
        this.color = color;

        paintText.setColor(Color.WHITE);
        if (typeface != null) {
            paintText.setTypeface(typeface);
        }
        paintText.setTextSize(20 * ChatApp.getContext().getResources().getDisplayMetrics().density);
        // Shadow of radius 4, offset 3 px right and 3 px down, in white at alpha 0x20.
        paintText.setShadowLayer(4,3,3, 0x20FFFFFF);
        // Bounds are measured once per text change, not per draw, over the whole uppercased string.
        paintText.getTextBounds(this.text, 0, this.text.length(), textBounds);

        paint.setColor(color);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // The radius comes from the height only, so on a canvas wider than it is tall the circle
        // touches just the top and bottom edges.
        float radius = (float) canvas.getHeight() / 2;
        float x = (float) canvas.getWidth()/2;
        float y = (float) canvas.getHeight()/2;
        canvas.drawCircle(x, y, radius, paint);
        // Subtracting the bounds' exact centre puts the centre of the text box on the circle
        // centre. For example, bounds centred at y = -7 put the baseline 7 px below the middle.
        canvas.drawText(text, x - textBounds.exactCenterX(), y - textBounds.exactCenterY(), paintText);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    /**
     * draw reads only the paint, so updating the paint is what changes the rendered colour.
     */
    public void setColor(int color) {
        this.color = color;
        paint.setColor(color);
        invalidateSelf();
    }

    public void setText(String text) {
        this.text = text.toUpperCase();
        paintText.getTextBounds(this.text, 0, this.text.length(), textBounds);
        invalidateSelf();
    }
}
