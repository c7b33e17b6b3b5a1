/*
 * Robolectric tests of how unit and format settings reach the home screen: the first-run settings
 * screen, the unit dialog and the drawer toggles. Each choice is checked on screen and checked
 * again after the home screen is destroyed and the app is started from the launcher. The helpers
 * work together: shown scrolls every ScrollView to its top and collects the texts, waitShown waits
 * until some texts appear, and pick lays out the last dialog's list and clicks a row. firstRun
 * walks the first-run screen and builds MainActivity from the intent it started, and restart
 * relaunches the app. The last pure test checks the conversions and date formatting directly.
 */
package com.selvovan.liveweatherradar.forecast.accurate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.view.ViewGroup;

import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.activities.SettingActivity;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.DateFormatter;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;
import com.utility.SharedPreference;
import com.selvovan.liveweatherradar.forecast.accurate.support.Screen;
import com.selvovan.liveweatherradar.forecast.accurate.support.WeatherService;
import com.selvovan.liveweatherradar.forecast.accurate.support.WeatherService.Place;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

/** Settings and units, as a user sets them: first-run screen, unit dialog, drawer toggles. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class SettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Before each test the stub serves Lyon, then Oslo. Tests that need other places replace them
     * at their start.
     */
    @Before
    public void places() throws Exception {
        WeatherService.usePlaces(
                new Place("Lyon", "France", "FR", 45.76, 4.84, "Europe/Paris", 68.0, "Drizzle"),
                new Place("Oslo", "Norway", "NO", 59.91, 10.75, "Europe/Oslo", 14.0, "Snow"));
    }

    /**
     * This is the intent the app's icon would send. On later launches the activity it names must
     * finish at once and hand on to the next screen, as restart checks.
     */
    private Intent launcher() {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** The texts on screen, the pages scrolled to their top as a user would to read them. */
    private static List<String> shown(Activity a) {
        scrollUp(a.getWindow().getDecorView());
        return Screen.texts(a.getWindow().getDecorView());
    }

    /**
     * Walks the whole view tree and resets every ScrollView to (0, 0). Other view groups are only
     * descended into.
     */
    private static void scrollUp(View v) {
        if (v instanceof android.widget.ScrollView) v.scrollTo(0, 0);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) scrollUp(((ViewGroup) v).getChildAt(i));
        }
    }

    /** Waits until the screen shows all the given texts. */
    private static void waitShown(Activity a, String... texts) {
        // On timeout the error is thrown again with the texts on screen at that moment, so a
        // failure shows what was there instead.
        try {
            Screen.waitFor(() -> shown(a).containsAll(java.util.Arrays.asList(texts)));
        } catch (AssertionError e) {
            throw new AssertionError("shown: " + shown(a), e);
        }
    }

    /** Picks the given row of the single-choice list in the dialog shown last. */
    private static void pick(int row) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = findList(dialog.getWindow().getDecorView());
        // The list is measured at exactly 1000 px wide and at most 2000 px high, then laid out, so
        // its rows exist as children before one is clicked. Rows count from 0, so pick(2) clicks
        // the third entry.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, 2000);
        list.getChildAt(row).performClick();
        Screen.run(200);
    }

    /**
     * Depth-first search that returns the first RecyclerView met, or null when the tree has none.
     */
    private static RecyclerView findList(View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView r = findList(((ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    /** Starts the app from the launcher through the first-run settings, as set by the given clicks. */
    private ActivityController<MainActivity> firstRun(int... clicks) throws Exception {
        // Clicks each given view id in order on the first-run screen, presses Done, then builds
        // the home activity from the intent Done started and takes it through full setup.
        Activity settings = Screen.launch(launcher());
        Screen.run(1000);
        for (int id : clicks) settings.findViewById(id).performClick();
        settings.findViewById(R.id.tvDone).performClick();
        return Robolectric.buildActivity(MainActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
    }

    /** Closes the home screen and starts the app again from the launcher. */
    private Activity restart(ActivityController<MainActivity> home) throws Exception {
        // The home screen is taken down first, so whatever shows after the relaunch must come from
        // stored settings, not from a live screen.
        home.pause().stop().destroy();
        Activity again = Screen.launch(launcher());
        assertTrue(again.isFinishing());
        return Screen.next(again);
    }

    private static boolean noAmPm(Activity a) {
        // A 24-hour clock is told apart here only by no shown text ending in AM or PM.
        return shown(a).stream().noneMatch(t -> t.endsWith("AM") || t.endsWith("PM"));
    }

    private static int homeImage(Activity a) {
        // Returns the resource id the home image's drawable was made from. Tests compare it with
        // R.drawable.nobg to tell whether the background is hidden.
        return shadowOf(((ImageView) a.findViewById(R.id.ivHome)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void firstRunChoicesShowOnHomeAndSurviveRestart() throws Exception {
        Activity settings = Screen.launch(launcher());
        Screen.run(1000);
        // Switching temperature and picking m/s means Lyon's 68 shows as 68 with F, and its wind
        // shows as 2 m/s, which is 8 km/h divided by 3.6, about 2.2, rounded down.
        settings.findViewById(R.id.tgTemperature_setting).performClick();
        settings.findViewById(R.id.rl_wind_speed_format).performClick();
        pick(2); // m/s
        settings.findViewById(R.id.tvDone).performClick();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        waitShown(first.get(), "Lyon,France", "F", "68", "2 m/s");

        // The same texts must come back after the restart, so the choices were stored and not only
        // held by the destroyed screen.
        waitShown(restart(first), "Lyon,France", "F", "68", "2 m/s");

        // A widget opens the settings screen, which passes its place on to the home screen.
        Activity fromWidget = Screen.launch(launcher().putExtra("KEY_LOCATION_WIDGET", "Oslo,Norway"));
        Intent next = shadowOf(fromWidget).getNextStartedActivity();
        // The place name and a has-widget flag set to true both travel on to the next screen as
        // extras.
        assertEquals("Oslo,Norway", next.getStringExtra("KEY_LOCATION_WIDGET"));
        assertTrue(next.getBooleanExtra("KEY_HAS_WIDGET", false));
    }

    @Test
    public void unitDialogChoicesShowOnHomeAndSurviveRestart() throws Exception {
        ActivityController<MainActivity> first = firstRun();
        MainActivity home = first.get();
        // Defaults with Lyon in Celsius: 68 °F shows as 20, since (68 − 32) × 5/9 = 20, wind as 8
        // km/h, pressure as 1012 mbar and precipitation as 0 mm.
        waitShown(home, "Lyon,France", "C", "20", "8 km/h", "1012 mbar", "0 mm");

        home.findViewById(R.id.ll_unit_settings).performClick();
        Screen.run(800);
        Dialog units = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        units.findViewById(R.id.tg_temperature).performClick();
        units.findViewById(R.id.tg_time_format).performClick(); // 12h, found on the device, to 24h
        units.findViewById(R.id.rl_distance_format).performClick();
        // Dialog rows count from 0, so 3 is the fourth entry of the list shown last.
        pick(3); // knot
        units.findViewById(R.id.rl_pressure_format).performClick();
        pick(1); // inHg
        units.findViewById(R.id.rl_precipitation_format).performClick();
        pick(1); // in
        units.findViewById(R.id.rl_date_format).performClick();
        pick(7); // dd.MM.yyyy, after the System entry
        units.findViewById(R.id.btn_done).performClick();
        Screen.run(500);

        // Weather restored from the cache, as after the dialog and a restart, shows in the device's zone.
        String date = ZonedDateTime.now(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        // 1012 mbar is about 29.88 inHg (1012 × 0.02953), and 8 km/h is about 4.3 knots, shown as
        // 4. The afternoon hour, 04:00 PM in 12-hour form, reads 16:00 in 24-hour form.
        String[] expected = {"Lyon,France", "F", "68", "4 knot", "29.88 inHg", "0 in", "16:00"};
        waitShown(home, expected);
        // Some shown text must end with today's date in dd.MM.yyyy, and none may end in AM or PM.
        assertTrue(shown(home).toString(), noAmPm(home) && shown(home).stream().anyMatch(t -> t.endsWith(date)));

        Activity home2 = restart(first);
        waitShown(home2, expected);
        assertTrue(shown(home2).toString(), noAmPm(home2) && shown(home2).stream().anyMatch(t -> t.endsWith(date)));
    }

    @Test
    public void drawerTogglesShowOnHomeAndSurviveRestart() throws Exception {
        ActivityController<MainActivity> first = firstRun();
        Activity home = first.get();
        // The time format here is 12-hour, so the hour appears as 04:00 PM.
        waitShown(home, "Lyon,France", "C", "20", "04:00 PM");

        // Three toggles: temperature to F, time to 24-hour, and a hidden background, which swaps
        // the home image to nobg.
        home.findViewById(R.id.tgTemperature).performClick();
        home.findViewById(R.id.tg_time_format_menu).performClick();
        home.findViewById(R.id.tg_hide_bg).performClick();
        waitShown(home, "F", "68", "16:00");
        assertTrue(noAmPm(home));
        assertEquals(R.drawable.nobg, homeImage(home));

        Activity home2 = restart(first);
        waitShown(home2, "Lyon,France", "F", "68", "16:00");
        assertEquals(R.drawable.nobg, homeImage(home2));
        home2.findViewById(R.id.tg_hide_bg).performClick();
        // Toggling the background again is checked only by the image no longer being nobg.
        assertTrue(homeImage(home2) != R.drawable.nobg);
    }

    @Test
    public void firstRunTakesFormatsFromDeviceAndUnitsFromCountry() throws Exception {
        WeatherService.usePlaces(
                new Place("Denver", "United States", "US", 39.74, -104.99, "America/Denver", 50.0, "Clear"),
                new Place("Lyon", "France", "FR", 45.76, 4.84, "Europe/Paris", 68.0, "Drizzle"));
        // The device is set to 24-hour time and day-first dates. For a US place the first-run
        // screen must take 24h from the device, but °F and mph from the country.
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
        Settings.System.putString(context.getContentResolver(), Settings.System.DATE_FORMAT, "dd.MM.yyyy");
        Activity settings = Screen.launch(launcher());
        waitShown(settings, "\u00b0F", "24h", "mph");
        settings.findViewById(R.id.tvDone).performClick();
        Activity home = Screen.next(settings);
        waitShown(home, "Denver,United States", "F", "50", "5 mph");
        // The regex wants a text ending in a space, then two digits, a dot, two digits, a dot and
        // four digits, the device's dd.MM.yyyy form.
        assertTrue(shown(home).toString(), noAmPm(home) && shown(home).stream().anyMatch(t -> t.matches(".* \\d\\d\\.\\d\\d\\.\\d{4}")));
    }

    @Test
    public void countriesWithoutFahrenheitKeepCelsiusAndUnknownOnesKeepAllDefaults() throws Exception {
        // The ZZ country code keeps every default, so the screen must show °C and km/h.
        WeatherService.usePlaces(new Place("Nowhere", "Nowhere", "ZZ", 10.0, 10.0, "UTC", 50.0, "Clear"));
        Activity unknown = Screen.launch(launcher());
        Screen.run(1500);
        waitShown(unknown, "\u00b0C", "km/h");

        // For the United Kingdom the screen must keep °C but show mph. At home 50 °F shows as 10,
        // since (50 − 32) × 5/9 = 10, with 5 mph wind and 0 in of precipitation.
        WeatherService.usePlaces(new Place("London", "United Kingdom", "GB", 51.5, -0.12, "Europe/London", 50.0, "Fog"));
        Activity british = Screen.launch(launcher());
        waitShown(british, "\u00b0C", "mph");
        british.findViewById(R.id.tvDone).performClick();
        waitShown(Screen.next(british), "London,United Kingdom", "C", "10", "5 mph", "0 in");
    }

    @Test
    public void unitConversionsAndDateFormats() {
        // The input 10 is read as mph: 16 km/h (16.09), 4 m/s (4.47), 9 knot (8.69) and 15 ft/s
        // (14.67) after rounding. An unknown unit name falls back to mph.
        String[][] wind = {{"Kmh", "16 km/h"}, {"Mph", "10 mph"}, {"Ms", "4 m/s"}, {"Knot", "9 knot"},
                {"Fts", "15 ft/s"}, {"Unknown", "10 mph"}};
        for (String[] w : wind) {
            SharedPreference.setString(context, "WIND_SPEED_UNIT", w[0]);
            assertEquals(w[1], WeatherUtils.formatWindSpeed(context, 10));
        }
        // 1013.25 hPa must give 760 mmHg and 29.92 inHg, and 1 inch must give 25.4 mm.
        assertEquals(760, Math.round(WeatherUtils.hpaToMmHg(1013.25)));
        assertEquals(29.92, WeatherUtils.hpaToInHg(1013.25), 0.01);
        assertEquals(25.4, WeatherUtils.inToMm(1), 0.01);
        // 212 °F must convert to 100 °C, and −40 must stay −40 on both scales.
        assertEquals(100, WeatherUtils.fahrenheitToCelsius(212), 1e-9);
        assertEquals(-40, WeatherUtils.fahrenheitToCelsius(-40), 1e-9);

        // Noon in UTC. The offset is added in milliseconds, so 14 hours moves it past midnight
        // into the next day.
        long noon = ZonedDateTime.of(2026, 3, 5, 12, 0, 0, 0, ZoneId.of("UTC")).toInstant().toEpochMilli();
        SharedPreference.setString(context, "DATE_FORMAT", "EEE, dd MMM yyyy");
        assertEquals("Thu, 05 Mar 2026", DateFormatter.formatDateWithOffset(context, noon, 0));
        // A day 14 hours ahead is already the next day.
        assertEquals("Fri, 06 Mar 2026", DateFormatter.formatDateWithOffset(context, noon, 14 * 3600000));
        // The SYSTEM_DATE_FORMAT value gives the device's own date style, here the month-first
        // form.
        SharedPreference.setString(context, "DATE_FORMAT", "SYSTEM_DATE_FORMAT");
        assertEquals("Mar 5, 2026", DateFormatter.formatDateWithOffset(context, noon, 0));
    }

    @Test
    public void choicesMadeBeforeLeavingTheFirstRunScreenSurviveTheReturn() throws Exception {
        WeatherService.usePlaces(new Place("Denver", "United States", "US", 39.74, -104.99, "America/Denver", 50.0, "Clear"));
        // The activity is built through a controller, so the test can pause, stop, restart and
        // resume it without finishing it.
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class, launcher()).setup();
        waitShown(settings.get(), "\u00b0F", "mph");
        settings.get().findViewById(R.id.tgTemperature_setting).performClick();
        settings.get().findViewById(R.id.rl_wind_speed_format).performClick();
        pick(2); // m/s
        // Another screen, as the overlay permission's, covers this one and the user comes back.
        settings.pause().stop().restart().resume();
        Screen.run(2000);
        // After the return the screen must still show °C and m/s, the user's choices, rather than
        // the °F and mph that come from the country.
        waitShown(settings.get(), "\u00b0C", "m/s");
    }
}
