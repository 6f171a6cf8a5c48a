// Stand-in for the Android support library's LinearLayoutManager (android.support.v7.widget): lays a
// RecyclerView's items out in one row or column.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        // reverseLayout is ignored here, unlike the library, which lays the items out from the far
        // end when it is true.
        this.orientation = orientation;
    }
}
