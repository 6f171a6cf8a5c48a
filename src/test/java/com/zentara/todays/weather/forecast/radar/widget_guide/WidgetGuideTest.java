/*
 * Exercises AppWidgetsGuideActivity's widget grid and its step-by-step guide under Robolectric.
 * Helpers collect views by id through a depth-first walk, find the shown pager page, and click and
 * then idle the main looper so that posted fragment work runs. One test opens the guide from a
 * grid card and pages through its four steps. The other opens it from the toolbar action and
 * closes it with Back and with Up. Both tests check that the toolbar action is hidden while the
 * guide shows and visible again once it closes.
 */
package com.zentara.todays.weather.forecast.radar.widget_guide;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentara.todays.weather.forecast.radar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetGuideTest {

    /**
     * The walk is depth-first and in child order, so the index of a match follows its place in the
     * view tree: index 0 is the first card in the grid.
     */
    private static List<View> all(View root, int id, List<View> found) {
        if (root.getId() == id) found.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all(((ViewGroup) root).getChildAt(i), id, found);
        }
        return found;
    }

    private static View shownPage(ViewPager pager) {
        // Returns the first pager child whose visibility is VISIBLE, or null when there is none.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getVisibility() == View.VISIBLE) return pager.getChildAt(i);
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void tap(View view) {
        view.performClick();
        // A click alone does not run work posted to the main looper, so the looper is idled before
        // anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MenuItem guideAction(AppWidgetsGuideActivity activity) {
        // The guide action is read from the toolbar's menu; its visibility shows whether the guide
        // is open.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_widget_guide);
    }

    @Test
    public void theGridShowsSixteenPreviewsAndACardOpensTheFourStepGuide() {
        AppWidgetsGuideActivity activity = Robolectric.buildActivity(AppWidgetsGuideActivity.class).setup().get();
        // Looper time is advanced by 100 ms so that delayed work can run and the grid can fill its
        // items before they are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<View> titles = all(activity.findViewById(R.id.rv_app_widgets), R.id.tv_widget_name, new ArrayList<>());
        assertEquals(16, titles.size());
        // Each title is a label with the widget's size in brackets: the first card is 4x1 and the
        // sixteenth is 5x4.
        assertEquals(activity.getString(R.string.lbl_widget) + " [4x1]", ((TextView) titles.get(0)).getText().toString());
        assertEquals(activity.getString(R.string.lbl_transparent_widget) + " [5x4]", ((TextView) titles.get(15)).getText().toString());
        ImageView preview = (ImageView) all(activity.findViewById(R.id.rv_app_widgets), R.id.iv_widget_preview, new ArrayList<>()).get(0);
        assertEquals(R.drawable.widget_preview_4x1, shadowOf(preview.getDrawable()).getCreatedFromResId());

        // Any card opens the same four-step guide; here the fourth card is tapped.
        tap(all(activity.findViewById(R.id.rv_app_widgets), R.id.card_view, new ArrayList<>()).get(3));
        ViewPager pager = activity.findViewById(R.id.pager_widget_guide);
        assertEquals(4, pager.getAdapter().getCount());
        assertFalse(guideAction(activity).isVisible());
        String[] steps = {activity.getString(R.string.lbl_guide_app_widgets_step_0), activity.getString(R.string.lbl_guide_app_widgets_step_1),
                activity.getString(R.string.lbl_guide_app_widgets_step_2), activity.getString(R.string.lbl_guide_app_widgets_step_3)};
        for (int step = 0; step < 4; step++) {
            assertEquals(step, pager.getCurrentItem());
            assertEquals(steps[step], text(shownPage(pager), R.id.tv_step_description));
            // The button reads Next on steps 0 to 2 and "OK, got it" on step 3, and one more tap
            // there closes the guide instead of paging.
            assertEquals(activity.getString(step == 3 ? R.string.lbl_ok_got_it : R.string.lbl_next), text(activity.findViewById(R.id.fragment_container), R.id.tv_next_guide));
            tap(activity.findViewById(R.id.ll_next_page));
        }
        assertNull("OK, got it closes the guide", activity.findViewById(R.id.pager_widget_guide));
        assertTrue(guideAction(activity).isVisible());
        // Closing the guide returns to the grid, and the activity does not finish.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theMenuActionOpensTheGuideAndBackOrUpReturnsToTheGrid() {
        AppWidgetsGuideActivity activity = Robolectric.buildActivity(AppWidgetsGuideActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Pass 0 closes the guide with Back and pass 1 with Up, so both paths are checked to end
        // at the grid.
        for (int way = 0; way < 2; way++) {
            shadowOf(activity).clickMenuItem(R.id.action_widget_guide);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(4, ((ViewPager) activity.findViewById(R.id.pager_widget_guide)).getAdapter().getCount());
            assertFalse(guideAction(activity).isVisible());
            if (way == 0) activity.onBackPressed();
            else activity.onNavigateUp();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(activity.findViewById(R.id.pager_widget_guide));
            assertTrue(guideAction(activity).isVisible());
            // The step pages went with the guide, not left in the screen's fragments.
            for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
                assertFalse(f instanceof PagerWidgetGuideItem);
            }
            assertFalse(activity.isFinishing());
        }
        // With no guide open, Back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
