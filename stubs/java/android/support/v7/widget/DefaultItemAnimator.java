// Stand-in for the Android support library's DefaultItemAnimator (android.support.v7.widget): the
// stand-in RecyclerView does not animate its items.
package android.support.v7.widget;

public class DefaultItemAnimator extends RecyclerView.ItemAnimator {
}
