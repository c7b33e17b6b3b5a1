/*
 * Plays a first start: the settings screen is left with Done after a second of looper time. The
 * home screen that follows must show the looked-up place, Lyon, with its name, temperature and
 * summary.
 */
package com.selvovan.liveweatherradar.forecast.accurate;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.support.Screen;
import com.selvovan.liveweatherradar.forecast.accurate.support.WeatherService;
import com.selvovan.liveweatherradar.forecast.accurate.support.WeatherService.Place;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @Test
    public void firstStartEndsOnHomeWithTheLookedUpPlaceAndItsWeather() throws Exception {
        WeatherService.usePlaces(
                new Place("Lyon", "France", "FR", 45.76, 4.84, "Europe/Paris", 68.0, "Drizzle"),
                new Place("Oslo", "Norway", "NO", 59.91, 10.75, "Europe/Oslo", 14.0, "Snow"));
        Activity settings = Screen.launchApp();
        Screen.run(1000);
        settings.findViewById(R.id.tvDone).performClick();

        Activity home = Screen.next(settings);
        // The "C" unit label appears once the weather has loaded, so the checks below do not race
        // the fetch.
        Screen.waitFor(() -> Screen.texts(home.getWindow().getDecorView()).contains("C"));
        List<String> shown = Screen.texts(home.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Lyon,France"));
        // The service's 68 °F in Celsius: (68 − 32) × 5/9 = 20.
        assertTrue(shown.toString(), shown.contains("20"));
        assertTrue(shown.toString(), shown.contains("Drizzle"));
    }
}
