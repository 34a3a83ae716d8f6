/*
 * Draws an animated wave across the view's width: a row of evenly spaced points whose heights move
 * from old random targets to new ones over a few frames, joined by cubic curves and either stroked
 * or filled down to the bottom edge. The constructor reads XML attributes and sizes the point
 * arrays through initialize(), and onSizeChanged clears barWidth so the next onDraw lays the
 * points out again. start() posts refreshTask, which reposts itself every 250 ms and invalidates,
 * so each tick runs one onDraw frame. stop() removes that loop, and so does the window going GONE.
 * The frame state lives in the arrays and frameIndex, and only onDraw advances it.
 */
package com.welvirel.tl.ss.music.edge.model.visuaeffect.wave;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.welvirel.tl.ss.music.AttributeIds;
import com.welvirel.tl.ss.music.support.screen.ScreenUtils;
import com.welvirel.tl.sspro.music.R;

import java.util.Random;

public class MusicVisualizerWave extends View {
    /**
     * Last width passed to onSizeChanged, truncated to int by toPx.
     */
    int pixelWidth;

    /**
     * Frames per leg of the animation, set in setAnimationSpeed as 4 minus the speed's ordinal.
     */
    private int stepCount;
    private Path path;
    /**
     * Starts at -1, so the random range in onDraw is maxAmplitude + 1, e.g. 40 - (-1) = 41.
     */
    private int minAmplitude;
    /**
     * Read from the attributes with default 40; it stays 0 when no attributes are present, which
     * gives a range of 1.
     */
    private int maxAmplitude;
    /**
     * One entry per bar edge, barCount + 1 in all; x is fixed at layout and y is rewritten every
     * frame.
     */
    private PointF[] points;
    /**
     * ctrlLeft[i] and ctrlRight[i] are the two Bézier control points of the curve from point i - 1
     * to point i, so index 0 is unused.
     */
    private PointF[] ctrlLeft;
    private PointF[] ctrlRight;
    /**
     * Heights each point moves from and to during the current leg; onDraw swaps in new targets
     * whenever frameIndex is 0.
     */
    private float[] previousHeights;
    private float[] targetHeights;
    /**
     * Clip bounds captured at layout and used as the wave's left, top, right and bottom edges.
     */
    private Rect bounds;
    private Random random;
    /**
     * Frame within the current leg, from 0 to stepCount - 1 between draws; 0 means new targets are
     * picked on the next draw.
     */
    private int frameIndex;
    private AnimationSpeed animationSpeed;
    protected BarStyle barStyle;
    private Anchor anchor;
    private int barCount;
    /**
     * Horizontal spacing of the points; -1 means the layout must be redone on the next draw.
     */
    private float barWidth;
    private float strokeWidth;
    Paint paint;
    /**
     * Scales the fixed 53 to get the bar count; the default 0.25 gives 13 bars.
     */
    private float density;
    /**
     * onDraw builds and draws the path only while this is true, and the constructor sets it true.
     */
    private boolean animating;
    /**
     * Self-rescheduling redraw loop: each run posts itself again 250 ms later before invalidating,
     * so it keeps running until removeCallbacks is called.
     */
    private Runnable refreshTask;

    public MusicVisualizerWave(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.strokeWidth = 6.0F;
        this.density = 0.25F;
        this.animationSpeed = AnimationSpeed.MEDIUM;
        this.anchor = Anchor.BOTTOM;
        this.barStyle = BarStyle.FILL;
        this.animating = true;
        this.minAmplitude = -1;

        this.refreshTask = new Runnable() {
            @Override
            public void run() {
                MusicVisualizerWave.this.postDelayed(this, 250L);
                MusicVisualizerWave.this.invalidate();
            }
        };

        // The numbers passed to the getters below are positions in AttributeIds.visualizerWave.
        TypedArray typedArray = this.getContext().getTheme().obtainStyledAttributes(attrs, AttributeIds.visualizerWave, 0, 0);

        // Without attributes the defaults set above stay, and maxAmplitude stays 0.
        if(typedArray != null && typedArray.length() > 0) {
            try {
                this.density = typedArray.getFloat(1, 0.25F);
                this.strokeWidth = typedArray.getDimension(6, 6.0F);
                this.maxAmplitude = typedArray.getInteger(3, 40);
                String barStyle = typedArray.getString(5);
                // Only the word outline, in any letter case, selects OUTLINE; any other nonempty
                // value gives FILL.
                if(barStyle != null && !barStyle.equals("")) {
                    this.barStyle = barStyle.toLowerCase().equals("outline") ? BarStyle.OUTLINE : BarStyle.FILL;
                }

                String anchor = typedArray.getString(2);
                if(anchor != null && !anchor.equals("")) {
                    // Likewise only top selects TOP, and anything else anchors to BOTTOM.
                    this.anchor = anchor.toLowerCase().equals("top") ? Anchor.TOP : Anchor.BOTTOM;
                }

                String animationSpeedStr = typedArray.getString(4);
                if(animationSpeedStr != null && !animationSpeedStr.equals("")) {
                    // Speed words other than slow and fast fall back to MEDIUM.
                    this.animationSpeed = AnimationSpeed.MEDIUM;
                    if(animationSpeedStr.toLowerCase().equals("slow")) {
                        this.animationSpeed = AnimationSpeed.SLOW;
                    } else if(animationSpeedStr.toLowerCase().equals("fast")) {
                        this.animationSpeed = AnimationSpeed.FAST;
                    }
                }
            } finally {
                // Recycled in finally so the TypedArray is released even if a read throws.
                typedArray.recycle();
            }
        }

        this.paint = new Paint();
        this.paint.setStrokeWidth(this.strokeWidth);
        // The paint style is fixed here from barStyle, while onDraw separately closes the path
        // only for FILL.
        this.paint.setStyle(this.barStyle == BarStyle.FILL ? Paint.Style.FILL : Paint.Style.STROKE);

        // Must run after density and animationSpeed are read, since it sizes the arrays from
        // density and derives stepCount from the speed.
        this.initialize();
        // Nothing is scheduled until start() posts refreshTask.
        this.removeCallbacks(this.refreshTask);
    }

    /**
     * With TypedValue.COMPLEX_UNIT_PX the value comes back unchanged, only truncated to
     * int.
     */
    private int toPx(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, value, this.getResources().getDisplayMetrics());
    }

    private void initialize() {
        // E.g. density 0.25 gives 53 * 0.25 = 13.25, truncated to 13 bars and 14 points; densities
        // below 3/53 are raised to 3 bars.
        this.barCount = (int) (53.0F * this.density);
        if(this.barCount < 3) {
            this.barCount = 3;
        }

        // Forces onDraw to lay out the points on its first call.
        this.barWidth = -1.0F;
        this.frameIndex = 0;
        this.setAnimationSpeed(this.animationSpeed);
        this.random = new Random();
        this.bounds = new Rect();
        this.path = new Path();
        // One entry more than the bar count because n bars have n + 1 edges.
        this.previousHeights = new float[this.barCount + 1];
        this.targetHeights = new float[this.barCount + 1];
        this.points = new PointF[this.barCount + 1];
        this.ctrlLeft = new PointF[this.barCount + 1];
        this.ctrlRight = new PointF[this.barCount + 1];

        // The PointF objects are created once and changed in place each frame, so onDraw allocates
        // none.
        for(int i = 0; i < this.points.length; ++i) {
            this.points[i] = new PointF();
            this.ctrlLeft[i] = new PointF();
            this.ctrlRight[i] = new PointF();
        }

    }

    public void start() {
        // Removing first keeps a repeated start() from running two refresh chains, which would
        // redraw twice as often.
        this.removeCallbacks(this.refreshTask);
        this.setVisibility(View.VISIBLE);
        Animation fadein = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
        startAnimation(fadein);
        this.post(this.refreshTask);
    }

    public void stop() {
        // Hiding alone does not end the loop; removing the callback does.
        this.setVisibility(View.GONE);
        this.removeCallbacks(this.refreshTask);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // This runs on the first draw after each size change. Integer division is used, e.g.
        // 1080 / 13 = 83, so the last point sits at left + 13 * 83 = left + 1079.
        if(this.barWidth == -1.0F) {
            // Takes the canvas clip rectangle as the drawing area; every point starts flat on the
            // top or bottom edge, depending on anchor.
            canvas.getClipBounds(this.bounds);
            this.barWidth = canvas.getWidth() / this.barCount;

            for(int index = 0; index < this.points.length; ++index) {
                float x = this.bounds.left + index * this.barWidth;
                float midY = this.anchor == Anchor.TOP ? this.bounds.top : this.bounds.bottom;
                this.previousHeights[index] = midY;
                this.targetHeights[index] = midY;
                this.points[index].set(x, midY);
            }
        }

        if(this.animating) {
            // rewind clears the path but keeps its storage for reuse in later frames.
            this.path.rewind();
            float coordinate;
            // At the start of each leg the old targets become the starting heights and new targets
            // are picked.
            if(this.frameIndex == 0) {
                // Read before the loop overwrites targetHeights, so this is an old target of a
                // random point among the first barCount.
                coordinate = this.targetHeights[this.random.nextInt(this.barCount)];

                for(int i = 0; i < this.points.length; ++i) {
                    int amplitudeRange = this.maxAmplitude - this.minAmplitude;
                    if(amplitudeRange <= 0) {
                        amplitudeRange = 1;
                    }

                    // Random height in [0, dpToPx(range)) above the bottom edge; targets are
                    // measured up from bounds.bottom whatever the anchor.
                    float h = this.random.nextInt(ScreenUtils.dpToPx(getContext(), amplitudeRange));
                    float targetHeight = this.bounds.bottom - h;
                    this.previousHeights[i] = this.targetHeights[i];
                    this.targetHeights[i] = targetHeight;
                }

                // The last point gets the saved old target instead of a fresh random one.
                this.targetHeights[this.points.length - 1] = coordinate;
            }

            ++this.frameIndex;

            int index;
            for(index = 0; index < this.points.length; ++index) {
                // Linear step toward the target, with the float cast avoiding integer division;
                // with stepCount 3, frames 1, 2 and 3 reach 1/3, 2/3 and all of the way.
                this.points[index].y = this.previousHeights[index] + (float) this.frameIndex / this.stepCount * (this.targetHeights[index] - this.previousHeights[index]);
            }

            // After the final frame each point rests on its target, and the next draw starts a new
            // leg.
            if(this.frameIndex == this.stepCount) {
                this.frameIndex = 0;
            }

            PointF currentPoint;
            int previous;
            // Both control points sit at the horizontal midpoint, one at each end's height, so
            // each segment leaves and enters its points level; e.g. (0,100) to (83,60) uses
            // controls (41.5,100) and (41.5,60).
            for(index = 1; index < this.points.length; ++index) {
                currentPoint = this.ctrlLeft[index];
                previous = index - 1;
                coordinate = (this.points[index].x + this.points[previous].x) / 2.0F;
                currentPoint.set(coordinate, this.points[previous].y);
                coordinate = (this.points[index].x + this.points[previous].x) / 2.0F;
                this.ctrlRight[index].set(coordinate, this.points[index].y);
            }

            this.path.moveTo(this.points[0].x, this.points[0].y);

            for(index = 1; index < this.points.length; ++index) {
                this.path.cubicTo(this.ctrlLeft[index].x, this.ctrlLeft[index].y, this.ctrlRight[index].x, this.ctrlRight[index].y, this.points[index].x, this.points[index].y);
            }

            // Closing down to the bottom corners turns the curve into a filled area under the
            // wave.
            if(this.barStyle == BarStyle.FILL) {
                this.path.lineTo(this.bounds.right, this.bounds.bottom);
                this.path.lineTo(this.bounds.left, this.bounds.bottom);
                this.path.close();
            }

            canvas.drawPath(this.path, this.paint);
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The next draw lays the wave out again for the new size.
        this.barWidth = -1.0F;
        toPx(h);
        pixelWidth = toPx(w);
        ScreenUtils.dpToPx(getContext(), 1.0F);
        int frameWidth = pixelWidth / ScreenUtils.dpToPx(getContext(), 5.0F);
        int frameTotal = pixelWidth / ScreenUtils.dpToPx(getContext(), 6.0F);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Only GONE cancels the loop; INVISIBLE leaves it running, and start() is needed to resume
        // it.
        if(visibility == View.GONE) {
            this.removeCallbacks(this.refreshTask);
        }

    }

    public void setAnimationSpeed(AnimationSpeed animationSpeed) {
        this.animationSpeed = animationSpeed;
        // E.g. an ordinal of 1 gives 3 frames per leg, about 750 ms when only refreshTask triggers
        // the draws.
        this.stepCount = 4 - animationSpeed.ordinal();
    }

    public void setColor(int color) {
        // Any redraw, including this one, also advances the animation by one frame.
        this.paint.setColor(color);
        this.invalidate();
    }

}
