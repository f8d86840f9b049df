// Stand-in for ru.rambler.libs.swipe_layout.SwipeLayout (the swipe-layout library is not served).
// The first child is the row's surface, as wide as the layout; the other children sit side by side
// to its right, out of sight. Dragging the surface sideways moves it between closed and fully open
// (all right-hand children shown); on release it settles to the nearer end. Reaching the open end
// reports onSwipeClampReached, coming back to rest reports onRightStickyEdge. No XML attributes.
package ru.rambler.libs.swipe_layout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A drag turns into offset changes once it passes the touch slop and is more sideways than
 * vertical, and only while some right-hand child is visible. On release, an animator settles the
 * offset to 0 or to minus the actions' width, whichever is nearer. For example, with actions 300
 * px wide, −160 settles open and −140 settles closed. setOffset clamps the offset to that range
 * and lays the children out again. It reports an open or close only when the open flag flips, so
 * repeated moves at either end report once.
 */
public class SwipeLayout extends ViewGroup {

    public interface OnSwipeListener {
        /** A sideways drag starts; moveToRight tells its direction. */
        void onBeginSwipe(SwipeLayout swipeLayout, boolean moveToRight);

        /** The surface reached the open end: the right-hand children are all shown. */
        void onSwipeClampReached(SwipeLayout swipeLayout, boolean moveToRight);

        /** Never reported here: this layout has no left-hand children. */
        void onLeftStickyEdge(SwipeLayout swipeLayout, boolean moveToRight);

        /** The surface came back to rest, closing the right-hand children. */
        void onRightStickyEdge(SwipeLayout swipeLayout, boolean moveToRight);
    }

    private static final long SETTLE_DURATION_MS = 200;

    private final int touchSlop;
    private OnSwipeListener onSwipeListener;
    /** Left edge of the surface: 0 when closed, minus the width of the right-hand children when open. */
    private int offset;
    private boolean open;
    private boolean dragging;
    private float downX, downY;
    private int dragStartOffset;
    private ValueAnimator settleAnimator;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnSwipeListener(OnSwipeListener onSwipeListener) {
        this.onSwipeListener = onSwipeListener;
    }

    /** Slides the surface back to rest. */
    public void animateReset() {
        settleTo(0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        View surface = getChildAt(0);
        measureChild(surface, widthMeasureSpec, heightMeasureSpec);
        int width = resolveSize(surface.getMeasuredWidth(), widthMeasureSpec);
        int height = surface.getMeasuredHeight();
        int actionWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        int actionHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 1; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(getChildMeasureSpec(actionWidthSpec, 0, child.getLayoutParams().width), actionHeightSpec);
        }
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        offset = Math.max(-actionsWidth(), offset);
        layoutChildren();
    }

    private void layoutChildren() {
        int x = offset;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
                x += child.getMeasuredWidth();
            }
        }
    }

    private int actionsWidth() {
        int width = 0;
        for (int i = 1; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() != GONE) {
                width += getChildAt(i).getMeasuredWidth();
            }
        }
        return width;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                return dragging || startDragIfSideways(ev);
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging || startDragIfSideways(ev)) {
                    setOffset(dragStartOffset + Math.round(ev.getX() - downX));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    settleTo(offset < -actionsWidth() / 2 ? -actionsWidth() : 0);
                }
                return true;
            default:
                return true;
        }
    }

    private void onDown(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        dragging = false;
    }

    private boolean startDragIfSideways(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) && actionsWidth() > 0) {
            dragging = true;
            downX = ev.getX();
            if (settleAnimator != null) {
                settleAnimator.cancel();
            }
            dragStartOffset = offset;
            getParent().requestDisallowInterceptTouchEvent(true);
            if (onSwipeListener != null) {
                onSwipeListener.onBeginSwipe(this, dx > 0);
            }
        }
        return dragging;
    }

    private void settleTo(int target) {
        if (settleAnimator != null) {
            settleAnimator.cancel();
        }
        if (offset == target) {
            return;
        }
        settleAnimator = ValueAnimator.ofInt(offset, target);
        settleAnimator.setDuration(SETTLE_DURATION_MS);
        settleAnimator.addUpdateListener(animator -> setOffset((Integer) animator.getAnimatedValue()));
        settleAnimator.start();
    }

    private void setOffset(int value) {
        offset = Math.max(-actionsWidth(), Math.min(0, value));
        layoutChildren();
        if (offset == -actionsWidth() && offset < 0 && !open) {
            open = true;
            if (onSwipeListener != null) {
                onSwipeListener.onSwipeClampReached(this, false);
            }
        } else if (offset == 0 && open) {
            open = false;
            if (onSwipeListener != null) {
                onSwipeListener.onRightStickyEdge(this, true);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (settleAnimator != null) {
            settleAnimator.end();
        }
        super.onDetachedFromWindow();
    }
}
