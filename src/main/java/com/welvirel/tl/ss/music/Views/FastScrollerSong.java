/*
 * Shows a list-scrolling handle and draws a curved tab plus a circle at the right edge of the
 * view. How far they slide out is set by animatedFraction, which one shared ValueAnimator drives
 * between 0 and 1. After setRecyclerView, list scrolls move the handle and set its text from the
 * adapter's section titles, but only while the handle is not selected. A touch on the handle's
 * side selects it, animates the fraction toward 1, scrolls the list to the matching item and keeps
 * the circle under the finger. Lifting or cancelling animates it back toward 0. The adapter must
 * implement SectionTitleProvider, and height is only set once onSizeChanged has run.
 */
package com.welvirel.tl.ss.music.Views;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.welvirel.tl.ss.music.AttributeIds;
import com.welvirel.tl.ss.music.util.SectionTitleProvider;
import com.welvirel.tl.sspro.music.R;

/**
 * Children come from the inflated layout; everything else is painted in onDraw over this
 * RelativeLayout.
 */
public class FastScrollerSong extends RelativeLayout {

    private RecyclerView recyclerView;
    private final ScrollListener scrollListener = new ScrollListener();
    /**
     * Built in drawHandle and then cut out of the circle in drawBubble, so drawHandle must run
     * first in each frame; in right-to-left mode only drawBubble uses it, and it keeps whatever
     * shape it last had.
     */
    private Path bubblePath = new Path();
    private Path handlePath = new Path();

    private int height;
    private int width;
    private int previousSelectedY;
    /**
     * -1 means no drag is active; drawText shows the section only while this is not -1.
     */
    private int selectedY;
    private String currentSection;
    private Paint textPaint = new Paint();

    /**
     * radius sizes the tab and ballRadius the circle; both stay 0 when the view is built without
     * attributes.
     */
    private int radius, ballRadius;
    private int touchY;
    private int textColor;
    private float scale;
    private int bubbleColor;
    private TextView handle;
    private Paint bubblePaint = new Paint();
    /**
     * Vertical centre shared by the tab, the circle and the text; drawBubble pulls it back inside
     * the view.
     */
    private int bubblePosition;
    private ObjectAnimator hideAnimator = null;
    ValueAnimator animator;
    private float animatedFraction;
    /**
     * Set by drawBubble and then reused by drawText as the text's horizontal centre.
     */
    private float bubbleX;

    public FastScrollerSong(Context context, AttributeSet attrs) {
        super(context, attrs);
        selectedY = -1;
        // A ViewGroup skips onDraw by default, so without this no tab, circle or text would ever
        // appear.
        setWillNotDraw(false);
        init(context, attrs);
    }

    private class ScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // While a finger drags the handle, the touch path positions it, so scroll callbacks
            // must not move it as well.
            if (handle.isSelected()) return;
            View firstChild = FastScrollerSong.this.recyclerView.getChildAt(0);
            int firstVisiblePosition = FastScrollerSong.this.recyclerView.getChildAdapterPosition(firstChild);
            int visibleChildCount = FastScrollerSong.this.recyclerView.getChildCount();

            int itemCount = FastScrollerSong.this.recyclerView.getAdapter().getItemCount();

            // Maps the first visible position onto the whole item range
            int targetPos = 0;
            if (firstVisiblePosition != 0) {

                // When the last visible child is the adapter's last item, the handle goes to the
                // very bottom (proportion 1).
                if ((firstVisiblePosition + visibleChildCount) == itemCount) {
                    targetPos = itemCount;
                } else {
                    // For example, firstVisiblePosition 40 with 10 children and 100 items gives 40
                    // / 90 ≈ 0.444, so targetPos is 44.
                    float proportion = (float) firstVisiblePosition / ((float) itemCount - (float) visibleChildCount);
                    targetPos = (int) (proportion * (float) itemCount);
                }

            }
            // A fraction from 0 to 1 which, times the view height, gives the centre for the
            // handle.
            float proportion = (float) targetPos / itemCount;

            setBubbleAndHandlePosition(height * proportion);

            String currentSectionTitle = ((SectionTitleProvider) FastScrollerSong.this.recyclerView.getAdapter()).getSectionTitle(targetPos);


            // currentSection is what drawText paints, so it follows the title at the scrolled
            // position.
            if (currentSection == null || !currentSection.equalsIgnoreCase(currentSectionTitle)) {
                currentSection = currentSectionTitle;
            }
            FastScrollerSong.this.handle.setText(currentSectionTitle);
        }
    }

    /**
     * In left-to-right mode bubbleX runs from width + ballRadius (fully off the edge) at fraction
     * 0 to width + ballRadius - 2·radius - 2·ballRadius at fraction 1. For example, width 100,
     * radius 10 and ballRadius 20 slide it from 120 to 60.
     */
    private void drawBubble(Canvas canvas) {
        boolean rtl = getContext().getResources().getBoolean(R.bool.is_right_to_left);
        if (rtl) {
            bubbleX = -ballRadius + (radius * 2 + ballRadius * 2) * (animatedFraction);
        } else {
            bubbleX = (width + ballRadius) - (radius * 2 + ballRadius * 2) * (animatedFraction);
        }
        // Keeps the circle inside the view: with height 800 and ballRadius 20, a touch at y 5
        // becomes 20 and one at 790 becomes 780.
        if (bubblePosition < height / 2 && bubblePosition - ballRadius < 0) {
            bubblePosition = ballRadius;
        }
        if (bubblePosition > height / 2 && height - bubblePosition < ballRadius) {
            bubblePosition = height - ballRadius;
        }

        handlePath.reset();
        handlePath.addCircle(bubbleX, bubblePosition, ballRadius, Path.Direction.CW);
        // Removes the tab's area from the circle, so the same paint is not laid twice where the
        // two shapes overlap.
        handlePath.op(bubblePath, Path.Op.DIFFERENCE);
        handlePath.close();
        canvas.drawPath(handlePath, bubblePaint);
    }

    private void drawText(Canvas canvas) {
        // Text appears only during a drag, once the circle is at least 90% out.
        if (selectedY != -1 && animatedFraction >= 0.9f) {
            String selectedValue = currentSection;
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            // Half of this is added to the baseline so the glyphs are centred vertically on
            // bubblePosition.
            float textHeight = Math.abs(-fontMetrics.bottom - fontMetrics.top);
            canvas.drawText(selectedValue, bubbleX, bubblePosition + textHeight / 2, textPaint);

        }
    }

    /**
     * The tab spans bubblePosition ± 3·radius on the right edge. Its outward points move left by
     * animatedFraction, so at 0 it lies flat on the edge. With radius 10 at full fraction, the
     * middle control point sits 18 px in and the side points about 7 px in.
     */
    private void drawHandle(Canvas canvas) {
        //clears the bubblePath Object
        bubblePath.reset();
        bubblePath.moveTo(width, bubblePosition - radius * 3);
        int startHorizontalLineY = bubblePosition - radius * 2;

        //top quad
        bubblePath.quadTo(width, startHorizontalLineY,
                (int) (width - (radius * Math.cos(Math.PI / 4) * animatedFraction)),
                (int) (startHorizontalLineY + radius * Math.sin(Math.PI / 4)));
        //middleQuad
        bubblePath.quadTo((int) (width - (1.8f * radius * Math.sin(Math.PI / 2) * animatedFraction)),
                bubblePosition,
                (int) (width - (radius * Math.cos(Math.PI / 4) * animatedFraction)),
                (int) (bubblePosition + radius * 2 - radius * Math.cos(Math.PI / 4)));
        //bottom quad
        bubblePath.quadTo(width, bubblePosition + radius * 2,
                width, bubblePosition + radius * 3);
        bubblePath.close();
        canvas.drawPath(bubblePath, bubblePaint);

    }

    /**
     * Returns n bounded to [min, max]; if max is below min, the result is max.
     */
    private int clamp(int min, int max, int n) {
        return Math.min(Math.max(min, n), max);
    }

    private void init(Context context, AttributeSet attrs) {
        // Adds the handle TextView from the layout as a child of this view.
        inflate(context, R.layout.recyclerview_fastscroller_song, this);
        handle = findViewById(R.id.fastscroller_handle);

        bubbleColor = Color.parseColor("#be69be91");
        textColor = context.getResources().getColor(android.R.color.white);
        if (attrs != null) {

            // Obtain style attributes and set values.
            TypedArray a = getContext().obtainStyledAttributes(attrs, AttributeIds.fastScrollerSong);
            // Indexes of AttributeIds.fastScrollerSong: 0 bubble colour, 1 ball radius, 2 text
            // colour, 3 scale, 4 radius; any attribute that is not set keeps the default passed
            // in.
            bubbleColor = a.getColor(0, bubbleColor);
            textColor = a.getColor(2, textColor);
            scale = a.getFloat(3, scale);
            radius = a.getInt(4, context.getResources().getDimensionPixelSize(R.dimen.radius_sidebar));
            ballRadius = a.getInt(1, context.getResources().getDimensionPixelSize(R.dimen.ball_radius_sidebar));
            a.recycle();
        }

        //region init objects
        bubblePaint = new Paint();
        bubblePaint.setAntiAlias(true);
        bubblePaint.setStyle(Paint.Style.FILL);
        bubblePaint.setColor(bubbleColor);

        textPaint.setAntiAlias(true);
        textPaint.setColor(textColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(getContext().getResources().getDimension(R.dimen.large_textSize_sidebar));
        textPaint.setTextAlign(Paint.Align.CENTER);
        //endregion
    }

    /**
     * Animates from the current fraction, so reversing mid-way does not jump. The shared animator
     * is cancelled, and its listener of the last call removed, before its values change.
     */
    private void animateTo(float... values) {
        if (animator == null) {
            animator = new ValueAnimator();
        }
        animator.cancel();
        animator.removeAllUpdateListeners();
        animator.setFloatValues(values);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animatedFraction = (float) animation.getAnimatedValue();
                if (animatedFraction == 1f && previousSelectedY != touchY && (touchY >= 0)) {
                    selectedY = touchY;
                }
                invalidate();
            }
        });
        animator.start();
    }

    /**
     * The parameter shadows the field, so the view height is read as FastScrollerSong.this.height.
     * The handle is centred on y and clamped to [0, height - handleHeight]. With height 800 and a
     * 60 px handle, y 10 gives 0 and y 790 gives 740.
     */
    private void setBubbleAndHandlePosition(float height) {
        final int bubbleHeight = handle.getHeight();
        handle.setY(clamp(0, FastScrollerSong.this.height - bubbleHeight,
                (int) (height - bubbleHeight / 2)));
    }

    private void setRecyclerViewPosition(float y) {
        if (recyclerView != null) {
            int itemCount = recyclerView.getAdapter().getItemCount();
            float proportion;
            // Reads the handle position before the move path repositions it, so these edge checks
            // use where the handle was last placed. The bottom check has a 5 px tolerance.
            if (handle.getY() == 0) {
                proportion = 0f;
            } else if (handle.getY() + handle.getHeight() >= height - 5) {
                proportion = 1f;
            } else {
                proportion = y / (float) height;
            }
            // With 100 items and y 400 in an 800 px view, proportion 0.5 gives position 50; the
            // clamp keeps it a valid index.
            int targetPos = clamp(0, itemCount - 1, (int) (proportion * (float) itemCount));
            // Other layout managers are not scrolled, but the section title below is still
            // updated.
            if (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
                ((StaggeredGridLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(targetPos, 1);
            } else if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(targetPos, 1);
            }

            currentSection = ((SectionTitleProvider) recyclerView.getAdapter()).getSectionTitle(targetPos);
            handle.setText(currentSection);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean rtl = getContext().getResources().getBoolean(R.bool.is_right_to_left);
        // In right-to-left mode no tab is drawn, only the circle and the text.
        if (!rtl) {
            drawHandle(canvas);
        }
        drawBubble(canvas);
        drawText(canvas);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        width = getMeasuredWidth();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        height = h;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float y = event.getY();
        float x=event.getX();
        // The old value is kept so the move path and the animator can tell whether the finger has
        // moved.
        previousSelectedY = selectedY;
        touchY = (int) y;

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // Starts from the current fraction so the circle slides back out smoothly, even
                // mid-animation.
                animateTo(animatedFraction, 0f);
                selectedY = -1;

                // Clears the handle's selected state, which lets ScrollListener move the handle
                // again.
                post(hideRunnable);
                return true;
            case MotionEvent.ACTION_CANCEL:
                animateTo(animatedFraction, 0f);
                selectedY = -1;
                post(hideRunnable);
                return true;
            case MotionEvent.ACTION_DOWN:
                // Touches beside the handle are ignored so the recyclerView can still be scrolled
                boolean rtl = getContext().getResources().getBoolean(R.bool.is_right_to_left);
                // Returning false for ACTION_DOWN means the rest of this gesture is not delivered
                // here.
                if(rtl){
                    if(x > handle.getX()+handle.getWidth()) return false;
                }else{
                    if(x < handle.getX()) return false;
                }

                if (hideAnimator != null) {
                    hideAnimator.cancel();
                }
                handle.removeCallbacks(hideRunnable);
                // A selected handle makes ScrollListener ignore scroll events for the length of
                // the drag.
                handle.setSelected(true);
                bubblePosition = touchY;
                animateTo(animatedFraction, 1f);
                // fall through
            case MotionEvent.ACTION_MOVE:
                setRecyclerViewPosition(y);
                setBubbleAndHandlePosition(y);
                bubblePosition = touchY;
                // A new selection is recorded only for a changed, non-negative finger position.
                if (previousSelectedY != touchY && touchY >= 0) {
                    selectedY = touchY;
                }
                invalidate();
                return true;
        }

        return super.onTouchEvent(event);
    }

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every 500 ms and clears the handle's selection each time it runs.
            postDelayed(this, 500);
            handle.setSelected(false);
        }
    };

    /**
     * Registering the listener is what makes list scrolls move the handle; the adapter is read
     * from this list on every scroll and drag.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollListener);
    }
}
