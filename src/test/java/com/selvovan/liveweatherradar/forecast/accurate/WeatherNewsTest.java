package com.selvovan.liveweatherradar.forecast.accurate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.database.ApplicationModules;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.WeatherEntity;
import com.selvovan.liveweatherradar.forecast.accurate.news.GetDataService;
import com.selvovan.liveweatherradar.forecast.accurate.news.WeatherNewsHelper;
import com.selvovan.liveweatherradar.forecast.accurate.support.Screen;
import com.selvovan.liveweatherradar.forecast.accurate.support.WeatherService;
import com.selvovan.liveweatherradar.forecast.accurate.support.WeatherService.Place;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;
import java.util.TimeZone;

/** Daily weather news: a screen-on shows the current place's weather over other apps, once a day from 5 h. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class WeatherNewsTest {

    /**
     * Milliseconds, to match System.currentTimeMillis and the offsets given to setOffset.
     */
    private static final long HOUR = 3600000L, DAY = 24 * HOUR;
    /**
     * TimeZone.setDefault is JVM-wide, so the zone found at construction is put back after each
     * test.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(deviceZone);
    }

    @Test
    public void screenOnNextMorningShowsTheCurrentPlacesWeatherOnce() throws Exception {
        WeatherService.usePlaces(
                new Place("Lyon", "France", "FR", 45.76, 4.84, "Europe/Paris", 68.0, "Drizzle"),
                new Place("Oslo", "Norway", "NO", 59.91, 10.75, "Europe/Oslo", 14.0, "Snow"));
        // Installed and first started late in the evening.
        long evening = setClock(23, -17 * HOUR);
        // The application context that receives the screen-on broadcasts and holds the
        // preferences.
        Context context = RuntimeEnvironment.getApplication();
        Activity home = firstStartToHome();

        // Weather news on from the drawer; the overlay prompt's Grant opens the system setting, where it is allowed.
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
        home.findViewById(R.id.tg_daily_weather_news).performClick();
        // Turning the toggle on with no overlay permission yet shows this prompt.
        MaterialDialog prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
        prompt.getActionButton(DialogAction.POSITIVE).performClick();
        // Grant only opens the overlay permission setting; the test then allows overlays itself.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(home).getNextStartedActivity().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // Install day already counts as the day's showing, so a screen-on that evening starts
        // nothing.
        assertFalse("news already shown on the day of install", screenOnStartsNews());

        // The next morning (the evening's weather, long out of date by then, is dropped) the screen turns on.
        setOffset(evening + 10 * HOUR);
        // commit writes at once, so the removal is in place before the broadcast below is handled.
        context.getSharedPreferences(context.getPackageName() + "_preferences", 0).edit()
                .remove("com.selvovan.liveweatherradarWEATHER_DATA").commit();
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Screen.run(200);
        GetDataService service = Screen.startedService(GetDataService.class);
        assertNotNull("no news service started", service);
        // The prompt is still the latest dialog until the news card opens over it.
        Screen.waitFor(() -> ShadowDialog.getLatestDialog() != prompt);
        Dialog news = ShadowDialog.getLatestDialog();
        // Lets the card's views take their texts before they are read.
        Screen.run(200);
        List<String> shown = Screen.texts(news.getWindow().getDecorView());
        // Lyon now 68 °F = 20 °C, Drizzle; the day 48 °F / 36 °F = 9 / 2 °C (the sample's first day).
        for (String s : new String[] {"Lyon,France", "20", "C", "9", "2", "Drizzle",
                "Turning this off means you will no longer receive this feature. App settings", "OK, got it"}) {
            assertTrue(s + " not in " + shown, shown.contains(s));
        }
        // No ad has loaded: the card is as tall as its content (285 dp with the turn-off hint), no room kept for one.
        assertEquals(Math.round(285 * context.getResources().getDisplayMetrics().density),
                news.findViewById(R.id.iv_background_weather_news).getHeight());
        // OK closes the card and the service stops itself; a later screen-on that day starts
        // nothing.
        news.findViewById(R.id.btn_got_it).performClick();
        Screen.run(200);
        assertFalse(news.isShowing());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse("shown a second time that day", screenOnStartsNews());
    }

    @Test
    public void screenOnStartsNewsOnlyFrom5hWithTheFeatureOnAndOverlaysAllowed() {
        Context context = RuntimeEnvironment.getApplication();
        WeatherNewsHelper.setWeatherNewsEnabled(context, true);
        ShadowSettings.setCanDrawOverlays(true);
        // The offset stays within [-12 h, 12 h), so only the hour of the clock changes between
        // these cases.
        setClock(4, -12 * HOUR);
        assertFalse("before 5 h", screenOnStartsNews());
        setClock(5, -12 * HOUR);
        // 5 h passes the time rule, so each following check turns off just one condition.
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse("without overlay permission", screenOnStartsNews());
        ShadowSettings.setCanDrawOverlays(true);
        WeatherNewsHelper.setWeatherNewsEnabled(context, false);
        assertFalse("feature off", screenOnStartsNews());
        WeatherNewsHelper.setWeatherNewsEnabled(context, true);
        assertTrue("from 5 h, on and allowed", screenOnStartsNews());
    }

    /** Starts the app as a new user does: the first-run screen's Done, then home with the IP place's weather. */
    private static Activity firstStartToHome() throws Exception {
        Activity settings = Screen.launchApp();
        Screen.run(1000);
        settings.findViewById(R.id.tvDone).performClick();
        Activity home = Screen.next(settings);
        Screen.waitFor(() -> Screen.texts(home.getWindow().getDecorView()).contains("Lyon,France"));
        return home;
    }

    /** Turns the screen on; whether the app then asked to start the news service. */
    private static boolean screenOnStartsNews() {
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        boolean started = false;
        // Drains every started service, so the next call sees only what its own screen-on started.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // Any GetDataService among them counts, whatever else was started.
            started |= GetDataService.class.getName().equals(i.getComponent().getClassName());
        }
        return started;
    }

    /** Sets the device's time zone so that its clock now reads the given hour; the offset lies in [from, from + 24 h). */
    private static long setClock(int hour, long from) {
        // Whole minutes, rounded so that the clock reads just past the hour, not just before it.
        long offset = Math.floorDiv(hour * HOUR - System.currentTimeMillis() % DAY, 60000) * 60000 + 60000;
        while (offset < from) offset += DAY;
        while (offset >= from + DAY) offset -= DAY;
        // Example: at 10:30:20 UTC with hour 23, 23 h minus 10 h 30 min 20 s floors to 12 h 29
        // min, plus one minute is 12 h 30 min; from -17 h the range is [-17 h, 7 h), so it becomes
        // -11 h 30 min and the clock reads 23:00:20 the day before.
        return setOffset(offset);
    }

    /**
     * The offset must lie within ±23:59 to form a GMT±hh:mm ID.
     */
    private static long setOffset(long offset) {
        long m = Math.abs(offset) / 60000;
        // Whole minutes of the absolute offset; for example, -11 h 30 min gives "GMT-11:30".
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", m / 60, m % 60)));
        return offset;
    }

    @Test
    public void aFreshInstallWithOverlaysAllowedShowsNoNewsAsTheDrawerShowsItOff() {
        // Only overlays are allowed, and the clock is past 5 h; the feature itself is left at its
        // default.
        ShadowSettings.setCanDrawOverlays(true);
        setClock(12, -12 * HOUR);
        assertFalse("news started though never turned on", screenOnStartsNews());
    }

    @Test
    public void aCachedForecastWithoutItsDaysShowsNoCardAndAWholeOneShowsAsCachedKeepingItsTime() throws Exception {
        WeatherService.usePlaces(
                new Place("Lyon", "France", "FR", 45.76, 4.84, "Europe/Paris", 41.0, "Clear"),
                new Place("Oslo", "Norway", "NO", 59.91, 10.75, "Europe/Oslo", 14.0, "Snow"));
        // The evening offset lies below 7 h, so evening + 10 h stays below 17 h, still a valid GMT
        // offset.
        long evening = setClock(23, -17 * HOUR);
        Context context = RuntimeEnvironment.getApplication();
        firstStartToHome();
        WeatherNewsHelper.setWeatherNewsEnabled(context, true);
        ShadowSettings.setCanDrawOverlays(true);
        setOffset(evening + 10 * HOUR);

        // The next morning the fresh cache lacks its daily block (a reply may leave a block out): no card.
        WeatherEntity whole = ApplicationModules.getInstance().getWeatherData(context, "CURRENT_ADDRESS");
        // A Gson round trip removes the daily block while leaving the rest of the cached forecast
        // unchanged.
        JsonObject noDays = new Gson().toJsonTree(whole).getAsJsonObject();
        noDays.remove("daily");
        ApplicationModules.getInstance().saveWeatherData(context, "CURRENT_ADDRESS", new Gson().fromJson(noDays, WeatherEntity.class));
        Dialog before = ShadowDialog.getLatestDialog();
        GetDataService service = screenOnNewsService();
        // The same latest dialog means no card was opened for the forecast without its days.
        assertSame("a card shown with nothing in it", before, ShadowDialog.getLatestDialog());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // The whole forecast, cached ten minutes ago: the card shows it (41 °F = 5 °C, as "05") and the cache keeps its time.
        long tenMinutesAgo = System.currentTimeMillis() - 10 * 60000;
        // Ten minutes is recent enough that the service shows the cache instead of fetching again,
        // so the saved time must come back unchanged.
        whole.setUpdatedTime(tenMinutesAgo);
        ApplicationModules.getInstance().saveWeatherData(context, "CURRENT_ADDRESS", whole);
        screenOnNewsService();
        Dialog news = ShadowDialog.getLatestDialog();
        // A new dialog, still showing, is the card for the whole forecast.
        assertTrue(news != before && news.isShowing());
        List<String> shown = Screen.texts(news.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("05") && shown.contains("Clear"));
        assertEquals(tenMinutesAgo, ApplicationModules.getInstance().getWeatherData(context, "CURRENT_ADDRESS").getUpdatedTime());
    }

    /** Turns the screen on and starts, as the system does, the news service that the app asks for. */
    private static GetDataService screenOnNewsService() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Screen.run(200);
        GetDataService service = Screen.startedService(GetDataService.class);
        assertNotNull("no news service started", service);
        Screen.run(200);
        return service;
    }
}
