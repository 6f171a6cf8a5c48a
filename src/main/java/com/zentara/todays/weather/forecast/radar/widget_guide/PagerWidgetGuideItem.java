package com.zentara.todays.weather.forecast.radar.widget_guide;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.i;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.zentara.todays.weather.forecast.radar.R;
import com.c.a.e_2;
import com.c.a.g_2;
import com.utility.DebugLog;

/**
 * One pager page that shows a single guide step's description and image.
 */
public class PagerWidgetGuideItem extends i {

    Unbinder unbinder;

    private GuideStep guideStep;

    @BindView(R.id.iv_step_of_guide)
    AppCompatImageView ivStepOfGuide;

    @BindView(R.id.tv_step_description)
    TextView tvStepDescription;

    public PagerWidgetGuideItem() {
    }

    /**
     * The step is passed as a Parcelable under "widgetGuide". The key must match the read in the
     * creation callback below.
     */
    public static PagerWidgetGuideItem newInstance(GuideStep step) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("widgetGuide", step);
        PagerWidgetGuideItem fragment = new PagerWidgetGuideItem();
        fragment.g(bundle);
        return fragment;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        // Without arguments, guideStep stays null, so pages must be created through newInstance.
        if (i() != null) {
            guideStep = i().getParcelable("widgetGuide");
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_widget_guide_item, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        // Relies on guideStep having been read from the arguments.
        tvStepDescription.setText(guideStep.description);
        loadImage(k(), guideStep.iconResId, ivStepOfGuide);
    }

    /**
     * Same loader as the preview adapter. A failure is logged, and the page still shows its text.
     */
    public void loadImage(Context context, int resourceId, ImageView imageView) {
        try {
            e_2.b(context)
                    .a(Integer.valueOf(resourceId))
                    .d()
                    .a(resourceId)
                    .a(g_2.IMMEDIATE)
                    .a(imageView);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void g() {
        super.g();
        unbinder.unbind();
    }
}
