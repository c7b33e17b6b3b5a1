/*
 * Hides the soft keyboard when a touch is released outside a focused text field, passes activity
 * results on to fragments, and holds an OK dialog. onCreate builds the dialog and registers with
 * EventBusRegistry and ActivityRegistry. onDestroy dismisses both dialogs, drops them and
 * unregisters from the same two registries. Subclasses must call through to super in both methods
 * to keep the registrations paired.
 */
package com.selvovan.liveweatherradar.forecast.accurate.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;
import com.selvovan.liveweatherradar.forecast.accurate.weather.registry.ActivityRegistry;
import com.selvovan.liveweatherradar.forecast.accurate.weather.FeedbackConfig.EventBusRegistry;
import com.selvovan.liveweatherradar.forecast.accurate.weather.callbacks.dialog.DialogCallbacks;
import com.selvovan.liveweatherradar.forecast.accurate.weather.callbacks.lifecycle.LifecycleCallbacks;

import java.util.List;

public abstract class BaseActivity extends AppCompatActivity implements ActivityView,
                                                        LifecycleCallbacks,
                                                        DialogCallbacks {

    private MaterialDialog materialDialog;
    private ProgressDialog progressDialog;

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // Focus is read before dispatch because super may move it; the keyboard check runs only
        // when an EditText held focus when the touch arrived.
        View capturedFocus = getCurrentFocus();
        boolean retValue = super.dispatchTouchEvent(motionEvent);
        // A tap that leaves no view focused has no bounds to compare against.
        if (capturedFocus instanceof EditText && getCurrentFocus() != null) {
            View view = getCurrentFocus();
            int scrcoords[] = new int[2];
            view.getLocationOnScreen(scrcoords);

            // Converts the raw screen point into the parent coordinates that getLeft and getRight
            // use. Example: a view at screen x 100 with left 20, touched at raw x 50, gives 50 +
            // 20 - 100 = -30, which is left of 20 and so outside.
            float x = motionEvent.getRawX() + view.getLeft() - scrcoords[0];
            float y = motionEvent.getRawY() + view.getTop() - scrcoords[1];

            // hide the keyboard when the touch is released outside the focused field
            if (motionEvent.getAction() == MotionEvent.ACTION_UP
                    && (x < view.getLeft() || x >= view.getRight() || y < view.getTop() || y > view.getBottom())) {
                // Any exception from the lookup or the hide call, such as a window with no focused
                // view, is swallowed so dispatch still returns its result.
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {

                }
            }
        }

        return retValue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDialog();
        EventBusRegistry.register(this);
        ActivityRegistry.register(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each non-null fragment gets the result before the activity's own handling, whichever
        // fragment started the request.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment f : fragments) {
            if (f != null) {
                f.onActivityResult(requestCode, resultCode, data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initDialog() {
        materialDialog = WeatherUtils.createOkDialog(this);
    }

    /**
     * Empty hook that BaseWidget calls from its constructor when this activity is its context.
     */
    public void onWidgetAttached() {

    }

    public void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Exceptions from dismiss are ignored, so onDestroy goes on to null the dialogs and
     * unregister.
     */
    public void hideMaterialDialog() {
        if (materialDialog != null && materialDialog.isShowing()) {
            try {
                materialDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }


    public Context getActivityContext() {
        return this;
    }


    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }

    @Override
    protected void onDestroy() {
        hideProgressDialog();
        hideMaterialDialog();
        materialDialog = null;
        progressDialog = null;
        EventBusRegistry.unregister(this);
        ActivityRegistry.unregister(this);
        super.onDestroy();
    }
}
