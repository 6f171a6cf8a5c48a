/*
 * Serves remote widget list views by creating a WidgetHourlyFactory from this service and the
 * requesting intent.
 */
package com.zentara.todays.weather.forecast.radar.widgets.hourly;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetHourlyService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetHourlyFactory(this, intent);
    }
}
