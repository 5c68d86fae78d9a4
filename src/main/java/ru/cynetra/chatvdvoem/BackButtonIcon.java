/*
 * Drawable that paints a left-pointing chevron and, when the counter is positive, a red circular
 * badge with the count at the chevron's upper end. All geometry scales with the display density
 * given at construction. setColor and setCounter change state and call invalidateSelf so the host
 * redraws.
 */
package ru.cynetra.chatvdvoem;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

public class BackButtonIcon extends Drawable {
    private static Logger log = Logger.getInstanse();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float density;
    private float strokeWidth;
    /**
     * Count shown in the badge; zero or less hides the badge.
     */
    private int value = 0;
    /**
     * Horizontal shift in pixels, nonzero only below high-density dpi, where it shifts the chevron
     * left by 10dp.
     */
    private int offset = 0;

    public BackButtonIcon(DisplayMetrics displayMetrics) {
        log.d("BackButtonIcon displayMetrics: %s", displayMetrics);
        paint.setColor(0xFFffffff);
        density = displayMetrics.density;
        strokeWidth = 3 * density;
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        if (displayMetrics.densityDpi < DisplayMetrics.DENSITY_HIGH) {
            offset = (int) (-density * 10);
        }
    }

    public void setColor(int colorRes) {
        // colorRes is a color resource id, resolved through the application context, not a color
        // value.
        paint.setColor(ChatApp.getContext().getResources().getColor(colorRes));
        invalidateSelf();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {

        int height = canvas.getHeight();
        int width = canvas.getWidth();

        int pad = (int) (density * 21);
        int pad2 = (int) (density * 10);

        // With density 2 and a 112px-wide canvas, pad is 42. The tip sits at x 42 and both ends at
        // 42 + 28 / 1.3, about 63.5. pad2 makes the arms reach 20px above and below the vertical
        // middle.
        float arrowX = pad + (width - 2 * pad + offset) / 1.3F + offset;
        int arrowY = height / 2;

        float x = pad + (width - 2 * pad + offset) / 1.3F + offset;
        float y = height / 2 - pad2;

        Path arrow = new Path();
        arrow.moveTo(x, y);
        arrow.lineTo(pad + offset, height / 2);
        arrow.lineTo(arrowX, arrowY + pad2);
        canvas.drawPath(arrow, paint);

        // Unread counter badge at the top end of the arrow
        if (value > 0) {
            float padding = density * 4;
            int pt = 8;
            int textSize = (int) (11 * density);
            // The badge centre is the chevron's upper end moved right by 4dp, and its radius is
            // 8dp.
            x += padding;
            circlePaint.setStyle(Paint.Style.FILL);
            circlePaint.setColor(0xFFE74C3C);
            canvas.drawCircle(x, y, (int) (pt * density), circlePaint);
            String text = Integer.toString(value);
            circlePaint.setColor(0xFFFFFFFF);

            circlePaint.setTextAlign(Paint.Align.CENTER);

            circlePaint.setTextSize(textSize);
            circlePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));

            // Counts above 99 show "99". Two-digit counts use a text size 1.2dp smaller, cut to
            // whole pixels, so at density 2 a size of 22 becomes 19.
            if (value > 99) {
                text = "99";
            } else if (value > 9) {
                textSize -= 1.2 * density;
                circlePaint.setTextSize(textSize);
            }
            // Adding half the text-bounds height to the centre y places the baseline so the digits
            // sit vertically centred in the circle.
            canvas.drawText(
                    text,
                    x,
                    y + getTextHeight(text, circlePaint) / 2,
                    circlePaint);
        }
    }

    private void drawGrid(Canvas canvas) {
        int height = canvas.getHeight();
        int width = canvas.getWidth();
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFFFFFF00);
        canvas.drawLine(0, 0, height, width, p);
        canvas.drawLine(0, 0, width, 0, p);
        canvas.drawLine(0, 0, 0, height, p);
        canvas.drawLine(width, 0, width, height, p);
        canvas.drawLine(0, height, width, height, p);
    }

    private float getTextHeight(String text, Paint paint) {
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        return rect.height();
    }

    private float getTextWidth(String text, Paint paint) {
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        return rect.width();
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    public void setCounter(int value) {
        this.value = value;
        invalidateSelf();
    }
}
