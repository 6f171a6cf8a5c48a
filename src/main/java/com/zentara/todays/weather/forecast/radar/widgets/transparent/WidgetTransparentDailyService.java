/*
 * Returns a new WidgetTransparentViewsFactory, built from the requesting intent, for each
 * collection bind request.
 */
package com.zentara.todays.weather.forecast.radar.widgets.transparent;

import android.content.Intent;
import android.widget.RemoteViewsService;

public  class WidgetTransparentDailyService extends RemoteViewsService {
        @Override
        public RemoteViewsFactory onGetViewFactory(Intent intent){
            return(new WidgetTransparentViewsFactory(this, intent));
        }
}
