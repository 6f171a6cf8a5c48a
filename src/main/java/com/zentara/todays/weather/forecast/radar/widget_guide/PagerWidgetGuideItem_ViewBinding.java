/*
 * Binds a guide page's image and description views into its fields, failing if either id is
 * missing or has the wrong type. unbind nulls both fields and throws if called a second time.
 */
package com.zentara.todays.weather.forecast.radar.widget_guide;

import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zentara.todays.weather.forecast.radar.R;

public class PagerWidgetGuideItem_ViewBinding implements Unbinder {
  private PagerWidgetGuideItem target;

  public PagerWidgetGuideItem_ViewBinding(PagerWidgetGuideItem target, View source) {
    this.target = target;

    target.ivStepOfGuide = Utils.findRequiredViewAsType(source, R.id.iv_step_of_guide, "field 'ivStepOfGuide'", AppCompatImageView.class);
    target.tvStepDescription = Utils.findRequiredViewAsType(source, R.id.tv_step_description, "field 'tvStepDescription'", TextView.class);
  }

  @Override
  public void unbind() {
    PagerWidgetGuideItem target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared first, so any later unbind call hits the check above.
    this.target = null;

    target.ivStepOfGuide = null;
    target.tvStepDescription = null;
  }
}
