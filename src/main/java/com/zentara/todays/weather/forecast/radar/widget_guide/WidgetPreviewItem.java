/*
 * Data for one widget preview card: preview drawable, label and background drawable. The fields
 * are public and read directly by the adapter.
 */
package com.zentara.todays.weather.forecast.radar.widget_guide;

public class WidgetPreviewItem {
    public int previewResId;
    public String title;
    public int backgroundResId;

    public WidgetPreviewItem(int previewResId, String title, int backgroundResId) {
        this.previewResId = previewResId;
        this.backgroundResId = backgroundResId;
        this.title = title;
    }
}
