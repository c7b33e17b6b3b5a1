/*
 * Robolectric tests of the radar screen: how it is reached from the home screen's drawer, which
 * map page it loads into its WebView, which overlay and unit each radar type gets, and how the
 * chosen type is kept between openings. Each test seeds places or saved addresses, starts
 * activities through the Screen helper, and reads what the WebView was given from its shadow.
 * openRadarFor saves a Lyon address and starts RadarActivity directly by address name, while
 * openRadarFromDrawer goes through the home screen's drawer. itemTitled finds a drop-menu row by
 * its title, so a menu must be open and laid out before it is searched.
 */
package com.selvovan.liveweatherradar.forecast.accurate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.d.radar.RadarFacade;
import com.selvovan.liveweatherradar.forecast.accurate.d.radar.RadarHelper;
import com.selvovan.liveweatherradar.forecast.accurate.models.Pressure;
import com.selvovan.liveweatherradar.forecast.accurate.models.WindSpeed;
import com.selvovan.liveweatherradar.forecast.accurate.radar.RadarActivity;
import com.utility.SharedPreference;
import com.selvovan.liveweatherradar.forecast.accurate.database.Preference;
import com.selvovan.liveweatherradar.forecast.accurate.database.PreferenceHelper;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Address;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Geometry;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Location;
import com.selvovan.liveweatherradar.forecast.accurate.support.Screen;
import com.selvovan.liveweatherradar.forecast.accurate.support.WeatherService;
import com.selvovan.liveweatherradar.forecast.accurate.support.WeatherService.Place;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RadarTest {

    @Test
    public void radarFromDrawerShowsThePlaceOfTheHomePageAndKeepsTheChosenType() throws Exception {
        // The stubbed weather service answers with these two places, and the home page is expected
        // to show Lyon, as the wait below checks.
        WeatherService.usePlaces(
                new Place("Lyon", "France", "FR", 45.76, 4.84, "Europe/Paris", 68.0, "Drizzle"),
                new Place("Oslo", "Norway", "NO", 59.91, 10.75, "Europe/Oslo", 14.0, "Snow"));
        Context context = RuntimeEnvironment.getApplication();
        // A second saved place, so a radar opened for another place than the home page's fails.
        Address oslo = new Address();
        oslo.setFormatted_address("Oslo, Norway");
        oslo.setGeometry(new Geometry(new Location(59.91, 10.75)));
        Preference.addAddress(context, oslo);

        // The app starts on the first-run settings screen, and pressing Done there starts the home
        // screen, which is taken as the next started activity.
        Activity settings = Screen.launchApp();
        Screen.run(1000);
        settings.findViewById(R.id.tvDone).performClick();
        Activity home = Screen.next(settings);
        Screen.waitFor(() -> Screen.texts(home.getWindow().getDecorView()).contains("Lyon,France"));
        Activity radar = openRadarFromDrawer(home);
        WebView map = radar.findViewById(R.id.web_view_radar);
        // The radar page is given to the WebView as inline data with a base URL, so its source is
        // read from the shadow and must hold the home page's coordinates, 45.76 and 4.84, not
        // Oslo's.
        String page = shadowOf(map).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("lat: 45.76, lon: 4.84"));
        assertEquals("Lyon,France", ((TextView) radar.findViewById(R.id.tv_address_radar)).getText().toString());

        radar.findViewById(R.id.iv_drop_menu).performClick();
        Screen.run(300);
        RecyclerView menu = radar.findViewById(R.id.rv_drop_menu);
        // The menu lists eight radar types, the same eight the overlay table in the next test
        // covers.
        assertEquals(8, menu.getAdapter().getItemCount());
        List<String> shown = Screen.texts(menu);
        assertTrue(shown.toString(), shown.contains("Wind") && shown.contains("Currents"));
        // Choosing a type does not load a new page: it sends a javascript: URL that switches the
        // overlay and sets its metric, here hPa. It also closes the menu and puts the type's name
        // on screen.
        itemTitled(menu, "Pressure").performClick();
        Screen.run(300);
        assertEquals("javascript:W.setOverlay('pressure');\nW.overlays.pressure.setMetric('hPa');\n",
                shadowOf(map).getLastLoadedUrl());
        assertTrue(Screen.texts(radar.getWindow().getDecorView()).contains("Pressure"));
        assertEquals(View.GONE, radar.findViewById(R.id.fr_drop_menu_radar).getVisibility());

        // Back finishes only the radar activity, and the home activity stays, so the drawer can
        // open the radar a second time.
        radar.findViewById(R.id.btn_back_radar).performClick();
        assertTrue(radar.isFinishing());

        // The reopened page already carries the pressure overlay in its source, and the stored
        // radar type reads PRESSURE, so the choice outlived the finished activity.
        Activity again = openRadarFromDrawer(home);
        page = shadowOf((WebView) again.findViewById(R.id.web_view_radar)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("W.setOverlay('pressure')") && page.contains("lat: 45.76, lon: 4.84"));
        assertTrue(Screen.texts(again.getWindow().getDecorView()).contains("Pressure"));
        assertEquals("PRESSURE", PreferenceHelper.getRadarType(context));
    }

    @Test
    public void eachTypeGetsItsOverlayAndTheUnitOfTheSettings() {
        Context context = RuntimeEnvironment.getApplication();
        // Columns: the stored type key, the overlay name used in the page script, and the metric
        // expected with default settings. The humidity overlay, rh, is the one type that expects
        // level 550h; the others expect surface. For HUMIDITY the page must hold
        // W.setOverlay('rh');, W.overlays.rh.setMetric('hPa'); and W.setLevel('550h');.
        String[][] metric = {{"WIND", "wind", "km/h"}, {"RAIN_SNOW", "rain", "hPa"}, {"TEMPERATURE", "temp", "°C"},
                {"CLOUDS", "clouds", "mm"}, {"HUMIDITY", "rh", "hPa"}, {"PRESSURE", "pressure", "hPa"},
                {"WAVES", "waves", "m"}, {"CURRENTS", "currents", "hPa"}};
        for (String[] c : metric) {
            // The result is checked as page text holding script lines, not as a URL, here for the
            // point 1.5, 2.5.
            String page = RadarFacade.buildMapUrl(context, c[0], 1.5, 2.5);
            assertTrue(c[0], page.contains("W.setOverlay('" + c[1] + "');")
                    && page.contains("W.overlays." + c[1] + ".setMetric('" + c[2] + "');")
                    && page.contains("W.setLevel('" + (c[1].equals("rh") ? "550h" : "surface") + "');"));
        }
        // With mph wind, hPa pressure and the temperature key set to true, the labels must read
        // mph, °F, in and ft, while pressure stays hPa as set.
        SharedPreference.setString(context, "WIND_SPEED_UNIT", WindSpeed.Mph.toString());
        SharedPreference.setString(context, "PRESSURE_UNIT", Pressure.hPa.toString());
        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE", "true", context);
        String[][] imperial = {{"WIND", "mph"}, {"TEMPERATURE", "°F"}, {"CLOUDS", "in"}, {"PRESSURE", "hPa"}, {"WAVES", "ft"}};
        for (String[] c : imperial) {
            assertEquals(c[0], c[1], RadarHelper.getUnitLabel(context, c[0]));
        }
    }

    @Test
    public void withNoStoredTypeThePageTheTitleAndTheMenuAreTemperature() throws Exception {
        // No radar type is stored in this test, so the page, the title and the stored type all
        // fall back to temperature.
        Activity radar = openRadarFor("Lyon,France");
        WebView map = radar.findViewById(R.id.web_view_radar);
        String page = shadowOf(map).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("W.setOverlay('temp');") && page.contains("lat: 45.76, lon: 4.84"));
        assertEquals("Temperature", ((TextView) radar.findViewById(R.id.tv_type_radar)).getText().toString());

        radar.findViewById(R.id.iv_drop_menu).performClick();
        Screen.run(300);
        assertEquals("TEMPERATURE", PreferenceHelper.getRadarType(radar));
        RecyclerView menu = radar.findViewById(R.id.rv_drop_menu);
        TextView temperature = itemTitled(menu, "Temperature").findViewById(R.id.tv_type_map_radar);
        // The selected type's row is drawn in black and every other row in white, so the text
        // colour marks the current choice.
        assertEquals(radar.getResources().getColor(R.color.black), temperature.getCurrentTextColor());
        TextView wind = itemTitled(menu, "Wind").findViewById(R.id.tv_type_map_radar);
        assertEquals(radar.getResources().getColor(R.color.white), wind.getCurrentTextColor());
    }

    @Test
    public void progressViewShowsWhileThePageLoadsAndGivesUpAfter90Seconds() throws Exception {
        Activity radar = openRadarFor("Lyon,France");
        WebView map = radar.findViewById(R.id.web_view_radar);
        View progress = radar.findViewById(R.id.rl_progress);
        WebViewClient client = shadowOf(map).getWebViewClient();
        // The WebView client is driven by hand: a page start shows the progress view and hides the
        // map, and a page finish does the reverse.
        client.onPageStarted(map, "about:blank", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.GONE, map.getVisibility());
        client.onPageFinished(map, "about:blank");
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, map.getVisibility());
        client.onPageStarted(map, "about:blank", null);
        // A second start with no finish keeps the progress showing at 89 seconds. One more second
        // reaches 90, and the screen then hides both the progress view and the map.
        ShadowLooper.idleMainLooper(89, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, progress.getVisibility());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.GONE, map.getVisibility());
    }

    @Test
    public void aPlaceThatIsNotFoundGetsNoPageUntilReloadedAtZeroZero() throws Exception {
        // Atlantis matches no saved address, so nothing is loaded and the address line stays
        // empty.
        Activity radar = openRadarFor("Atlantis");
        WebView map = radar.findViewById(R.id.web_view_radar);
        assertNull(shadowOf(map).getLastLoadDataWithBaseURL());
        assertEquals("", ((TextView) radar.findViewById(R.id.tv_address_radar)).getText().toString());

        // Reload then loads a page at 0.0, 0.0 even though no place was found.
        radar.findViewById(R.id.btn_radar_reload).performClick();
        Screen.run(100); // lets ButterKnife's click debounce, which is static, enable clicks again
        String page = shadowOf(map).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("lat: 0.0, lon: 0.0"));
    }

    /**
     * Saves a Lyon address on every call, then starts the radar directly with the given name as
     * the ADDRESS_NAME extra, so only that name decides which saved place the radar looks up.
     */
    private static Activity openRadarFor(String addressName) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Address lyon = new Address();
        lyon.setFormatted_address("Lyon,France");
        lyon.setGeometry(new Geometry(new Location(45.76, 4.84)));
        Preference.addAddress(context, lyon);
        Activity radar = Screen.launch(new Intent(context, RadarActivity.class).putExtra("ADDRESS_NAME", addressName));
        Screen.run(300);
        return radar;
    }

    /**
     * Opens the home drawer from its start edge, taps the weather radar entry and returns the
     * activity that tap started, after letting it run for a moment.
     */
    private static Activity openRadarFromDrawer(Activity home) throws Exception {
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
        Screen.run(300);
        home.findViewById(R.id.llWeatherRadar).performClick();
        Activity radar = Screen.next(home);
        Screen.run(300);
        return radar;
    }

    /**
     * Matches rows by the text of their title view among the children currently attached. A row
     * that is not laid out yet fails the test with an AssertionError naming the title.
     */
    private static View itemTitled(RecyclerView menu, String title) {
        for (int i = 0; i < menu.getChildCount(); i++) {
            View item = menu.getChildAt(i);
            if (title.equals(((TextView) item.findViewById(R.id.tv_type_map_radar)).getText().toString())) return item;
        }
        throw new AssertionError("no menu item " + title);
    }

    @Test
    public void aSavedPlaceIsFoundWhileTheCurrentLocationHasNoFixYet() throws Exception {
        // Current location on, as the first-run screen leaves it, before a fix of it is stored.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, RuntimeEnvironment.getApplication());
        // The radar must still find the saved Lyon address and load its page, even though current
        // location is switched on.
        Activity radar = openRadarFor("Lyon,France");
        String page = shadowOf((WebView) radar.findViewById(R.id.web_view_radar)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("lat: 45.76, lon: 4.84"));
        assertEquals("Lyon,France", ((TextView) radar.findViewById(R.id.tv_address_radar)).getText().toString());
    }

    @Test
    public void pressureMapTakesTheChosenPressureUnit() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The stored type is PRESSURE, so each opening loads the pressure overlay. Its metric
        // follows the pressure unit set just before, mmHg and then inHg, written by the unit's
        // toString.
        PreferenceHelper.setRadarType(context, "PRESSURE");
        for (Pressure unit : new Pressure[]{Pressure.mmHg, Pressure.inHg}) {
            SharedPreference.setString(context, "PRESSURE_UNIT", unit.toString());
            String page = shadowOf((WebView) openRadarFor("Lyon,France").findViewById(R.id.web_view_radar))
                    .getLastLoadDataWithBaseURL().data;
            assertTrue(page, page.contains("W.overlays.pressure.setMetric('" + unit + "');"));
        }
    }
}
