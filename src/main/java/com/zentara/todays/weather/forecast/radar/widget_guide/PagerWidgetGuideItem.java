/*
 * One page of the guide. newInstance stores a GuideStep in the arguments as a Parcelable under
 * "widgetGuide", onCreate reads it back, and onViewCreated shows its description and image.
 * Because the step lives in the arguments, a page recreated by the fragment manager gets its step
 * back the same way.
 */
package com.zentara.todays.weather.forecast.radar.widget_guide;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.utility.DebugLog;

public class PagerWidgetGuideItem extends Fragment {

    Unbinder unbinder;

    private GuideStep guideStep;

    @BindView(R.id.iv_step_of_guide)
    AppCompatImageView ivStepOfGuide;

    @BindView(R.id.tv_step_description)
    TextView tvStepDescription;

    public PagerWidgetGuideItem() {
    }

    public static PagerWidgetGuideItem newInstance(GuideStep step) {
        Bundle bundle = new Bundle();
        // The key must match the one read in onCreate.
        bundle.putParcelable("widgetGuide", step);
        PagerWidgetGuideItem fragment = new PagerWidgetGuideItem();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pages are expected to come from newInstance, which always sets the step that
        // onViewCreated reads.
        if (getArguments() != null) {
            guideStep = getArguments().getParcelable("widgetGuide");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_widget_guide_item, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvStepDescription.setText(guideStep.description);
        // getContext is used here since the page is attached once its view exists.
        loadImage(getContext(), guideStep.iconResId, ivStepOfGuide);
    }

    /**
     * Loads the drawable with no animation, using the same resource as placeholder, at immediate
     * priority; any exception thrown while starting the load is logged.
     */
    public void loadImage(Context context, int resourceId, ImageView imageView) {
        try {
            Glide.with(context)
                    .load(Integer.valueOf(resourceId))
                    .dontAnimate()
                    .placeholder(resourceId)
                    .priority(Priority.IMMEDIATE)
                    .into(imageView);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the bound views once the page's view is gone; onCreateView binds again if the
        // page comes back.
        unbinder.unbind();
    }
}
