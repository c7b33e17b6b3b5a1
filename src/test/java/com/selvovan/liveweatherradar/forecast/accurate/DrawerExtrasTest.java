package com.selvovan.liveweatherradar.forecast.accurate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.support.Screen;
import com.selvovan.liveweatherradar.forecast.accurate.support.WeatherService;
import com.selvovan.liveweatherradar.forecast.accurate.support.WeatherService.Place;
import com.selvovan.liveweatherradar.forecast.accurate.widget_guide.AppWidgetsGuideActivity;
import com.utility.SharedPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrawerExtrasTest {

    @Test
    public void widgetGuideFromDrawerWalksFourStepsAndCloses() throws Exception {
        Activity home = startHome();
        Activity guide = tapInDrawer(home, R.id.ll_weather_widgets);
        assertEquals(AppWidgetsGuideActivity.class, guide.getClass());
        int[] texts = {R.string.lbl_guide_app_widgets_step_0, R.string.lbl_guide_app_widgets_step_1,
                R.string.lbl_guide_app_widgets_step_2, R.string.lbl_guide_app_widgets_step_3};
        int[] images = {R.drawable.guide_step_0, R.drawable.guide_step_1, R.drawable.guide_step_2, R.drawable.guide_step_3};
        ViewPager pager = guide.findViewById(R.id.pager_widget_guide);
        for (int step = 0; step < 4; step++) {
            Screen.run(300);
            assertEquals(step, pager.getCurrentItem());
            // The page now on show (the pager's slide itself is not drawn under Robolectric).
            View page = ((Fragment) pager.getAdapter().instantiateItem(pager, step)).getView();
            assertEquals(guide.getString(texts[step]), ((TextView) page.findViewById(R.id.tv_step_description)).getText().toString());
            ImageView image = page.findViewById(R.id.iv_step_of_guide);
            assertEquals(images[step], shadowOf(image.getDrawable()).getCreatedFromResId());
            assertTrue(Screen.texts(guide.getWindow().getDecorView()).contains(step < 3 ? "Next" : "OK, got it"));
            assertFalse(guide.isFinishing());
            guide.findViewById(R.id.ll_next_page).performClick();
        }
        Screen.run(100); // lets ButterKnife's click debounce, which is static, enable clicks again
        assertTrue(guide.isFinishing());
    }

    @Test
    public void storeShareAndFeedbackItemsSendTheirIntents() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ResolveInfo gmail = new ResolveInfo();
        gmail.activityInfo = new ActivityInfo();
        gmail.activityInfo.packageName = "com.google.android.gm";
        gmail.activityInfo.name = "com.google.android.gm.ComposeActivityGmail";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("*/*"), gmail);
        Activity home = startHome();
        Screen.waitFor(() -> !SharedPreference.getString(context, "MORE_APPS_INFO", "").isEmpty());

        assertEquals("market://details?id=com.selvovan.liveweatherradar", tapInDrawerForIntent(home, R.id.llRate).getDataString());
        assertEquals("market://developer?id=Test+Studio", tapInDrawerForIntent(home, R.id.llMoreApp).getDataString());

        Intent chooser = tapInDrawerForIntent(home, R.id.llShare);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.google.android.gm", share.getPackage());
        assertEquals("http://play.google.com/store/apps/details?id=com.selvovan.liveweatherradar", share.getStringExtra(Intent.EXTRA_TEXT));

        Intent feedback = tapInDrawerForIntent(home, R.id.llfeedback);
        assertEquals("mailto:feedback@example.com", feedback.getDataString());
        assertArrayEquals(new String[]{"feedback@example.com"}, feedback.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback for Live Weather Radar43", feedback.getStringExtra(Intent.EXTRA_SUBJECT));
        Intent report = tapInDrawerForIntent(home, R.id.ll_report_problem);
        assertEquals("Report a problem with Live Weather Radar43", report.getStringExtra(Intent.EXTRA_SUBJECT));

        // With ads on, the full version row is hidden and no "get pro version" prompt is counted.
        assertEquals(View.GONE, home.findViewById(R.id.rl_get_full_version).getVisibility());
        assertEquals(0, SharedPreference.getInt(context, "GET_PRO_APP_VERSION", 0));
    }

    /** Runs the app from its launcher through the first-run settings to the home screen, past its loading view. */
    static Activity startHome() throws Exception {
        WeatherService.usePlaces(
                new Place("Lyon", "France", "FR", 45.76, 4.84, "Europe/Paris", 68.0, "Drizzle"),
                new Place("Oslo", "Norway", "NO", 59.91, 10.75, "Europe/Oslo", 14.0, "Snow"));
        Activity settings = Screen.launchApp();
        Screen.run(1000);
        settings.findViewById(R.id.tvDone).performClick();
        Activity home = Screen.next(settings);
        Screen.waitFor(() -> Screen.texts(home.getWindow().getDecorView()).contains("Lyon,France")
                && home.findViewById(R.id.progress_loading).getVisibility() == View.GONE);
        Screen.run(1000);
        return home;
    }

    static void openDrawer(Activity home) {
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
        Screen.run(500);
    }

    private static Intent tapInDrawerForIntent(Activity home, int item) {
        openDrawer(home);
        home.findViewById(item).performClick();
        Screen.run(300);
        return shadowOf(home).getNextStartedActivity();
    }

    private static Activity tapInDrawer(Activity home, int item) throws Exception {
        openDrawer(home);
        home.findViewById(item).performClick();
        return Screen.next(home);
    }

    /** The view with the id that is on screen (the pagers keep copies of their pages off screen). */
    static View shownView(View root, int id) {
        if (root.getId() == id && root.isShown() && root.getGlobalVisibleRect(new Rect())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = shownView(((ViewGroup) root).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }
}
