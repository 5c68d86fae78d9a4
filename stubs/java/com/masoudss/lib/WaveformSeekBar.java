package com.masoudss.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for com.masoudss.lib.WaveformSeekBar (WaveformSeekBar library, not served): a View
 * that draws one bar per amplitude it is given, scaled to the largest, with the bars left of
 * the progress (percent, 0..100) in the progress colour.
 */
public class WaveformSeekBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int waveColor = Color.LTGRAY;
    private final int progressColor = Color.rgb(0x21, 0x96, 0xF3);
    private int[] sample;
    private float progress;

    public WaveformSeekBar(Context context) {
        super(context);
    }

    /**
     * Wave attributes set in XML are not read and touching the bar does not seek, unlike
     * WaveformSeekBar.
     */
    public WaveformSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WaveformSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSample(int[] sample) {
        this.sample = sample;
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (sample == null || sample.length == 0) {
            return;
        }
        int max = 1;
        for (int s : sample) {
            max = Math.max(max, s);
        }
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - left - getPaddingRight();
        float height = getHeight() - top - getPaddingBottom();
        float step = width / sample.length;
        float barWidth = Math.max(1f, step * 0.6f);
        float progressX = left + width * progress / 100f;
        for (int i = 0; i < sample.length; i++) {
            float x = left + i * step;
            // silence still shows as a dot, so the whole length of the message is visible
            float h = Math.max(barWidth, height * sample[i] / max);
            float y = top + (height - h) / 2;
            paint.setColor(x < progressX ? progressColor : waveColor);
            canvas.drawRect(x, y, x + barWidth, y + h, paint);
        }
    }
}
