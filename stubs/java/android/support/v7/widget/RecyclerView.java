// Stand-in for the Android support library's RecyclerView (android.support.v7.widget): makes and
// binds a view for every item of its adapter, in a scrolling column, row or grid as its
// LayoutManager says, and again each time the adapter reports a change.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Builds every item's view at once inside a ScrollView or HorizontalScrollView, as rows of equal
 * weighted cells when the span count is above one. It rebuilds them all whenever the adapter,
 * layout manager or data changes.
 */
public class RecyclerView extends FrameLayout {
    private Adapter adapter;
    private LayoutManager layout;
    private FrameLayout scroller;
    private LinearLayout list;
    private int pendingScroll = -1;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private RecyclerView view;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (view != null) view.populate();
        }

        public final void notifyItemRemoved(int position) {
            notifyDataSetChanged();
        }

        public final void notifyItemRangeChanged(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }
    }

    // Orientation and span count are set by LinearLayoutManager and GridLayoutManager.
    public abstract static class LayoutManager {
        int orientation = LinearLayoutManager.VERTICAL;
        int spanCount = 1;
    }

    public abstract static class ItemAnimator {
    }

    public void setLayoutManager(LayoutManager layout) {
        this.layout = layout;
        populate();
    }

    /**
     * The animator is ignored.
     */
    public void setItemAnimator(ItemAnimator animator) {
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) this.adapter.view = null;
        this.adapter = adapter;
        if (adapter != null) adapter.view = this;
        populate();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void scrollToPosition(int position) {
        pendingScroll = position;
        requestLayout();
    }

    @SuppressWarnings("unchecked")
    private void populate() {
        removeAllViews();
        scroller = null;
        if (adapter == null || layout == null) return;
        boolean horizontal = layout.orientation == LinearLayoutManager.HORIZONTAL;
        scroller = horizontal ? new HorizontalScrollView(getContext()) : new ScrollView(getContext());
        list = new LinearLayout(getContext());
        list.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        LinearLayout row = list;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (layout.spanCount > 1 && i % layout.spanCount == 0) {
                row = new LinearLayout(getContext());
                row.setWeightSum(layout.spanCount);
                list.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            // A holder is made and bound for each item with none reused, unlike the library, which
            // recycles holders and binds only items near the screen.
            ViewHolder holder = adapter.onCreateViewHolder(this, adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            ViewGroup.LayoutParams p = holder.itemView.getLayoutParams();
            LinearLayout.LayoutParams lp = p instanceof MarginLayoutParams ? new LinearLayout.LayoutParams((MarginLayoutParams) p)
                    : p != null ? new LinearLayout.LayoutParams(p) : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            if (layout.spanCount > 1) {
                lp.width = 0;
                lp.weight = 1;
            }
            row.addView(holder.itemView, lp);
        }
        scroller.addView(list);
        addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Pending positions map to rows, so position 7 with a span count of 3 scrolls to row 2.
        View item = scroller == null || pendingScroll < 0 ? null : list.getChildAt(pendingScroll / layout.spanCount);
        if (item != null) scroller.scrollTo(item.getLeft(), item.getTop());
        pendingScroll = -1;
    }
}
