/*
 * Shared base for the app's activities: onCreate builds a MaterialDialog through WeatherUtils and
 * registers the activity with the global temperature and wind-speed helpers, and onDestroy undoes
 * both. In onDestroy the dialogs are dismissed before their references are dropped, and the
 * activity is unregistered before super.onDestroy. The listener callbacks refreshUnits and
 * refreshWindSpeed do nothing unless a subclass overrides them. Activity results are forwarded to
 * the support fragments, and touches that end outside a focused EditText close the soft keyboard.
 */
package com.zentara.todays.weather.forecast.radar.base;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;
import com.zentara.todays.weather.forecast.radar.weather.WeatherGlobals;
import com.zentara.todays.weather.forecast.radar.weather.listener.WindSpeedUnitListener;
import com.zentara.todays.weather.forecast.radar.weather.listener.TemperatureUnitListener;

import java.util.List;

public abstract class BaseActivity extends AppCompatActivity implements BaseView, WindSpeedUnitListener, TemperatureUnitListener {
    private ProgressDialog progressDialog;
    private MaterialDialog materialDialog;

    // Hides the soft keyboard when a touch ends outside the focused EditText.
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Focus is read before dispatch so the check runs only when an EditText was focused as the
        // touch arrived; it is read again afterwards because the dispatched event may have moved
        // focus.
        View v = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(event);
        if (v instanceof EditText) {
            View w = getCurrentFocus();
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // Maps the raw screen point into the same parent coordinates as getLeft/getTop; e.g. a
            // view with left 20 drawn at screen x 100, touched at raw x 150, gives x = 150 + 20 -
            // 100 = 70.
            float x = event.getRawX() + w.getLeft() - scrcoords[0];
            float y = event.getRawY() + w.getTop() - scrcoords[1];
            if (event.getAction() == MotionEvent.ACTION_UP
                    && (x < w.getLeft() || x >= w.getRight()
                    || y < w.getTop() || y > w.getBottom())) {
                // Any failure while hiding the keyboard, such as the window having no focused
                // view, is swallowed so touch handling carries on.
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {
                }
            }
        }
        // The result of normal dispatch is returned unchanged, so closing the keyboard never
        // consumes the touch.
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDialog();
        WeatherGlobals.temperatureHelper.addListener(this);
        WeatherGlobals.windSpeedHelper.addListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each non-null fragment gets the result before the activity's own handling; null entries
        // in the list are skipped.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment f : fragments) {
            if (f != null) {
                f.onActivityResult(requestCode, resultCode, data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initDialog() {
        this.materialDialog = WeatherUtils.createMaterialDialog(this);
    }

    /**
     * Hook called by BaseFrameLayout when it is built with this activity as its context.
     */
    public void onInit() {
    }

    @Override
    public void refreshUnits() {
    }

    @Override
    public void refreshWindSpeed() {
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    public void dismissDialog() {
        if (materialDialog != null && materialDialog.isShowing()) {
            try {
                materialDialog.dismiss();
            } catch (Exception ignored) {

            }
        }
    }

    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        dismissDialog();
        materialDialog = null;
        progressDialog = null;
        WeatherGlobals.temperatureHelper.removeListener(this);
        WeatherGlobals.windSpeedHelper.removeListener(this);
        super.onDestroy();
    }
}
