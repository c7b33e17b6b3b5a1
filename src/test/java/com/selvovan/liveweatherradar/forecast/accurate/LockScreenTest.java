/*
 * Exercises the lock-screen overlay, a window the app's services put up on screen-on with the
 * weather of the current or a saved place. Robolectric runs no services by itself, so runServices
 * plays the system's part: it creates, starts and destroys service controllers kept in the running
 * map. screenOn sends the screen-on broadcast, runs services and reports whether the overlay is
 * up; the overlay is found among the window manager shadow's views by its view pager. drag plays
 * touch gestures and steps the settling animations, and RefusedSystemOverlay rejects the
 * system-overlay window type.
 */
package com.selvovan.liveweatherradar.forecast.accurate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.database.ApplicationModules;
import com.selvovan.liveweatherradar.forecast.accurate.database.Preference;
import com.selvovan.liveweatherradar.forecast.accurate.database.PreferenceHelper;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Address;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Geometry;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Location;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.WeatherEntity;
import com.selvovan.liveweatherradar.forecast.accurate.service.LockScreen;
import com.selvovan.liveweatherradar.forecast.accurate.service.ServiceLockScreen;
import com.selvovan.liveweatherradar.forecast.accurate.support.Screen;
import com.selvovan.liveweatherradar.forecast.accurate.support.WeatherService;
import com.selvovan.liveweatherradar.forecast.accurate.support.WeatherService.Place;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers by service class name, one per class, as the system keeps one instance of each
     * service.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    @Test
    public void lockIconThenScreenOnShowsTheCurrentPlacesWeatherAndTheUnlockBarDismissesIt() throws Exception {
        WeatherService.usePlaces(
                new Place("Lyon", "France", "FR", 45.76, 4.84, "Europe/Paris", 68.0, "Drizzle"),
                new Place("Oslo", "Norway", "NO", 59.91, 10.75, "Europe/Oslo", 14.0, "Snow"));
        // The overlay needs the draw-over-other-apps permission.
        ShadowSettings.setCanDrawOverlays(true);
        Activity settings = Screen.launchApp();
        Screen.run(1000);
        settings.findViewById(R.id.tvDone).performClick();
        Activity home = Screen.next(settings);
        Screen.waitFor(() -> Screen.texts(home.getWindow().getDecorView()).contains("Lyon,France"));

        // The lock item on home asks for the lock-screen service, which runServices then runs.
        home.findViewById(R.id.ll_lock_home).performClick();
        runServices();
        assertTrue(screenOn());

        View overlay = overlayOrNull();
        Screen.waitFor(() -> Screen.texts(overlay).contains("Drizzle"));
        List<String> shown = Screen.texts(overlay);
        assertTrue(shown.toString(), shown.contains("Lyon,France"));
        assertTrue(shown.toString(), shown.contains("20"));
        // A clock is shown as two digits, a colon and two digits.
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.matches("\\d\\d:\\d\\d")));

        View bar = overlay.findViewById(R.id.iv_unlock);
        // From half the bar's height in x to its full width: a complete slide.
        drag(bar, bar.getHeight() / 2f, bar.getWidth());
        assertFalse(windowViews().contains(overlay));
    }

    @Test
    public void eachConditionThatKeepsTheOverlayAway() throws Exception {
        turnedOnWithASavedPlace();
        assertTrue(screenOn());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be put back after the offline check.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse("offline", screenOn());
        shadowOf(cm).setActiveNetworkInfo(network);

        // The phone-state permission lets the app read the call state set below.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse("ringing", screenOn());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse("in a call", screenOn());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue("call ended", screenOn());

        // Screen off while the overlay is up must remove it.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        runServices();
        assertEquals("screen off", null, overlayOrNull());

        // With Oslo removed there is no saved place and no overlay; Oslo is added back for the
        // next check.
        Preference.removeAddressInDB(app, "Oslo, Norway");
        assertFalse("no saved place", screenOn());
        Preference.addAddress(app, oslo());

        // Without the overlay permission the first screen-on asks for it; the next turns the feature off.
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(screenOn());
        // The first refused screen-on opens the system screen for granting the overlay permission.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(screenOn());
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as on a device
    public void aHalfSlideOfTheUnlockBarKeepsTheOverlayAndSwipesTurnThePageThenDismiss() throws Exception {
        turnedOnWithASavedPlace();
        View overlay = shownWithWeather();
        View bar = overlay.findViewById(R.id.iv_unlock);
        // Half the bar's width is not far enough to unlock.
        drag(bar, bar.getHeight() / 2f, bar.getWidth() / 2f);
        assertTrue(windowViews().contains(overlay));

        // A left swipe on the first page turns to the details page; there a left swipe dismisses.
        drag(overlay, overlay.getWidth() - 10, 10);
        // Position 1 of the overlay's pager is the details page.
        assertEquals(1, ((ViewPager) overlay.findViewById(R.id.viewpager_lock_screen)).getCurrentItem());
        // Oslo's 14 °F in Celsius: (14 − 32) × 5/9 = -10.
        assertTrue(Screen.texts(overlay).toString(), Screen.texts(overlay).contains("-10"));
        // (33 − 32) × 5/9 ≈ 0.56, shown rounded to 1.
        assertEquals("1", ((TextView) overlay.findViewById(R.id.tvDewPoint)).getText().toString()); // 33 °F in °C
        // The day names of the daily list show whole, on one line.
        ViewGroup days = overlay.findViewById(R.id.rv_day_lock_details);
        for (int i = 0; i < days.getChildCount(); i++) {
            assertEquals(1, ((TextView) days.getChildAt(i).findViewById(R.id.tvDayItem)).getLineCount());
        }
        drag(overlay, overlay.getWidth() - 10, 10);
        assertFalse(windowViews().contains(overlay));
    }

    @Test
    public void theOverlaysSettingsMenuTurnsTheFeatureOff() throws Exception {
        turnedOnWithASavedPlace();
        View overlay = shownWithWeather();
        overlay.findViewById(R.id.iv_setting_lock).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        // The daily-notification row's label is the first child of its toggle's parent.
        ViewGroup dailyRow = (ViewGroup) menu.findViewById(R.id.tg_notifi_screen_menu).getParent();
        assertEquals("Daily notification", ((TextView) dailyRow.getChildAt(0)).getText().toString());
        ToggleButton lockToggle = menu.findViewById(R.id.tg_lock_screen_menu);
        assertTrue(lockToggle.isChecked());
        // Turning the lock toggle off and pressing Done must close the overlay, clear
        // KEY_LOCK_SCREEN and stop ServiceLockScreen.
        lockToggle.performClick();
        menu.findViewById(R.id.tvDoneLock).performClick();
        runServices();

        assertFalse(windowViews().contains(overlay));
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertFalse(running.containsKey(ServiceLockScreen.class.getName()));
        assertFalse(screenOn());
    }

    private static Address oslo() {
        Address oslo = new Address("Oslo, Norway", false);
        oslo.setGeometry(new Geometry(new Location(59.91, 10.75)));
        return oslo;
    }

    /** Lock screen on, one saved place (Oslo, with no weather cached yet), ServiceLockScreen running. */
    private void turnedOnWithASavedPlace() throws Exception {
        // Lyon is not saved, so Oslo is the only saved place.
        WeatherService.usePlaces(
                new Place("Lyon", "France", "FR", 45.76, 4.84, "Europe/Paris", 68.0, "Drizzle"),
                new Place("Oslo", "Norway", "NO", 59.91, 10.75, "Europe/Oslo", 14.0, "Snow"));
        ShadowSettings.setCanDrawOverlays(true);
        Preference.addAddress(app, oslo());
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        // startService only records the request; runServices creates and starts the service.
        app.startService(new Intent(app, ServiceLockScreen.class));
        runServices();
    }

    /** The overlay after a screen-on, once the weather fetched over the service is shown. */
    private View shownWithWeather() {
        assertTrue(screenOn());
        View overlay = overlayOrNull();
        // Snow is the service's summary for Oslo, so seeing it means the fetch finished.
        Screen.waitFor(() -> Screen.texts(overlay).contains("Snow"));
        assertTrue(Screen.texts(overlay).toString(), Screen.texts(overlay).contains("Oslo, Norway"));
        return overlay;
    }

    /** Turns the screen on; whether the lock-screen overlay is then shown. */
    private boolean screenOn() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        runServices();
        return overlayOrNull() != null;
    }

    /** Runs, as the system would, the services the app asked to start or stop. */
    private void runServices() {
        // The first 100 ms lets receivers and posted work make their start and stop requests.
        Screen.run(100);
        // Services that stopped themselves are destroyed and dropped from running.
        running.values().removeIf(c -> {
            if (!shadowOf(c.get()).isStoppedBySelf()) return false;
            c.destroy();
            return true;
        });
        Intent intent;
        // Each stopService request destroys the controller kept for that class, if there is one.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> c = running.remove(intent.getComponent().getClassName());
            if (c != null) c.destroy();
        }
        // Starts run after stops, so a service both stopped and started in one call ends up
        // running as a fresh instance. Each class is created once, and every start request
        // delivers onStartCommand with flags 0 and start id 1.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> c = running.get(name);
            if (c == null) {
                c = Robolectric.buildService(serviceClass(name), intent).create();
                running.put(name, c);
            }
            c.withIntent(intent).startCommand(0, 1);
        }
        // A further 100 ms lets the started services act, such as adding the overlay window.
        Screen.run(100);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            // A service class that cannot be loaded fails the test.
            throw new AssertionError(e);
        }
    }

    private List<View> windowViews() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Copied, so callers keep a snapshot while windows are added or removed.
        return new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews());
    }

    private View overlayOrNull() {
        // The overlay is the first window whose tree holds the lock-screen pager.
        for (View v : windowViews()) if (v.findViewById(R.id.viewpager_lock_screen) != null) return v;
        return null;
    }

    /** A finger put down on the view at fromX and moved, 5 px every 5 ms as a quick swipe does, to toX, then lifted. */
    private static void drag(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        // One move per 5 px, truncated: a drag from 10 to 110 sends 20 moves, the last at 100 ms,
        // and lifts at 105 ms; under 5 px no move is sent.
        int steps = (int) Math.abs(toX - fromX) / 5;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= steps; i++) {
            // A dismissed view loses its parent, so the gesture stops there instead of touching a
            // removed window.
            if (view.getParent() == null) return;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 5 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / steps, y, 0));
        }
        if (view.getParent() == null) return;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 5 * steps + 5, MotionEvent.ACTION_UP, toX, y, 0));
        // Robolectric draws no frames, so it is left to the test to run the frames' computeScroll that
        // drives the views' settling animations.
        for (int frame = 0; frame < 30 && view.getParent() != null; frame++) {
            // Up to 30 frames of 16 ms, ending early once the view leaves its window.
            computeScroll(view);
            Screen.run(16);
        }
    }

    private static void computeScroll(View v) {
        // Every view in the tree is stepped, since the one that scrolls may be any child.
        v.computeScroll();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) computeScroll(((ViewGroup) v).getChildAt(i));
        }
    }

    @Test
    public void theOverlayShowsNewerWeatherOnceFetchedNoSpinnerWhenOfflineAndLeavesNoWindow() throws Exception {
        turnedOnWithASavedPlace();
        unlock(shownWithWeather());
        // Unlocking must leave no window of the system-overlay type at all.
        assertTrue("no overlay window left", windowViews().stream().noneMatch(v ->
                ((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY));

        // The kept weather is old and the service now says Drizzle: the kept Snow shows, then Drizzle.
        WeatherService.editForecast("Oslo", f -> f.getAsJsonObject("currently").addProperty("summary", "Drizzle"));
        // The cache key the lock screen reads for Oslo comes from getAddressId.
        String id = ApplicationModules.getAddressId(oslo());
        WeatherEntity kept = ApplicationModules.getInstance().getWeatherData(app, id);
        // At 16 minutes the kept weather counts as old, so the service is asked again and its
        // Drizzle replaces the kept Snow.
        kept.setUpdatedTime(System.currentTimeMillis() - 16 * 60000L);
        ApplicationModules.getInstance().saveWeatherData(app, id, kept);
        assertTrue(screenOn());
        View overlay = overlayOrNull();
        Screen.waitFor(() -> Screen.texts(overlay).contains("Drizzle"));
        unlock(overlay);

        // The network goes between the screen coming on and the overlay coming up.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // The screen-on receiver gets 100 ms before the network is dropped and the services run.
        Screen.run(100);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        runServices();
        View offline = overlayOrNull();
        assertTrue(Screen.texts(offline).toString(), Screen.texts(offline).contains("Drizzle"));
        // Offline, the overlay shows the kept Drizzle and no refresh spinner.
        assertFalse(((SwipeRefreshLayout) offline.findViewById(R.id.swipe_refresh_lock_screen)).isRefreshing());
    }

    @Test
    @Config(shadows = RefusedSystemOverlay.class)
    public void aSystemThatRefusesTheOverlayWindowsLeavesNoOverlayServiceRunning() throws Exception {
        turnedOnWithASavedPlace();
        // addView throws for the system-overlay type, so no overlay comes up.
        assertFalse(screenOn());
        runServices();
        // Another runServices handles any stop that follows the refused window; the LockScreen
        // service must not remain.
        assertFalse(running.containsKey(LockScreen.class.getName()));
    }

    /** A system that refuses the system-overlay window type, as newer ones do. */
    @Implements(className = "android.view.WindowManagerImpl", isInAndroidSdk = false)
    public static class RefusedSystemOverlay extends ShadowWindowManagerImpl {
        @Implementation
        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            // Only the system-overlay type is refused; other windows are added by the base shadow
            // as usual.
            if (((WindowManager.LayoutParams) params).type == WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY) {
                throw new WindowManager.BadTokenException("permission denied for window type 2006");
            }
            super.addView(view, params);
        }
    }

    /** Slides the overlay's unlock bar all the way. */
    private void unlock(View overlay) {
        View bar = overlay.findViewById(R.id.iv_unlock);
        drag(bar, bar.getHeight() / 2f, bar.getWidth());
        assertFalse(windowViews().contains(overlay));
        // Runs services so any stop requested on unlock takes effect before the test goes on.
        runServices();
    }
}
