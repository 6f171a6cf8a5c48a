package com.zentara.todays.weather.forecast.radar;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Binds the loading overlay. A missing id or wrong view type throws at bind time.
 */
public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    // The layout must hold a FrameLayout with id progress_loading, or binding throws.
    target.mProgressLoading = Utils.findRequiredViewAsType(source, R.id.progress_loading, "field 'mProgressLoading'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // The target is cleared before the fields, so a second unbind fails here at once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mProgressLoading = null;
  }
}
