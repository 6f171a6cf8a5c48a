// Stand-in for the Android support library's ViewPager (android.support.v4.view): a FrameLayout that
// shows its adapter's current page (one page either side is kept instantiated), moves on
// setCurrentItem and on a horizontal swipe, and tells its OnPageChangeListeners.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's ViewPager, which lays pages side by side and scrolls between them, this one
 * stacks the pages in a FrameLayout and shows only the current page, hiding the rest with GONE.
 */
public class ViewPager extends FrameLayout {
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;
    /**
     * Fixed at one, the library's default, which the library lets setOffscreenPageLimit change.
     */
    private static final int OFFSCREEN_PAGES = 1;

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private PagerAdapter adapter;
    private SparseArray<Object> items = new SparseArray<>();
    private int current;
    private int scrollState = SCROLL_STATE_IDLE;
    private final List<OnPageChangeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private float downX, downY;
    private boolean dragging, childScrolls;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(PagerAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.pager = null;
            this.adapter.startUpdate(this);
            for (int i = 0; i < items.size(); i++) this.adapter.destroyItem(this, items.keyAt(i), items.valueAt(i));
            this.adapter.finishUpdate(this);
            items.clear();
            removeAllViews();
        }
        this.adapter = adapter;
        current = 0;
        if (adapter != null) {
            adapter.pager = this;
            populate();
        }
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return current;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, isLaidOut());
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        if (adapter == null || adapter.getCount() <= 0) return;
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        if (item == current) {
            setScrollState(SCROLL_STATE_IDLE);
            return;
        }
        current = item;
        // smoothScroll only passes through SCROLL_STATE_SETTLING. The page changes at once with no
        // animation, and onPageScrolled fires just once with offset 0, where the library reports
        // each step of the scroll.
        if (smoothScroll) setScrollState(SCROLL_STATE_SETTLING);
        populate();
        for (OnPageChangeListener l : allListeners()) l.onPageSelected(item);
        for (OnPageChangeListener l : allListeners()) l.onPageScrolled(item, 0f, 0);
        setScrollState(SCROLL_STATE_IDLE);
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    private List<OnPageChangeListener> allListeners() {
        return new ArrayList<>(listeners);
    }

    private void setScrollState(int state) {
        if (scrollState == state) return;
        scrollState = state;
        for (OnPageChangeListener l : allListeners()) l.onPageScrollStateChanged(state);
    }

    // Keeps the pages within OFFSCREEN_PAGES of the current one instantiated and shows the current one.
    private void populate() {
        int count = adapter.getCount();
        adapter.startUpdate(this);
        for (int i = items.size() - 1; i >= 0; i--) {
            int position = items.keyAt(i);
            if (Math.abs(position - current) > OFFSCREEN_PAGES || position >= count) {
                adapter.destroyItem(this, position, items.valueAt(i));
                items.removeAt(i);
            }
        }
        for (int position = Math.max(0, current - OFFSCREEN_PAGES); position <= Math.min(count - 1, current + OFFSCREEN_PAGES); position++) {
            if (items.indexOfKey(position) < 0) items.put(position, adapter.instantiateItem(this, position));
        }
        if (items.get(current) != null) adapter.setPrimaryItem(this, current, items.get(current));
        adapter.finishUpdate(this);
        for (int i = 0; i < getChildCount(); i++) showIfCurrent(getChildAt(i));
    }

    void dataSetChanged() {
        SparseArray<Object> kept = new SparseArray<>();
        adapter.startUpdate(this);
        for (int i = 0; i < items.size(); i++) {
            Object object = items.valueAt(i);
            int position = adapter.getItemPosition(object);
            if (position == PagerAdapter.POSITION_NONE) adapter.destroyItem(this, items.keyAt(i), object);
            else kept.put(position == PagerAdapter.POSITION_UNCHANGED ? items.keyAt(i) : position, object);
        }
        adapter.finishUpdate(this);
        items = kept;
        int item = Math.max(0, Math.min(current, adapter.getCount() - 1));
        if (item != current) {
            current = item;
            populate();
            for (OnPageChangeListener l : allListeners()) l.onPageSelected(item);
        } else {
            populate();
        }
    }

    // Page views may arrive later (a fragment's view is added when its transaction runs).
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        showIfCurrent(child);
    }

    private void showIfCurrent(View child) {
        Object object = items.get(current);
        child.setVisibility(adapter != null && object != null && adapter.isViewFromObject(child, object) ? VISIBLE : GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            dragging = childScrolls = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging && !childScrolls) {
            int dx = (int) (ev.getX() - downX);
            if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                childScrolls = canScroll(this, dx, (int) ev.getX(), (int) ev.getY());
                if (!childScrolls) startDrag();
            }
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (adapter == null || adapter.getCount() == 0) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop && Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) startDrag();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) break;
                dragging = false;
                float dx = ev.getX() - downX;
                // A swipe counts on distance alone, more than 25 dp, where the library also weighs
                // fling velocity. During the drag no page moves and no onPageScrolled is sent.
                boolean swiped = ev.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(dx) > 25 * getResources().getDisplayMetrics().density;
                setCurrentItem(swiped ? current + (dx < 0 ? 1 : -1) : current, true);
                break;
        }
        return true;
    }

    private void startDrag() {
        dragging = true;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        setScrollState(SCROLL_STATE_DRAGGING);
    }

    // Whether a view under (x, y) inside v can itself scroll horizontally against a finger moving by dx.
    private boolean canScroll(View v, int dx, int x, int y) {
        if (v != this && v.canScrollHorizontally(-dx)) return true;
        if (!(v instanceof ViewGroup)) return false;
        ViewGroup group = (ViewGroup) v;
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            int cx = x + v.getScrollX() - child.getLeft(), cy = y + v.getScrollY() - child.getTop();
            if (child.getVisibility() == VISIBLE && cx >= 0 && cy >= 0 && cx < child.getWidth() && cy < child.getHeight()
                    && canScroll(child, dx, cx, cy)) return true;
        }
        return false;
    }
}
