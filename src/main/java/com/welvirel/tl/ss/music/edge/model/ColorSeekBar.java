/*
 * A two-track colour picker view: the upper track chooses a hue and the lower track an opacity,
 * each held as a position from 0 to 100. Touch, drawing and getColor all read these two positions.
 * A touch turns the finger's x into a position on the track its y falls in. onDraw places both
 * thumbs with the same mapping that the touch code inverts. getColor blends neighbouring HUES
 * entries and scales the alpha.
 */
package com.welvirel.tl.ss.music.edge.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Two sliders in one view: the upper bar picks a hue, the lower one the opacity. Both positions
 * run from 0 to 100. Only a drag reports the change; the position setters stay silent.
 */
public class ColorSeekBar extends View {

    public interface OnColorChangeListener {
        void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color);
    }

    /**
     * Seven stops from red back to red, so the six segments go round the hue circle. The same
     * array feeds the drawn gradient and getColor, which keeps the reported colour matching the
     * spot under the thumb.
     */
    private static final int[] HUES = {0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF,
            0xFFFF00FF, 0xFFFF0000};
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The defaults give the middle of the hue track and full opacity.
     */
    private int colorBarPosition = 50;
    private int alphaBarPosition = 100;
    private OnColorChangeListener listener;

    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbPaint.setStyle(Paint.Style.STROKE);
        thumbPaint.setStrokeWidth(4f);
        thumbPaint.setColor(Color.DKGRAY);
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    public void setColorBarPosition(int position) {
        // Clamping keeps drags past either end of the track at 0 or 100.
        colorBarPosition = Math.max(0, Math.min(100, position));
        invalidate();
    }

    public void setAlphaBarPosition(int position) {
        alphaBarPosition = Math.max(0, Math.min(100, position));
        invalidate();
    }

    public int getColor() {
        // Worked example at position 10: scaled = 0.6, index 0, fraction 0.6, giving red 255,
        // green 153, blue 0. At position 100, scaled = 6 and index is clamped to 5, so fraction 1
        // lands on HUES[6] without reading past the array.
        float scaled = colorBarPosition / 100f * (HUES.length - 1);
        int index = Math.min((int) scaled, HUES.length - 2);
        float fraction = scaled - index;
        int from = HUES[index];
        int to = HUES[index + 1];
        int red = (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * fraction);
        int green = (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * fraction);
        int blue = (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * fraction);
        // Integer alpha: a position of 50 gives 12750 / 100 = 127, and 100 gives 255.
        return Color.argb(alphaBarPosition * 255 / 100, red, green, blue);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view asks for a fixed 56 dp height, scaled by screen density, and takes whatever
        // width the parent offers.
        int height = (int) (56 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = getHeight() / 2f;
        // The inset is a quarter of the height. That is wider than the thumb radius (0.175 of the
        // height), so the thumbs stay inside the view at positions 0 and 100.
        float inset = half / 2f;
        // Forcing full alpha makes the lower track show the chosen hue at every opacity setting.
        int opaque = getColor() | 0xFF000000;
        barPaint.setShader(new LinearGradient(inset, 0, getWidth() - inset, 0, HUES, null, Shader.TileMode.CLAMP));
        canvas.drawRect(inset, half * 0.3f, getWidth() - inset, half * 0.7f, barPaint);
        // The gradient runs from the same RGB at alpha 0 up to full alpha, matching what the alpha
        // position means.
        barPaint.setShader(new LinearGradient(inset, 0, getWidth() - inset, 0, opaque & 0x00FFFFFF, opaque, Shader.TileMode.CLAMP));
        canvas.drawRect(inset, half * 1.3f, getWidth() - inset, half * 1.7f, barPaint);
        float width = getWidth() - 2 * inset;
        // Thumb x maps 0..100 onto inset..width-inset.
        canvas.drawCircle(inset + width * colorBarPosition / 100f, half * 0.5f, half * 0.35f, thumbPaint);
        canvas.drawCircle(inset + width * alphaBarPosition / 100f, half * 1.5f, half * 0.35f, thumbPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // This must equal the onDraw inset (height / 2 / 2) so touches line up with the drawn
        // thumbs.
        float inset = getHeight() / 4f;
        // Example: width 600, height 200 gives inset 50 and a track of 500, so x = 300 maps to 50.
        // Math.max guards against dividing by zero or a negative width on a very narrow view.
        int position = (int) ((event.getX() - inset) / Math.max(1f, getWidth() - 2 * inset) * 100);
        // Touches in the upper half of the view move the hue track.
        if (event.getY() < getHeight() / 2f) {
            setColorBarPosition(position);
        } else {
            setAlphaBarPosition(position);
        }
        // The listener fires on every touch event, including down, each move and up.
        if (listener != null) {
            listener.onColorChangeListener(colorBarPosition, alphaBarPosition, getColor());
        }
        // This keeps a scrolling parent from taking over the drag.
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }
}
