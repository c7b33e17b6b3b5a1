/*
 * Launches the app as a returning user and checks the home pager, its detail screens and dialogs
 * against a fake weather service and preferences set per test. The @Before step gives the service
 * three places and gives Oslo and Cairo their own summaries and humidity. It also saves Oslo then
 * Cairo as places, so each page can be told apart by its texts. Tests start through startHome,
 * reach the page on screen with currentPage and wait on texts with waitShown. cache backdates
 * stored weather, setOnline switches the network, and pullListener fires a pull-to-refresh.
 */
package com.selvovan.liveweatherradar.forecast.accurate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.utility.SharedPreference;
import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.adapters.WeatherPagerAdapter;
import com.selvovan.liveweatherradar.forecast.accurate.database.ApplicationModules;
import com.selvovan.liveweatherradar.forecast.accurate.database.Preference;
import com.selvovan.liveweatherradar.forecast.accurate.database.PreferenceHelper;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Address;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Geometry;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Location;
import com.selvovan.liveweatherradar.forecast.accurate.models.Pressure;
import com.selvovan.liveweatherradar.forecast.accurate.models.WindSpeed;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.WeatherEntity;
import com.selvovan.liveweatherradar.forecast.accurate.support.Screen;
import com.selvovan.liveweatherradar.forecast.accurate.support.WeatherService;
import com.selvovan.liveweatherradar.forecast.accurate.support.WeatherService.Place;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The home pager and the screens it opens, from the app's start, on places and forecasts made here. */
@RunWith(RobolectricTestRunner.class)
public class HomeWeatherTest {

    /**
     * The Robolectric application, used for preferences, saved places, the cache and system
     * services.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void places() throws Exception {
        // The service's temperatures are in °F: 68, 14 and 95 show as 20, -10 and 35 in Celsius.
        WeatherService.usePlaces(
                new Place("Lyon", "France", "FR", 45.76, 4.84, "Europe/Paris", 68.0, "Drizzle"),
                new Place("Oslo", "Norway", "NO", 59.91, 10.75, "Europe/Oslo", 14.0, "Snow"),
                new Place("Cairo", "Egypt", "EG", 30.04, 31.24, "Africa/Cairo", 95.0, "Clear"));
        // Distinct hour and day summaries and humidity let a detail screen or dialog be matched to
        // the page it came from; 0.91 shows as 91%.
        WeatherService.editForecast("Oslo", f -> label(f, "Snow showers", "Snowy day", 0.91));
        WeatherService.editForecast("Cairo", f -> label(f, "Sunny spells", "Sunny day", 0.12));
        // Marks the settings as remembered, which lets startHome move past the first screen
        // without tapping Done.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", context);
        // Saved Oslo then Cairo, the order their pages follow in the pager.
        Preference.addAddress(context, place("Oslo, Norway", 59.91, 10.75));
        Preference.addAddress(context, place("Cairo, Egypt", 30.04, 31.24));
    }

    private static void label(JsonObject forecast, String hourSummary, String daySummary, double humidity) {
        // Every hour and day entry gets the same summary, so whichever row is opened shows it.
        for (JsonElement h : forecast.getAsJsonObject("hourly").getAsJsonArray("data")) {
            h.getAsJsonObject().addProperty("summary", hourSummary);
        }
        for (JsonElement d : forecast.getAsJsonObject("daily").getAsJsonArray("data")) {
            d.getAsJsonObject().addProperty("summary", daySummary);
        }
        forecast.getAsJsonObject("currently").addProperty("humidity", humidity);
    }

    private static Address place(String name, double lat, double lng) {
        Address a = new Address();
        a.setFormatted_address(name);
        a.setGeometry(new Geometry(new Location(lat, lng)));
        return a;
    }

    /** Starts the app from its launcher, as a returning user (settings remembered). */
    private Activity startHome(boolean currentLocation) throws Exception {
        // With true the looked-up place, Lyon, gets the first page; with false the pager opens on
        // the first saved place, Oslo, as the tests that pass false show.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", currentLocation, context);
        Activity settings = Screen.launchApp();
        Activity home = Screen.next(settings);
        Screen.waitFor(() -> home.findViewById(R.id.progress_loading).getVisibility() == View.GONE); // the splash's end
        return home;
    }

    private static List<String> shown(Activity a) {
        return Screen.texts(a.getWindow().getDecorView());
    }

    private static void waitShown(Activity a, String... texts) {
        try {
            // Waits until all wanted texts show at the same time, not one after another.
            Screen.waitFor(() -> shown(a).containsAll(List.of(texts)));
        } catch (AssertionError e) {
            // Rethrown with the texts actually on screen, so a failure shows what was there
            // instead.
            throw new AssertionError("wanted " + List.of(texts) + " among " + shown(a), e);
        }
    }

    private static View currentPage(Activity home) {
        ViewPager pager = home.findViewById(R.id.pager);
        // Takes the view of the adapter's fragment at the pager's current position.
        return ((WeatherPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    /** Whether the detail screen shown hides the home screen: opaque, over the home toolbar and page. */
    private static boolean coversHome(Activity home) {
        // The detail screen is the first child of fragment_container, where the detail fragments
        // are placed.
        View detail = ((ViewGroup) home.findViewById(R.id.fragment_container)).getChildAt(0);
        Rect cover = new Rect(), toolbar = new Rect(), page = new Rect();
        detail.getGlobalVisibleRect(cover);
        home.findViewById(R.id.toolbar).getGlobalVisibleRect(toolbar);
        currentPage(home).getGlobalVisibleRect(page);
        // Covering needs an opaque background and a visible area holding both the toolbar's and
        // the current page's, so no part of home shows through or around it.
        return detail.getBackground() != null && detail.getBackground().getOpacity() == PixelFormat.OPAQUE
                && cover.contains(toolbar) && cover.contains(page);
    }

    private static void back(Activity a) {
        // Press and release are both sent, since Back is acted on when the key comes up.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Screen.run(300);
    }

    /** Caches a place's weather as the app does, with the current temperature (F) and age given. */
    private void cache(String place, double temperature, int minutesOld) throws Exception {
        // The stub path is relative to the working directory, so the tests run from the module
        // folder; only the current temperature is changed.
        JsonObject forecast = JsonParser.parseString(new String(Files.readAllBytes(
                new File("stubs/service-data/berlin.json").toPath()))).getAsJsonObject();
        forecast.getAsJsonObject("currently").addProperty("temperature", temperature);
        WeatherEntity weather = WeatherUtils.parseWeatherEntity(forecast.toString());
        // Backdates the update time: 40 minutes puts it 40 × 60000 = 2,400,000 ms before now,
        // which the tests treat as stale, while 20 minutes stays fresh.
        weather.setUpdatedTime(System.currentTimeMillis() - minutesOld * 60000L);
        // Stored under the place's name, the key the page for that place reads.
        ApplicationModules.getInstance().saveWeatherData(context, place, weather);
    }

    private static SwipeRefreshLayout.OnRefreshListener pullListener(View page) throws Exception {
        // mListener is private in SwipeRefreshLayout, so reflection fetches it, and calling
        // onRefresh does what the pull gesture would; this depends on the support library's field
        // name.
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) f.get(page.findViewById(R.id.swipe_refresh_layout));
    }

    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network when online, none when offline; only the shadow changes, so
        // the app learns of it on its next check or a connectivity broadcast.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void pagerShowsTheCurrentPlaceThenTheSavedOnesThenTheAdAndWraps() throws Exception {
        Activity home = startHome(true);
        ViewPager pager = home.findViewById(R.id.pager);
        // Lyon first because startHome(true) puts the looked-up place first.
        waitShown(home, "Lyon,France", "20", "Drizzle");
        Screen.swipe(pager, true);
        waitShown(home, "Oslo, Norway", "-10", "Snow");
        Screen.swipe(pager, true);
        waitShown(home, "Cairo, Egypt", "35", "Clear");
        Screen.swipe(pager, true);
        // After the saved places comes an ad page; one more swipe wraps to Lyon.
        waitShown(home, home.getString(R.string.txt_advertisement));
        Screen.swipe(pager, true);
        waitShown(home, "Lyon,France", "20", "Drizzle");
        // After the wrap Lyon sits at position 1, and a backward swipe from it reaches the ad at
        // position 4.
        assertEquals(1, pager.getCurrentItem());
        Screen.swipe(pager, false);
        waitShown(home, home.getString(R.string.txt_advertisement));
        assertEquals(4, pager.getCurrentItem());
        assertTrue(home.findViewById(R.id.indicatorHome).isShown());
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp") // a phone's screen, tall enough for a whole detail row
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // images and text drawn as on a device
    public void detailScreensShowTheirPagesDataAndBackReturnsToIt() throws Exception {
        Activity home = startHome(true);
        ViewPager pager = home.findViewById(R.id.pager);
        waitShown(home, "Lyon,France", "20");
        Screen.swipe(pager, true);
        waitShown(home, "Oslo, Norway", "-10");

        // This dialog's humidity is the 0.91 that @Before set for Oslo.
        currentPage(home).findViewById(R.id.tv_detail_weather_detail).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("91%", ((TextView) dialog.findViewById(R.id.tvHumidity)).getText().toString());
        dialog.findViewById(R.id.iv_close_dialog).performClick();
        assertFalse(dialog.isShowing());

        currentPage(home).findViewById(R.id.llMoreDay).performClick();
        // Snowy day is the day summary @Before gave Oslo, so this screen belongs to Oslo's page.
        waitShown(home, "Oslo, Norway", "Snowy day", "Cloud cover 0%", "UV index 0", "Moon phase Waxing crescent");
        assertTrue(coversHome(home));
        back(home);
        // Back must remove the detail screen, not leave it behind the page.
        assertFalse(shown(home).contains("Snowy day"));
        waitShown(home, "Oslo, Norway", "-10");

        currentPage(home).findViewById(R.id.llMoreHour).performClick();
        waitShown(home, "Oslo, Norway", "Snow showers");
        assertTrue(coversHome(home));
        back(home);
        assertFalse(shown(home).contains("Snow showers"));

        RecyclerView days = currentPage(home).findViewById(R.id.rvDay);
        // The second day row opens the hourly detail, matched by Oslo's hour summary.
        days.getChildAt(1).findViewById(R.id.rl_day_of_week).performClick();
        waitShown(home, "Oslo, Norway", "Snow showers");
        assertTrue(coversHome(home));
        back(home);
        assertFalse(shown(home).contains("Snow showers"));
        waitShown(home, "Oslo, Norway", "-10");
    }

    @Test
    public void pageShowsAFreshCacheLoadsAStaleOneInTheChosenUnitsAndReloadsOnPull() throws Exception {
        // A "true" KEY_TEMPERATURE shows °F, so cached and service values show as set,
        // unconverted.
        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE", "true", context);
        SharedPreference.setString(context, "WIND_SPEED_UNIT", WindSpeed.Ms.toString());
        // Oslo's cache is 20 minutes old and is kept; Cairo's is 40 minutes old and gets replaced
        // by the service's 95 °F.
        cache("Oslo, Norway", 50.0, 20);
        cache("Cairo, Egypt", 41.0, 40);
        Activity home = startHome(false);
        ViewPager pager = home.findViewById(R.id.pager);
        waitShown(home, "Oslo, Norway", "50", "F", "2 m/s");
        Screen.swipe(pager, true);
        waitShown(home, "Cairo, Egypt", "95", "Clear");
        WeatherEntity cached = ApplicationModules.getInstance().getWeatherData(context, "Cairo, Egypt");
        assertEquals(95.0, cached.getCurrently().getTemperature(), 0.01);
        // The reload rewrote Cairo's cache with an update time inside the last minute.
        assertTrue(System.currentTimeMillis() - cached.getUpdatedTime() < 60000);
        Screen.swipe(pager, false);
        waitShown(home, "Oslo, Norway", "50");
        // Coming back to Oslo fetched nothing, as its cache still holds 50.
        assertEquals(50.0, ApplicationModules.getInstance().getWeatherData(context, "Oslo, Norway")
                .getCurrently().getTemperature(), 0.01);
        // A pull fetches even over a fresh cache; 14 °F and Snow are the service's values for
        // Oslo.
        pullListener(currentPage(home)).onRefresh();
        waitShown(home, "Oslo, Norway", "14", "Snow");
    }

    @Test
    public void offlineThePageShowsItsCacheAndAToastThenReloadsWhenTheNetworkReturns() throws Exception {
        // A stale cache, 40 minutes old, with no network.
        cache("Oslo, Norway", 50.0, 40);
        setOnline(false);
        Activity home = startHome(false);
        // The cached 50 °F in Celsius: (50 − 32) × 5/9 = 10.
        waitShown(home, "Oslo, Norway", "10");
        // The latest dialog is the app's no-network notice, shown together with the toast.
        Dialog networkDialog = ShadowDialog.getLatestDialog();
        assertTrue(networkDialog.isShowing());
        assertEquals(home.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        setOnline(true);
        // setOnline alone does not reach the app; this broadcast tells it the network is back,
        // after which it reloads and closes the notice.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitShown(home, "Oslo, Norway", "-10", "Snow");
        assertFalse(networkDialog.isShowing());
    }

    @Test
    public void theCurrentConditionsDialogShowsTheRainChanceAndTheWindWithItsSpeed() throws Exception {
        // A 0.4 rain chance on Lyon's current conditions, expected as text ending in " 40%".
        WeatherService.editForecast("Lyon", f -> {
            f.getAsJsonObject("currently").addProperty("precipType", "rain");
            f.getAsJsonObject("currently").addProperty("precipProbability", 0.4);
        });
        Activity home = startHome(true);
        waitShown(home, "Lyon,France", "20");
        currentPage(home).findViewById(R.id.tv_detail_currently).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String rain = ((TextView) dialog.findViewById(R.id.tv_rain_probability)).getText().toString();
        assertTrue(rain, rain.endsWith(" 40%"));
        assertEquals("N 8 km/h", ((TextView) dialog.findViewById(R.id.tvWind)).getText().toString());
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp")
    public void inchesOfMercuryShowHundredthsAndRecycledHourRowsShowTheirOwnRainOrSnowIcon() throws Exception {
        SharedPreference.setString(context, "PRESSURE_UNIT", Pressure.inHg.toString());
        // The first hour is snow and each later hour rain, so only the top row may show the snow
        // icon.
        WeatherService.editForecast("Lyon", f -> {
            JsonArray hours = f.getAsJsonObject("hourly").getAsJsonArray("data");
            for (int i = 0; i < hours.size(); i++) hours.get(i).getAsJsonObject().addProperty("precipType", i == 0 ? "snow" : "rain");
        });
        Activity home = startHome(true);
        waitShown(home, "Lyon,France", "20");
        // Inches of mercury keep two decimals: 1012 hPa × 0.02953 ≈ 29.88.
        assertEquals("29.88 inHg", ((TextView) currentPage(home).findViewById(R.id.tvPressure)).getText().toString()); // 1012 hPa
        currentPage(home).findViewById(R.id.llMoreHour).performClick();
        // The hourly list fills after the detail screen is added, so the test waits for rows.
        Screen.waitFor(() -> home.findViewById(R.id.lvHour) != null && ((ListView) home.findViewById(R.id.lvHour)).getChildCount() > 0);
        ListView hours = home.findViewById(R.id.lvHour);
        assertEquals(R.drawable.ic_snow_probability, rainIcon(hours.getChildAt(0)));
        while (hours.getFirstVisiblePosition() == 0) hours.scrollListBy(hours.getHeight() / 2); // the snowy hour's row is reused
        // After the scroll, rows on screen reuse views that once showed the snowy hour; each must
        // now show the rain icon and a pressure with two decimals.
        Screen.run(300);
        for (int i = 0; i < hours.getChildCount(); i++) {
            assertEquals(R.drawable.ic_rain_probability, rainIcon(hours.getChildAt(i)));
            String pressure = ((TextView) hours.getChildAt(i).findViewById(R.id.tvPressure)).getText().toString();
            assertTrue(pressure, pressure.matches("Pressure +\\d\\d\\.\\d\\d inHg"));
        }
    }

    private static int rainIcon(View row) {
        // getCreatedFromResId tells which drawable resource the icon was loaded from.
        return shadowOf(((ImageView) row.findViewById(R.id.ivIconRainChanceDetail)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aSavedPlacesPageDatesItsOwnDayInTheDevicesDateFormat() throws Exception {
        // The app has no date format of its own, so it takes the device's.
        Settings.System.putString(context.getContentResolver(), Settings.System.DATE_FORMAT, "yyyy.MM.dd");
        // Oslo's data 14 h ahead of UTC, the device 12 h behind it: their days always differ.
        WeatherService.editForecast("Oslo", f -> f.addProperty("offset", 14));
        // The default zone is JVM-wide, so it is saved and restored in finally to keep it out of
        // other tests.
        TimeZone deviceZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-12:00"));
        try {
            Activity home = startHome(true);
            waitShown(home, "Lyon,France");
            Screen.swipe(home.findViewById(R.id.pager), true);
            // The expected text is today at Oslo's offset, UTC+14, in the device's format with the
            // day name first.
            String day = ZonedDateTime.now(ZoneOffset.ofHours(14)).format(DateTimeFormatter.ofPattern("EEE yyyy.MM.dd", Locale.US));
            waitShown(home, "Oslo, Norway", day);
        } finally {
            TimeZone.setDefault(deviceZone);
        }
    }

    @Test
    public void aDayRowsDetailDialogDatesTheDayInTheDevicesDateFormat() throws Exception {
        // The app has no date format of its own, so it takes the device's.
        Settings.System.putString(context.getContentResolver(), Settings.System.DATE_FORMAT, "yyyy.MM.dd");
        Activity home = startHome(true);
        waitShown(home, "Lyon,France", "20");
        currentPage(home).findViewById(R.id.llMoreDay).performClick();
        // Waits for the day list to have rows before tapping the first row's detail.
        Screen.waitFor(() -> home.findViewById(R.id.lvDay) != null && ((ListView) home.findViewById(R.id.lvDay)).getChildCount() > 0);
        ((ListView) home.findViewById(R.id.lvDay)).getChildAt(0).findViewById(R.id.tv_detail_weather_item).performClick();
        String date = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvTimeHour)).getText().toString();
        // Only the shape is checked, four digits, dot, two, dot, two, since the day depends on
        // when the test runs.
        assertTrue(date, date.matches("\\d{4}\\.\\d\\d\\.\\d\\d"));
    }
}
