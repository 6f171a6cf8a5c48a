// Stand-in for the Android support library's DrawerLayout (android.support.v4.widget): a FrameLayout
// whose drawer child (layout_gravity start/left or end/right) is hidden until opened, by call or by a
// swipe from its edge; a tap beside the open drawer closes it. Listeners hear each open and close.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's DrawerLayout, the drawer does not slide: it switches between GONE and
 * VISIBLE at once, and onDrawerSlide gets only 0 or 1.
 */
public class DrawerLayout extends FrameLayout {
    /**
     * Only two of the library's lock modes exist here. Any other value blocks the edge swipe but
     * neither opens nor closes the drawer.
     */
    public static final int LOCK_MODE_UNLOCKED = 0;
    public static final int LOCK_MODE_LOCKED_CLOSED = 1;

    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        void onDrawerStateChanged(int newState);
    }

    private final List<DrawerListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private int lockMode = LOCK_MODE_UNLOCKED;
    private float downX;
    private boolean closeOnUp;

    public DrawerLayout(Context context) {
        this(context, null);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addDrawerListener(DrawerListener listener) {
        listeners.add(listener);
    }

    public void setDrawerLockMode(int lockMode) {
        this.lockMode = lockMode;
        View drawer = drawer();
        if (lockMode == LOCK_MODE_LOCKED_CLOSED && drawer != null) closeDrawer(drawer);
    }

    public boolean isDrawerOpen(int gravity) {
        View drawer = findDrawer(gravity);
        return drawer != null && drawer.getVisibility() == VISIBLE;
    }

    public void openDrawer(View drawer) {
        setOpen(drawer, true);
    }

    public void closeDrawer(View drawer) {
        setOpen(drawer, false);
    }

    public void openDrawer(int gravity) {
        openDrawer(findDrawer(gravity));
    }

    public void closeDrawer(int gravity) {
        closeDrawer(findDrawer(gravity));
    }

    private void setOpen(View drawer, boolean open) {
        if ((drawer.getVisibility() == VISIBLE) == open) return;
        drawer.setVisibility(open ? VISIBLE : GONE);
        // onDrawerStateChanged is never called here, while the library reports the dragging,
        // settling and idle states.
        for (DrawerListener listener : new ArrayList<>(listeners)) {
            listener.onDrawerSlide(drawer, open ? 1f : 0f);
            if (open) listener.onDrawerOpened(drawer);
            else listener.onDrawerClosed(drawer);
        }
    }

    // The child's absolute horizontal layout_gravity, LEFT or RIGHT for a drawer, else 0.
    private int edgeOf(View child) {
        int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        if (gravity == LayoutParams.UNSPECIFIED_GRAVITY) return 0;
        int edge = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        return edge == Gravity.LEFT || edge == Gravity.RIGHT ? edge : 0;
    }

    private View findDrawer(int gravity) {
        int edge = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < getChildCount(); i++) {
            if (edgeOf(getChildAt(i)) == edge) return getChildAt(i);
        }
        return null;
    }

    /**
     * Lock mode and touch act only on the first edge child, where the library handles each edge's
     * drawer on its own.
     */
    private View drawer() {
        for (int i = 0; i < getChildCount(); i++) {
            if (edgeOf(getChildAt(i)) != 0) return getChildAt(i);
        }
        return null;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (edgeOf(child) != 0) child.setVisibility(GONE);
    }

    // Dims the content under an open drawer.
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (edgeOf(child) != 0 && child.getVisibility() == VISIBLE) canvas.drawColor(0x99000000);
        return super.drawChild(canvas, child, drawingTime);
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
        View drawer = drawer();
        if (drawer == null) return false;
        boolean open = drawer.getVisibility() == VISIBLE;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                closeOnUp = open && (downX < drawer.getLeft() || downX >= drawer.getRight());
                return closeOnUp;
            case MotionEvent.ACTION_MOVE:
                float edge = 20 * getResources().getDisplayMetrics().density, dx = ev.getX() - downX;
                boolean fromEdge = edgeOf(drawer) == Gravity.LEFT ? downX < edge && dx > touchSlop
                        : downX > getWidth() - edge && -dx > touchSlop;
                if (!open && lockMode == LOCK_MODE_UNLOCKED && fromEdge) {
                    openDrawer(drawer);
                    return true;
                }
                return closeOnUp;
            case MotionEvent.ACTION_UP:
                if (closeOnUp) closeDrawer(drawer);
                closeOnUp = false;
                break;
        }
        return false;
    }
}
