/*
 * Drives the app under Robolectric to check what Back does on the home screen. It asks before
 * exiting, and its never-show-again box is honoured on the next start. It does not exit while the
 * home screen is still loading, while a detail screen is on the back stack, or while the drawer is
 * open. Each press goes through pressBack, which sends a full key press and lets the main looper
 * run; exitDialog then looks for the exit dialog.
 */
package com.selvovan.liveweatherradar.forecast.accurate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.support.Screen;
import com.selvovan.liveweatherradar.forecast.accurate.support.WeatherService;
import com.selvovan.liveweatherradar.forecast.accurate.support.WeatherService.Place;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ExitTest {

    @Test
    public void backOnHomeAsksBeforeExitingAndRemembersNeverShowAgain() throws Exception {
        Activity home = DrawerExtrasTest.startHome();
        pressBack(home);
        // Cast to the support AlertDialog so its positive button can be fetched below; exitDialog
        // gives null when no dialog with the checkbox is up.
        AlertDialog dialog = (AlertDialog) exitDialog();
        assertNotNull("no exit dialog", dialog);
        assertTrue(Screen.texts(dialog.getWindow().getDecorView()).containsAll(
                java.util.List.of(home.getString(R.string.msg_exit_app), "Never show this again")));
        ((CheckBox) dialog.findViewById(R.id.cb_never_show_again)).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Gives the finishing work posted by the button 500 ms of looper time before isFinishing
        // is checked.
        Screen.run(500);
        assertTrue(home.isFinishing());

        // The next start: Back closes the app at once, without the dialog.
        ShadowDialog.reset();
        // next follows the launched screen to the one it starts, home here; the wait that follows
        // matters because Back is ignored while loading, as the second test shows.
        Activity again = Screen.next(Screen.launchApp());
        Screen.waitFor(() -> again.findViewById(R.id.progress_loading).getVisibility() == View.GONE);
        pressBack(again);
        assertTrue(again.isFinishing());
        // reset above cleared the first run's dialogs, so null here means this start showed none.
        assertNull(exitDialog());
    }

    @Test
    public void backWhileLoadingOnADetailScreenOrWithTheDrawerOpenDoesNotExit() throws Exception {
        WeatherService.usePlaces(
                new Place("Lyon", "France", "FR", 45.76, 4.84, "Europe/Paris", 68.0, "Drizzle"),
                new Place("Oslo", "Norway", "NO", 59.91, 10.75, "Europe/Oslo", 14.0, "Snow"));
        Activity settings = Screen.launchApp();
        Screen.run(1000);
        // Done starts the home screen, but the test builds that activity itself from the started
        // intent so it can stop short of making it visible.
        settings.findViewById(R.id.tvDone).performClick();
        // While loading (before the looper's first turn on the new home screen), Back is ignored.
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class,
                shadowOf(settings).getNextStartedActivity()).create().start().postCreate(null).resume();
        // create, start, postCreate and resume have run but the looper has not, so the loading
        // view still shows.
        Activity home = start.get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.progress_loading).getVisibility());
        pressBack(home);
        assertFalse(home.isFinishing());
        // Making the activity visible attaches its window so the home page can load.
        start.visible();
        Screen.waitFor(() -> Screen.texts(home.getWindow().getDecorView()).contains("Lyon,France"));
        Screen.waitFor(() -> home.findViewById(R.id.progress_loading).getVisibility() == View.GONE); // the splash's end
        Screen.run(1000);

        // A detail screen open: Back closes it and the home page shows again.
        scrollTo(home.getWindow().getDecorView(), R.id.llMoreDay);
        Screen.run(300);
        DrawerExtrasTest.shownView(home.getWindow().getDecorView(), R.id.llMoreDay).performClick();
        Screen.run(500);
        assertEquals(1, ((AppCompatActivity) home).getSupportFragmentManager().getBackStackEntryCount());
        pressBack(home);
        Screen.run(500);
        assertEquals(0, ((AppCompatActivity) home).getSupportFragmentManager().getBackStackEntryCount());

        // The drawer open: Back closes it.
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // false opens the drawer at once, without animation, so only its closing has to be
        // stepped.
        drawer.openDrawer(Gravity.START, false);
        Screen.run(300);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        pressBack(home);
        // The drawer slides shut frame by frame; Robolectric draws no frames, so the test steps them.
        for (int frame = 0; frame < 20 && drawer.isDrawerOpen(Gravity.START); frame++) {
            Screen.run(50);
            // Each call advances the drawer's settling one step; at most 20 steps of 50 ms are
            // tried before the assertion.
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        // Back closed the detail screen and then the drawer, each without exiting or asking.
        assertFalse(home.isFinishing());
        assertNull(exitDialog());
    }

    /** Scrolls the pages that hold the view with the id until it is on screen, as a user does. */
    private static void scrollTo(View root, int id) {
        // Every matching view in the tree is asked, not only the first; the request goes up to the
        // scrolling parents, immediately.
        if (root.getId() == id) root.requestRectangleOnScreen(new Rect(0, 0, root.getWidth(), root.getHeight()), true);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) scrollTo(((ViewGroup) root).getChildAt(i), id);
        }
    }

    private static void pressBack(Activity activity) {
        // Both halves are sent because an activity acts on Back when the key is released after its
        // press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // 300 ms of looper time lets posted work such as a fragment pop or the dialog take effect
        // before the caller checks.
        Screen.run(300);
    }

    /** The app's own exit dialog if it is on screen (the one with the "never show again" box). */
    private static Dialog exitDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // isShowing leaves out listed dialogs that have since closed; the checkbox id picks
            // the exit dialog out from any other.
            if (d.isShowing() && d.findViewById(R.id.cb_never_show_again) != null) return d;
        }
        return null;
    }
}
