/*
 * Hands each list bind request, with its intent, to a WidgetTransparentViewsFactory, which
 * supplies the remote views for a widget collection.
 */
package com.zentara.todays.weather.forecast.radar.widgets.hourly;

import android.content.Intent;
import android.widget.RemoteViewsService;

import com.zentara.todays.weather.forecast.radar.widgets.transparent.WidgetTransparentViewsFactory;

public class WidgetDailyService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetTransparentViewsFactory(this, intent);
    }
}
