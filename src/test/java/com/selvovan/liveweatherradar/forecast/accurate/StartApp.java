package com.selvovan.liveweatherradar.forecast.accurate;

import android.app.Activity;
import android.view.View;

import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.support.Screen;
import com.selvovan.liveweatherradar.forecast.accurate.support.WeatherService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start, as a user runs it (README): the stand-in service on this machine, the launcher
 * activity from the manifest, the first-run settings, Done, then the home screen. Prints each screen's
 * texts and writes a screenshot of the home screen to target/home-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The local weather service has to answer before the launcher activity asks for the IP
        // place and its forecast.
        WeatherService.start();
        Activity settings = Screen.launchApp();
        // Two seconds let the first-run settings screen finish loading before its texts are
        // printed.
        Screen.run(2000);
        System.out.println("== First-run settings: " + Screen.texts(settings.getWindow().getDecorView()));

        settings.findViewById(R.id.tvDone).performClick();
        Activity home = Screen.next(settings);
        // A unit letter on home means a temperature has been drawn, not just the empty layout.
        Screen.waitFor(() -> Screen.texts(home.getWindow().getDecorView()).contains("C")
                || Screen.texts(home.getWindow().getDecorView()).contains("F"));
        // The splash covers home until it goes; the screenshot would otherwise show only the
        // splash.
        Screen.waitFor(() -> home.findViewById(R.id.rl_splash).getVisibility() == View.GONE);
        System.out.println("== Home: " + Screen.texts(home.getWindow().getDecorView()));
        // Relative path, so the file lands under the working directory the tests run in.
        File shot = new File("target/home-screen.png");
        Screen.screenshot(home.getWindow().getDecorView(), shot);
        System.out.println("== Screenshot: " + shot.getAbsolutePath());
    }
}
