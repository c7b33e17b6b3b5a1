/*
 * Base class for the weather screens: it implements every network, ad, lifecycle, location,
 * permission, dialog and state callback as an empty method, so subclasses override only the events
 * they handle. onCreate builds a FeedbackPresenter around the fragment and registers it with six
 * FeedbackConfig registries, and onDestroy removes it from the same six, so the two lists must
 * change together. The preference helpers read through getContext, which resolves to the activity
 * that BaseActivity reports as current.
 */
package com.selvovan.liveweatherradar.forecast.accurate.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.selvovan.liveweatherradar.forecast.accurate.MainActivity;
import com.selvovan.liveweatherradar.forecast.accurate.activities.BaseActivity;
import com.selvovan.liveweatherradar.forecast.accurate.database.PreferenceHelper;
import com.selvovan.liveweatherradar.forecast.accurate.network.RequestType;
import com.selvovan.liveweatherradar.forecast.accurate.network.WeatherListener;
import com.selvovan.liveweatherradar.forecast.accurate.weather.FeedbackConfig;
import com.selvovan.liveweatherradar.forecast.accurate.weather.callbacks.ads.AdCallbacks;
import com.selvovan.liveweatherradar.forecast.accurate.weather.callbacks.dialog.DialogCallbacks;
import com.selvovan.liveweatherradar.forecast.accurate.weather.callbacks.lifecycle.LifecycleCallbacks;
import com.selvovan.liveweatherradar.forecast.accurate.weather.callbacks.location.LocationCallbacks;
import com.selvovan.liveweatherradar.forecast.accurate.weather.callbacks.permission.PermissionCallbacks;
import com.selvovan.liveweatherradar.forecast.accurate.weather.callbacks.state.StateListener;
import com.selvovan.liveweatherradar.forecast.accurate.weather.presenter.FeedbackPresenter;

public class BaseFragment extends Fragment
    implements Response.ErrorListener, WeatherListener, AdCallbacks, LifecycleCallbacks,
    LocationCallbacks, PermissionCallbacks, DialogCallbacks, StateListener {

  /**
   * Read once when the fragment object is constructed, so it keeps whatever
   * MainActivity.getInstance returned then; subclasses use it to switch the background when their
   * list is empty.
   */
  public MainActivity mainActivity = MainActivity.getInstance();

  /**
   * Presenter
   */
  private FeedbackPresenter presenter;

  @Override public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    presenter = new FeedbackPresenter(this);
    FeedbackConfig.EventBusRegistry.register(this);
    FeedbackConfig.ForecastCache.register(this);
    FeedbackConfig.IconCache.register(this);
    FeedbackConfig.ConnectivityMonitor.register(this);
    FeedbackConfig.ForecastScheduler.register(this);
    FeedbackConfig.ThemeListener.register(this);
  }

  /**
   * Unregisters the same listeners that onCreate registered.
   */
  @Override public void onDestroy() {
    // Unregistration runs before super.onDestroy, so the registries drop this fragment before the
    // framework finishes destroying it.
    FeedbackConfig.EventBusRegistry.unregister(this);
    FeedbackConfig.ForecastCache.unregister(this);
    FeedbackConfig.IconCache.unregister(this);
    FeedbackConfig.ConnectivityMonitor.unregister(this);
    FeedbackConfig.ForecastScheduler.unregister(this);
    FeedbackConfig.ThemeListener.unregister(this);
    super.onDestroy();
  }

  /**
   * Empty default; HourlyFragment overrides this and onError to consume hourly replies, while the
   * other subclasses ignore network results.
   */
  @Override public void onSuccess(RequestType type, String result, String cacheResult) {

  }

  @Override public void onErrorResponse(VolleyError error) {

  }

  @Override public void onError(RequestType type, int errorCode, String errorMessage) {

  }

  /**
   * Returns BaseActivity's current activity instead of Fragment's host, so every preference read
   * and AppCompatActivity cast in the subclasses depends on that activity.
   */
  @Override public Context getContext() {
    return BaseActivity.getCurrentActivity();
  }

  @Override public void onTemperatureUnitChanged() {

  }

  @Override public void onTimeFormatChanged() {

  }

  @Override public void onLocationChanged() {

  }

  @Override public void onAddressChanged() {

  }

  @Override public void onNetworkAvailable() {

  }

  @Override public void onNetworkLost() {

  }

  @Override public void onBackgroundChanged() {

  }

  @Override public void onDisplaySettingsChanged() {

  }

  /**
   * The setting is stored as text, and Boolean.parseBoolean is true only for "true" in any case. A
   * missing value (null) or any other text means 24-hour format, and isFahrenheit follows the same
   * rule.
   */
  public boolean is12HourFormat() {
    String is12h = PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getContext());
    return Boolean.parseBoolean(is12h);
  }

  public boolean isBackgroundHidden() {
    return PreferenceHelper.getBooleanSPR("KEY_HIDE_BG_IMAGE", getContext());
  }

  public boolean isFahrenheit() {
    String isF = PreferenceHelper.getStringKey("KEY_TEMPERATURE", getContext());
    return Boolean.parseBoolean(isF);
  }

  public void showToast(String msg) {
    // Concatenating with an empty string turns a null msg into the text "null". The context is
    // MainActivity's instance, not getContext.
    Toast.makeText(MainActivity.getInstance(), "" + msg, Toast.LENGTH_LONG).show();
  }
}
