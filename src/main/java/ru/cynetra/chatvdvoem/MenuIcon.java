/*
 * Draws a three-line menu glyph with a round counter badge at its top right, scaled by screen
 * density. The constructor fixes the density and, for screens below 240 dpi, a left shift. draw
 * recomputes every position from the canvas size on each call. setCounter changes the number and
 * asks for a redraw.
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
import android.util.DisplayMetrics;

public class MenuIcon extends Drawable{

	private static Logger log = Logger.getInstanse();
	
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Badge number; the badge is drawn only while it is above zero.
	 */
	private int value = 22;
	private int offset = 0;
	private float density;

	public MenuIcon(DisplayMetrics displayMetrics) {
		log.d("MenuIcon displayMetrics: %s", displayMetrics);
		
		paint.setColor(Color.WHITE);
		density = displayMetrics.density;
		paint.setStrokeWidth(2 * density);
		
		if (displayMetrics.densityDpi < 240) {
			offset = (int) (-10 * density);
		}
	}
	
	
	@Override
	public void draw(Canvas canvas) {
		int height = canvas.getHeight();
		int width = canvas.getWidth();
		
		int start = (int) (19 * density);
		
		int lineGap = (int) (5.5 * density);
		int centerY = height/2;
		canvas.drawLine(start + offset, centerY - lineGap, width-start+offset, centerY - lineGap, paint);
		canvas.drawLine(start + offset, centerY, width-start+offset, centerY, paint);
		canvas.drawLine(start + offset, centerY + lineGap, width-start+offset, centerY + lineGap, paint);
		
		if (value > 0) {
			// The badge's x matches the lines' right end, since width - start + offset equals
			// width - (start - offset). At density 1, below 240 dpi, start 19 and offset -10 put
			// both at width - 29.
			int rightInset = start - offset;
			int textSize = (int) (11 * density);
			
			circle.setColor(0xffad362b);
			// The wide ring is drawn first and then a fill of the same radius on top, so only the
			// outer half of the stroke stays visible as a border.
			circle.setStyle(Paint.Style.STROKE);
			circle.setStrokeWidth(5 * density);
			canvas.drawCircle(width-rightInset, centerY - lineGap, (int) (6 * density), circle);
			circle.setStyle(Paint.Style.FILL);
			circle.setColor(0xffe74c3c);
			canvas.drawCircle(width-rightInset, centerY - lineGap, (int) (6 * density), circle);
			
			circle.setColor(Color.WHITE);
			circle.setTextAlign(Paint.Align.CENTER);
			circle.setTextSize(textSize);
			circle.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
			String sz = Integer.toString(value);
			
			// Values above 99 show as 99. Two-digit values get smaller text: at density 2, 22
			// minus 2.4 leaves 19 after the int truncation.
			if (value > 99) {
				sz = "99";
			}
			else if (value > 9) {
				textSize -= 1.2 * density;
				circle.setTextSize(textSize);
			}
			
			
			// Adding half the height of the text bounds to the circle's y places the baseline so
			// the digits sit vertically centered in the badge.
			canvas.drawText(sz, width-rightInset, centerY - lineGap + getTextHeight(sz, textSize) / 2, circle);
		}
	}
	
	private void drawGrid(Canvas canvas) {
		int height = canvas.getHeight();
		int width = canvas.getWidth();
		
		Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
		grid.setColor(Color.YELLOW);
		canvas.drawLine(0, 0, height, width, grid);
		canvas.drawLine(0, 0, width, 0, grid);
		canvas.drawLine(0, 0, 0, height, grid);
		canvas.drawLine(width, 0, width, height, grid);
		canvas.drawLine(0, height, width, height, grid);
	}

	private float getTextHeight(String text, float textSize) {
		
		Paint paint = new Paint();
		Rect rect = new Rect();

		paint.setTextSize(textSize);
		paint.getTextBounds(text, 0, text.length(), rect);

		return rect.height();

	}

	public void setCounter(int value) {
		this.value = value;
		// Requests a redraw so the new number appears.
		invalidateSelf();
	}

	@Override
	public void setAlpha(int alpha) {
		
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

}
