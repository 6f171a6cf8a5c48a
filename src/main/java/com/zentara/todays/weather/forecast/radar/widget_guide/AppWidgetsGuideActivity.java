/*
 * Screen listing the home-screen widget layouts in a two-column grid, with a step-by-step guide
 * fragment it can open on top. onCreate binds views, installs the toolbar as the action bar with
 * an up arrow, fills widgetItems, then builds the adapter over that same list. A card tap or the
 * menu action puts the guide in fragment_container on the back stack and hides the menu action.
 * Leaving the guide by back or up shows the action again. The menu field is set only once the
 * options menu is created, so every use checks it for null.
 */
package com.zentara.todays.weather.forecast.radar.widget_guide;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zentara.todays.weather.forecast.radar.AppConfig;
import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.util.AdHelper;
import com.zentara.todays.weather.forecast.radar.util.FragmentHelper;
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;
import com.zentara.todays.weather.forecast.radar.weather.WeatherGlobals;
import com.utility.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class AppWidgetsGuideActivity extends AppCompatActivity implements AppWidgetPreviewAdapter.OnWidgetClickListener {

    private Context context;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.app_bar_layout)
    AppBarLayout appBarLayout;

    @BindView(R.id.rv_app_widgets)
    RecyclerView rvAppWidgets;

    //ad
    private LinearLayout bannerBottom;

    private AppWidgetPreviewAdapter adapter;

    /**
     * Shared with the adapter by reference; populateWidgets fills it before setupRecyclerView
     * creates the adapter, so the first layout shows all sixteen entries.
     */
    private List<WidgetPreviewItem> widgetItems = new ArrayList<>();
    /**
     * Null until onCreateOptionsMenu runs.
     */
    private Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather_widget);

        this.context = this;

        // Must come after setContentView, since binding looks up the views of the layout just set.
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);

        // getSupportActionBar returns the toolbar installed on the line above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The order matters: the list is filled first, then the adapter and grid are created over
        // it.
        populateWidgets();
        setupRecyclerView();
    }

    public void setupRecyclerView() {
        adapter = new AppWidgetPreviewAdapter(context, widgetItems, this);
        // Two columns: sixteen items form eight rows.
        rvAppWidgets.setLayoutManager(new GridLayoutManager(context, 2));
        rvAppWidgets.setAdapter(adapter);

        // The banner container is looked up by id here rather than bound with the other views.
        bannerBottom = findViewById(R.id.ll_banner_bottom);
        loadBanner();
    }

    public void loadBanner() {
        // The banner is attached only when ads are enabled; otherwise the container is left
        // untouched.
        if (AppConfig.SHOW_ADS) {
            DebugLog.loge("");
            AdHelper.attachAdView(bannerBottom, WeatherGlobals.defaultBanner);
        }
    }

    private void populateWidgets() {
        // Clearing first means a repeat call rebuilds the sixteen entries instead of appending
        // another sixteen.
        widgetItems.clear();
        String widgetTitle = getString(R.string.lbl_widget);
        String transparentWidgetTitle = getString(R.string.lbl_transparent_widget);
        // Eight standard entries (4x1 to 4x4, then 5x1 to 5x4) are followed by the same eight
        // sizes with the transparent label. For example, widgetTitle plus " [4x2]" gives the
        // localized label followed by the size tag. Each entry asks WeatherUtils for its
        // background resource separately.
        widgetItems.add(new WidgetPreviewItem(R.drawable.widget_preview_4x1,
                widgetTitle + " [4x1]", WeatherUtils.getBackgroundResId()));

        widgetItems.add(new WidgetPreviewItem(R.drawable.widget_preview_4x2,
                widgetTitle + " [4x2]", WeatherUtils.getBackgroundResId()));

        widgetItems.add(new WidgetPreviewItem(R.drawable.widget_preview_4x3,
                widgetTitle + " [4x3]", WeatherUtils.getBackgroundResId()));

        widgetItems.add(new WidgetPreviewItem(R.drawable.widget_preview_4x4,
                widgetTitle + " [4x4]", WeatherUtils.getBackgroundResId()));

        widgetItems.add(new WidgetPreviewItem(R.drawable.widget_preview_5x1,
                widgetTitle + " [5x1]", WeatherUtils.getBackgroundResId()));

        widgetItems.add(new WidgetPreviewItem(R.drawable.widget_preview_5x2,
                widgetTitle + " [5x2]", WeatherUtils.getBackgroundResId()));

        widgetItems.add(new WidgetPreviewItem(R.drawable.widget_preview_5x3,
                widgetTitle + " [5x3]", WeatherUtils.getBackgroundResId()));

        widgetItems.add(new WidgetPreviewItem(R.drawable.widget_preview_5x4,
                widgetTitle + " [5x4]", WeatherUtils.getBackgroundResId()));

        widgetItems.add(new WidgetPreviewItem(R.drawable.preview_transparent_widget_4x1,
                transparentWidgetTitle + " [4x1]", WeatherUtils.getBackgroundResId()));

        widgetItems.add(new WidgetPreviewItem(R.drawable.preview_transparent_widget_4x2,
                transparentWidgetTitle + " [4x2]", WeatherUtils.getBackgroundResId()));

        widgetItems.add(new WidgetPreviewItem(R.drawable.preview_transparent_widget_4x3,
                transparentWidgetTitle + " [4x3]", WeatherUtils.getBackgroundResId()));

        widgetItems.add(new WidgetPreviewItem(R.drawable.preview_transparent_widget_4x4,
                transparentWidgetTitle + " [4x4]", WeatherUtils.getBackgroundResId()));

        widgetItems.add(new WidgetPreviewItem(R.drawable.preview_transparent_widget_5x1,
                transparentWidgetTitle + " [5x1]", WeatherUtils.getBackgroundResId()));

        widgetItems.add(new WidgetPreviewItem(R.drawable.preview_transparent_widget_5x2,
                transparentWidgetTitle + " [5x2]", WeatherUtils.getBackgroundResId()));

        widgetItems.add(new WidgetPreviewItem(R.drawable.preview_transparent_widget_5x3,
                transparentWidgetTitle + " [5x3]", WeatherUtils.getBackgroundResId()));

        widgetItems.add(new WidgetPreviewItem(R.drawable.preview_transparent_widget_5x4,
                transparentWidgetTitle + " [5x4]", WeatherUtils.getBackgroundResId()));
    }

    public synchronized void showWidgetGuideFragment() {
        // Clearing the back stack first keeps at most one guide on it, so a single back press
        // always returns to the list.
        FragmentHelper.clearBackStack(getSupportFragmentManager());
        FragmentHelper.replaceFragment(AppWidgetsGuideFragment.newInstance(),
                true, "AppWidgetsGuideFragment", getSupportFragmentManager(), R.id.fragment_container);
        // The action is hidden while the guide is showing; the null check covers the case where
        // the menu has not been created yet.
        if (menu != null)
            menu.findItem(R.id.action_widget_guide).setVisible(false);

    }

    @Override
    public void onWidgetClick() {
        showWidgetGuideFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.widget_guide_menu, menu);
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The guide action opens the guide; every other item, including home, goes to the default
        // handling.
        if (item.getItemId() == R.id.action_widget_guide) {
            showWidgetGuideFragment();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // A back stack count above zero means the guide is showing and is about to be popped, so
        // the action is restored before super pops it. With a count of zero, super handles back as
        // usual.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0 && menu != null) {
            menu.findItem(R.id.action_widget_guide).setVisible(true);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up goes through onBackPressed, so the menu action is restored in the same way as with
        // the back key.
        onBackPressed();
        return super.onSupportNavigateUp();
    }
}
