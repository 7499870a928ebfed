/*
 * LinearLayout that paints a circular ripple over the child view that a touch-down lands on.
 * onInterceptTouchEvent sees each touch before the children, finds the first non-group descendant
 * whose screen rectangle holds the raw point, shifts that rectangle into layout coordinates for
 * the center, and sizes the steps. Every dispatchDraw draws the children, then one ripple frame
 * clipped to that rectangle, growing the radius and lowering the alpha. It then resets once the
 * radius reaches maxRadius or posts another invalidate after delayMs. highlightRect, center,
 * touchedView, radius and alpha are shared between the touch path and the draw path.
 */
package com.minotia.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.minotia.R;

public class MaterialLayout extends LinearLayout {

    /**
     * Holds the rectangle of the most recent view tested in isPointInView, in screen coordinates
     * until computeCenter shifts it into layout coordinates.
     */
    private RectF highlightRect;

    private Paint paint;
    private Point center;
    private int radius, maxRadius;
    private int color, delayMs, animDuration, step;

    private int alpha;
    private int originalAlpha;
    private int alphaStep;

    private View touchedView;
    private float scale;

    public MaterialLayout(Context context) {
        this(context, null);
    }

    public MaterialLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MaterialLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);

    }

    private void init(Context context, AttributeSet attrs) {
        // With these defaults an animation spans 80 / 10 = 8 frame intervals.
        delayMs = 10;
        animDuration = 80;
        paint = new Paint();
        center = null;
        radius = maxRadius = 10;

        color = 0xffcccccc;
        step = 1;
        scale = 0.8f;
        alpha = 255;
        alphaStep = 5;

        // In the layout editor, attributes and paint setup are skipped, so the paint keeps its
        // defaults.
        if (!isInEditMode()) {
            if (attrs != null) {
                readAttributes(context, attrs);
            }

            initPaint();

            setWillNotDraw(false);
            setDrawingCacheEnabled(true);
        }
    }

    private void initPaint() {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setAlpha(alpha);
        // Saved so reset can restore the starting alpha after each ripple fades.
        originalAlpha = alpha;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        drawRipple(canvas);
    }

    private void drawRipple(Canvas canvas) {
        if (isRippling()) {
            // The radius and alpha change before drawing, so the first visible frame is already
            // one step in.
            radius += step;
            alpha -= alphaStep;
            // Clipping to the touched child's rectangle keeps the circle from spilling onto
            // neighbours.
            canvas.clipRect(highlightRect);
            paint.setAlpha(alpha);
            canvas.drawCircle(center.x, center.y, radius, paint);
        }

        // Reaching maxRadius clears the ripple; otherwise another frame is requested after
        // delayMs.
        if (isExpanded()) {
            reset();
        } else {
            scheduleRedraw();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        handleTouch(event);
        return super.onInterceptTouchEvent(event);
    }

    private void handleTouch(MotionEvent event) {
        // Only touch-down starts a ripple; a new down while one is running recomputes the center
        // and steps but keeps the current radius and alpha.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Raw coordinates are screen-based, which matches the getLocationOnScreen rectangles
            // they are compared with.
            touchedView = findTouchedView(this, event.getRawX(), event.getRawY());
            if (touchedView != null) {
                // computeCenter must follow findTouchedView, because it shifts the highlightRect
                // left there by the found view's test.
                computeCenter();
                computeRadius(touchedView);
                invalidate();
            }
        }
    }

    /**
     * Depth-first search in child order, so the first matching leaf wins even where views overlap.
     */
    private View findTouchedView(ViewGroup parent, float x, float y) {
        final int count = parent.getChildCount();

        for (int idx = 0; idx < count; idx++) {
            View view = parent.getChildAt(idx);

            if (view instanceof ViewGroup) {
                // A ViewGroup child ends the search only if a view was found inside it;
                // otherwise the siblings after it are checked.
                View found = findTouchedView((ViewGroup) view, x, y);
                if (found != null) {
                    return found;
                }
            } else if (isPointInView(view, x, y)) {
                return view;
            }
        }
        return null;
    }

    private boolean isPointInView(View v, float x, float y) {
        computeHighlightRect(v);
        return highlightRect.contains(x, y);
    }

    private void computeHighlightRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        highlightRect = new RectF(location[0], location[1],
                location[0] + view.getWidth(),
                location[1] + view.getHeight());

    }

    private void computeCenter() {
        int[] location = new int[2];
        getLocationOnScreen(location);

        // All edges are shifted by this layout's on-screen offset.
        highlightRect.left -= location[0];
        highlightRect.right -= location[0];
        highlightRect.top -= location[1];
        highlightRect.bottom -= location[1];
        // A child at screen (100,300)-(300,400) in a layout at (0,250) becomes (100,50)-(300,150),
        // giving a center of (200,100).
        int x = (int) (highlightRect.left + highlightRect.right) / 2;
        int y = (int) ((highlightRect.top + highlightRect.bottom) / 2.f);
        center = new Point(x, y);
    }

    private void scheduleRedraw() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        }, delayMs);
    }

    private void computeRadius(View touchView) {
        // For a 200 by 100 child at scale 0.8, the integer half 100 gives maxRadius 80; count is
        // 8, step (80-10)/8 = 8, alphaStep (255-100)/8 = 19, so the radius reaches 82 after 9
        // frames.
        maxRadius = (int) (Math.max(touchView.getWidth(), touchView.getHeight()) / 2 * scale);
        // delayMs must be positive and no larger than animDuration, because a count of 0 makes the
        // divisions below throw ArithmeticException.
        int count = animDuration / delayMs;
        step = Math.max(1, (maxRadius - 10) / count);
        alphaStep = (alpha - 100) / count;
    }

    private boolean isExpanded() {
        return radius >= maxRadius;
    }

    private boolean isRippling() {
        return center != null && touchedView != null;
    }

    /**
     * The invalidate draws one more frame without the circle, removing the last ripple image.
     */
    private void reset() {
        center = null;
        highlightRect = null;
        radius = 10;
        alpha = originalAlpha;
        touchedView = null;
        invalidate();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Attributes are read by index into R.styleable.MaterialLayout, so these indexes depend on
        // the attribute order there; index 1 is not read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaterialLayout);
        color = a.getColor(2, 0xffcccccc);
        animDuration = a.getInteger(3, 80);
        delayMs = a.getInteger(4, 10);
        alpha = a.getInteger(0, 255);
        scale = a.getFloat(5, 0.8f);
        a.recycle();
    }
}
