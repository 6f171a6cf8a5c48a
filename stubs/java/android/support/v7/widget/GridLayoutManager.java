// Stand-in for the Android support library's GridLayoutManager (android.support.v7.widget): lays a
// RecyclerView's items out in rows of spanCount equal columns.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {

    public GridLayoutManager(Context context, int spanCount) {
        super(context, VERTICAL, false);
        // A span count below 1 is kept here, unlike the library, which throws.
        this.spanCount = spanCount;
    }
}
