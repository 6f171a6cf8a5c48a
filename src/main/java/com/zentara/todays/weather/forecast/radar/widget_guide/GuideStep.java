package com.zentara.todays.weather.forecast.radar.widget_guide;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One page of the widget guide: its text and its image. Parcelable so a page fragment can take it
 * in its arguments.
 */
public class GuideStep implements Parcelable {
    public String description;
    public int iconResId;

    public GuideStep(String description, int iconResId) {
        this.description = description;
        this.iconResId = iconResId;
    }

    /**
     * Read in the same order writeToParcel writes: description, then iconResId.
     */
    protected GuideStep(Parcel in) {
        description = in.readString();
        iconResId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // description may be null; writeString and readString carry null through.
        dest.writeString(description);
        dest.writeInt(iconResId);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }

    public static final Creator<GuideStep> CREATOR = new Creator<GuideStep>() {
        @Override
        public GuideStep createFromParcel(Parcel in) {
            return new GuideStep(in);
        }

        @Override
        public GuideStep[] newArray(int size) {
            return new GuideStep[size];
        }
    };
}
