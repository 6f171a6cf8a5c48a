/*
 * Shows the widget setup guide as swipeable pages, with a dot indicator and a Next button. When
 * the view is created it builds four GuideStep entries, hands them to a pager adapter on the child
 * fragment manager, and links the indicator. The button's label and icon follow the selected page.
 * On the last page the button reads as a confirmation and closes the guide through the activity's
 * back handling; on any other page it moves forward one page. View fields are bound in
 * onCreateView and released in onDestroyView.
 */
package com.zentara.todays.weather.forecast.radar.widget_guide;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.weather.indicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class AppWidgetsGuideFragment extends Fragment {

    private Unbinder unbinder;
    private Context context;
    private List<GuideStep> guideSteps = new ArrayList<>();
    private WidgetGuidePagerAdapter pagerAdapter;

    @BindView(R.id.pager_widget_guide)
    ViewPager pagerWidgetGuide;

    @BindView(R.id.circle_pager)
    CirclePageIndicator circlePager;

    @BindView(R.id.tv_next_guide)
    TextView tvNextGuide;

    @BindView(R.id.iv_next_guide)
    AppCompatImageView ivNextGuide;

    public AppWidgetsGuideFragment() {

    }

    /**
     * The arguments bundle is empty; it is set so getArguments is never null for this fragment.
     */
    public static AppWidgetsGuideFragment newInstance() {
        Bundle args = new Bundle();
        AppWidgetsGuideFragment fragment = new AppWidgetsGuideFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_widget_guide, container, false);
        // The unbinder is kept so the view references can be released in onDestroyView.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        circlePager.setStrokeColor(Color.BLUE);
        circlePager.setFillColor(Color.BLUE);
        // The steps must exist before the adapter is created over the list.
        populateSteps();
        // The child fragment manager is used because the pages are fragments nested inside this
        // one.
        pagerAdapter = new WidgetGuidePagerAdapter(getChildFragmentManager(), guideSteps);
        pagerWidgetGuide.setAdapter(pagerAdapter);
        circlePager.setViewPager(pagerWidgetGuide);
        // The listener is added afterwards and is not told about the starting page, so the button
        // is set for page 0 here.
        updateButtons(0);
        pagerWidgetGuide.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                updateButtons(position);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    private void populateSteps() {
        // guideSteps is a field, so clearing it stops a recreated view from adding a second set of
        // four steps.
        guideSteps.clear();
        guideSteps.add(new GuideStep(getString(R.string.lbl_guide_app_widgets_step_0),
                R.drawable.guide_step_0));

        guideSteps.add(new GuideStep(getString(R.string.lbl_guide_app_widgets_step_1),
                R.drawable.guide_step_1));

        guideSteps.add(new GuideStep(getString(R.string.lbl_guide_app_widgets_step_2),
                R.drawable.guide_step_2));

        guideSteps.add(new GuideStep(getString(R.string.lbl_guide_app_widgets_step_3),
                R.drawable.guide_step_3));
    }

    private void updateButtons(int position) {
        // With four steps, position 3 is the last page and gets the confirm text and check icon;
        // positions 0 to 2 get Next and an arrow.
        if (position == guideSteps.size() - 1) {
            tvNextGuide.setText(getString(R.string.lbl_ok_got_it));
            ivNextGuide.setImageResource(R.drawable.ic_check_black_24dp);
        } else {
            tvNextGuide.setText(getString(R.string.lbl_next));
            ivNextGuide.setImageResource(R.drawable.ic_arrow_right_black_24dp);
        }
    }

    @OnClick(R.id.ll_next_page)
    void onNextGuide() {
        // On the last page (index 3), back is routed to the activity, which restores its menu
        // action and pops this fragment.
        if (pagerWidgetGuide.getCurrentItem() == guideSteps.size() - 1) {
            getActivity().onBackPressed();
        } else
            pagerWidgetGuide.setCurrentItem(pagerWidgetGuide.getCurrentItem() + 1);
    }

    /**
     * Having any click listener makes the container clickable, so taps on its empty area are
     * consumed here rather than passed to views beneath it.
     */
    @OnClick(R.id.rl_container)
    void fakeClick() {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The unbind nulls this view's references; the next onCreateView binds a fresh set.
        unbinder.unbind();
    }
}
