// Stand-in for daimajia AndroidSwipeLayout's SwipeLayout (com.daimajia.swipe): a FrameLayout whose
// surface (its last child) is dragged sideways from an edge that has a view added with addDrag and is
// enabled. Released past half that view's width it opens, else it closes; the listeners hear
// onStartOpen/onStartClose, onUpdate, onHandRelease, onOpen and onClose. Only the sideways edges the
// project adds (Left, Right) are dragged.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Feeds every touch event, whether intercepted or delivered, to track, which starts a drag once a
 * move passes the touch slop and is wider than it is tall. The surface then follows the finger,
 * clamped between zero and the drag view's width, and on release snaps fully open or shut. When
 * the layout is already open, the edge it opened from is kept, so the next drag closes it along
 * that edge.
 */
public class SwipeLayout extends FrameLayout {

    public enum DragEdge {Left, Top, Right, Bottom}

    public enum ShowMode {LayDown, PullOut}

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final Map<DragEdge, View> dragViews = new EnumMap<>(DragEdge.class);
    private final Map<DragEdge, Boolean> swipeEnabled = new EnumMap<>(DragEdge.class);
    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private ShowMode showMode = ShowMode.PullOut;
    private DragEdge edge;
    private boolean dragging;
    private boolean opened;
    private float downX;
    private float downY;
    private int startOffset;
    private int offset;
    private VelocityTracker velocityTracker;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
    }

    public void addDrag(DragEdge dragEdge, View child) {
        dragViews.put(dragEdge, child);
    }

    public void setLeftSwipeEnabled(boolean enabled) {
        swipeEnabled.put(DragEdge.Left, enabled);
    }

    public void setRightSwipeEnabled(boolean enabled) {
        swipeEnabled.put(DragEdge.Right, enabled);
    }

    /**
     * Top and bottom flags are stored, but the drag code only looks up Left and Right.
     */
    public void setTopSwipeEnabled(boolean enabled) {
        swipeEnabled.put(DragEdge.Top, enabled);
    }

    public void setBottomSwipeEnabled(boolean enabled) {
        swipeEnabled.put(DragEdge.Bottom, enabled);
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        track(ev);
        return true;
    }

    private boolean track(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        float dx = ev.getX() - downX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startOffset = offset;
                return dragging;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(ev.getY() - downY)) {
                        return false;
                    }
                    if (!opened) {
                        DragEdge candidate = dx > 0 ? DragEdge.Left : DragEdge.Right;
                        if (dragViews.get(candidate) == null || Boolean.FALSE.equals(swipeEnabled.get(candidate))) {
                            return false;
                        }
                        edge = candidate;
                    }
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    for (SwipeListener l : listeners) {
                        if (opened) l.onStartClose(this);
                        else l.onStartOpen(this);
                    }
                }
                int width = dragWidth();
                int x = (int) (startOffset + dx);
                setOffset(edge == DragEdge.Left ? Math.max(0, Math.min(width, x)) : Math.max(-width, Math.min(0, x)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    velocityTracker.computeCurrentVelocity(1000);
                    for (SwipeListener l : listeners) {
                        l.onHandRelease(this, velocityTracker.getXVelocity(), velocityTracker.getYVelocity());
                    }
                    // The stub decides on position alone: with a 200-pixel drag view, a release at
                    // offset 120 opens and snaps to 200 for Left or -200 for Right, while 90
                    // closes to 0.
                    opened = Math.abs(offset) > dragWidth() / 2;
                    setOffset(opened ? (edge == DragEdge.Left ? dragWidth() : -dragWidth()) : 0);
                    for (SwipeListener l : listeners) {
                        if (opened) l.onOpen(this);
                        else l.onClose(this);
                    }
                }
                velocityTracker.recycle();
                velocityTracker = null;
                return false;
            default:
                return dragging;
        }
    }

    private int dragWidth() {
        int width = dragViews.get(edge).getWidth();
        return width > 0 ? width : getWidth();
    }

    private void setOffset(int x) {
        offset = x;
        getChildAt(getChildCount() - 1).setTranslationX(x);
        View bottom = dragViews.get(edge);
        if (showMode == ShowMode.PullOut) {
            // The drag view comes in beside the surface, from outside the edge.
            bottom.setTranslationX(edge == DragEdge.Left ? x - bottom.getRight() : x + getWidth() - bottom.getLeft());
        }
        for (SwipeListener l : listeners) {
            l.onUpdate(this, x, 0);
        }
    }
}
