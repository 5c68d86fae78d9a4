package ru.cynetra.chatvdvoem;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

public class MenuIcon extends Drawable{

	private static Logger log = Logger.getInstanse();
	
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int value = 22;
	private int offset = 0;
	private float density;

	public MenuIcon(DisplayMetrics displayMetrics) {
		log.d("MenuIcon displayMetrics: %s", displayMetrics);
		
		paint.setColor(Color.WHITE);
		density = displayMetrics.density;
		paint.setStrokeWidth(2 * density);
		
		// Below 240 dpi the lines and badge are shifted 10dp to the left.
		if (displayMetrics.densityDpi < 240) {
			offset = (int) (-10 * density);
		}
	}
	
	
	@Override
	public void draw(Canvas canvas) {
		int s = canvas.getHeight();
		int h = canvas.getWidth();
		
		// A 19dp inset from both sides leaves line length = width - 38dp.
		int start = (int) (19 * density);
		
		int d2 = (int) (5.5 * density);
		int x3 = s/2;
		canvas.drawLine(start + offset, x3 - d2, h-start+offset, x3 - d2, paint);
		canvas.drawLine(start + offset, x3, h-start+offset, x3, paint);
		canvas.drawLine(start + offset, x3 + d2, h-start+offset, x3 + d2, paint);
		
		// The badge is drawn only for positive counts and centred on the top line's right end.
		if (value > 0) {
			int x2 = (int) ((start - offset));
			int r = (int) (11 * density);
			
			circle.setColor(0xffad362b);
			circle.setStyle(Paint.Style.STROKE);
			circle.setStrokeWidth(5 * density);
			// A thick dark ring is drawn first, then a fill of the same radius over it, so only
			// the outer half of the stroke shows as a border.
			canvas.drawCircle(h-x2, x3 - d2, (int) (6 * density), circle);
			circle.setStyle(Paint.Style.FILL);
			circle.setColor(0xffe74c3c);
			canvas.drawCircle(h-x2, x3 - d2, (int) (6 * density), circle);
			
			circle.setColor(Color.WHITE);
			circle.setTextAlign(Paint.Align.CENTER);
			circle.setTextSize(r);
			circle.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
			String sz = Integer.toString(value);
			
			// Counts over 99 are shown as "99". Two-digit values shrink the text by 1.2dp to fit.
			if (value > 99) {
				sz = "99";
			}
			else if (value > 9) {
				r -= 1.2 * density;
				circle.setTextSize(r);
			}
			
			
			// Adding half the text height moves the baseline down so the digits sit vertically
			// centred on the circle.
			canvas.drawText(sz, h-x2, x3 - d2 + getTextHeight(sz, r) / 2, circle);
		}
	}
	
	private void drawGrid(Canvas canvas) {
		int s = canvas.getHeight();
		int h = canvas.getWidth();
		
		Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
		grid.setColor(Color.YELLOW);
		canvas.drawLine(0, 0, s, h, grid);
		canvas.drawLine(0, 0, h, 0, grid);
		canvas.drawLine(0, 0, 0, s, grid);
		canvas.drawLine(h, 0, h, s, grid);
		canvas.drawLine(0, s, h, s, grid);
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
		// 0 is PixelFormat.UNKNOWN.
		return 0;
	}

}
