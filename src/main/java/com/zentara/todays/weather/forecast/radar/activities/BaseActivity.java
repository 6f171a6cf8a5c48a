/*
 * Shared base for the app's screens. It hides the soft keyboard when a tap ends outside a focused
 * text field, passes activity results on to the hosted support fragments, and sends Volley errors
 * to a hook that subclasses can override. It also gives empty defaults for the weather callbacks.
 * A static reference tracks the screen most recently created or resumed, and a flag makes the back
 * key finish the screen at most once until it stops.
 */
package com.zentara.todays.weather.forecast.radar.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zentara.todays.weather.forecast.radar.network.WeatherCallback;
import com.zentara.todays.weather.forecast.radar.network.RequestType;

import java.util.List;

public class BaseActivity extends AppCompatActivity implements Response.ErrorListener, WeatherCallback {
    /**
     * Holds the BaseActivity most recently created or resumed; callers read it through
     * getInstance().
     */
    private static BaseActivity instance;
    /**
     * Guards finishSafely so that finish() runs once; onStop sets it back to false.
     */
    private boolean finishing = false;

    // Hides the soft keyboard when a touch ends outside the focused EditText
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Focus is read before dispatch because the touch may move focus elsewhere, or clear it.
        View view = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(ev);
        if (view instanceof EditText && getCurrentFocus() != null) {
            View w = getCurrentFocus();
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // Converts the raw screen position into the view's parent coordinates, the same space
            // as getLeft()/getRight(). Example: a view at screen x 100 with left 20, tapped at raw
            // x 50, gives x = 50 + 20 - 100 = -30, which is left of 20, so the tap counts as
            // outside.
            float x = ev.getRawX() + w.getLeft() - scrcoords[0];
            float y = ev.getRawY() + w.getTop() - scrcoords[1];
            if (ev.getAction() == MotionEvent.ACTION_UP && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom()))
            {
                // Any failure while hiding the keyboard is ignored, and the dispatch result is
                // still returned.
                try {
                    ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
                }
                catch (Exception e) {
                }
            }
        }
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved state is not passed to the framework, so views and fragments are not restored
        // from it.
        super.onCreate(null);
        instance = BaseActivity.this;

    }

    @Override
    protected void onResume() {
        super.onResume();
        instance = BaseActivity.this;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Each non-null fragment gets the result before the activity's own handling; errors
            // while forwarding are ignored.
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (fragment != null) fragment.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStop() {
        super.onStop();
        finishing = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public Context getActivityContext() {
        return this;
    }


    /**
     * These are empty defaults, so subclasses override only the callbacks they need.
     */
    @Override
    public void onSuccess(RequestType requestType, String objectString, String errorMessage) {

    }

    @Override
    public void onError(RequestType requestType, int errorStatus, String errorMessage) {

    }

    @Override
    public void onErrorResponse(VolleyError error) {

        onNetworkError(error);
    }

    /**
     * Every Volley error of this screen lands here; screens override it to react.
     */
    public void onNetworkError(VolleyError error) {
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The back key is handled here without calling super, so the default back handling does
        // not run for it. The screen closes through finishSafely instead.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            finishSafely();
            return false;
        } else return super.onKeyDown(keyCode, event);
    }

    public static BaseActivity getInstance() {
        return instance;
    }

    /**
     * Synchronized together with the flag, so several calls before onStop lead to a single
     * finish().
     */
    protected synchronized void finishSafely() {
        if (!finishing) {
            finishing = true;
            super.finish();
        }
    }

}
