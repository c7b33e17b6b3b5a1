package com.selvovan.liveweatherradar.forecast.accurate.support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What a user sees: the texts shown on a screen, screenshots, and waiting for the app's answers. */
public final class Screen {

    private Screen() {
    }

    /**
     * Runs the main looper, its clock keeping pace with real time, until the condition holds (20 s at
     * most), so that the service's answers arrive as they would on a device.
     */
    public static void waitFor(BooleanSupplier condition) {
        // The 20 s limit is wall-clock time. The condition is checked before each step, so a
        // condition that already holds returns without running the looper.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting on the app");
            step();
        }
    }

    /** Runs the main looper for the given time, as waitFor does. */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) step();
    }

    /**
     * Sleeps 50 ms of real time, then moves the paused main looper's clock 50 ms and runs what
     * falls due. Replies from other threads and delayed messages thus advance together.
     */
    private static void step() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Starts, as the system would, the activity that the intent names, up to resumed and shown. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        // The intent must name its component; an implicit intent has none, and this line fails.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the app as a user does: the launcher activity that the manifest names. */
    public static Activity launchApp() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        return launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /** Starts the activity that the given one asked to start last. */
    public static Activity next(Activity from) throws ClassNotFoundException {
        // Taking the intent consumes it. If nothing was started it is null, and launch fails.
        return launch(shadowOf(from).getNextStartedActivity());
    }

    /** The texts of the TextViews under the view that are shown on the screen, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A hidden or fully clipped view ends the walk there, so its children are skipped even if
        // they are visible. Empty texts are dropped below.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Draws the view into a PNG file (needs Robolectric's native graphics). */
    public static void screenshot(View root, File file) throws IOException {
        // The view must be laid out first: a zero width or height makes createBitmap throw. PNG is
        // lossless, so quality 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Starts, as the system would, the service of the given type that the app asked to start last
     * (null if it asked for none since the last call); other asked-for starts are dropped.
     */
    public static <T extends Service> T startedService(Class<T> type) {
        Intent asked = null;
        // Drains the whole queue of started services. Starts of other types are lost, and the last
        // matching one wins.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) asked = i;
        }
        // Flags 0 and start id 1, as for a first start.
        return asked == null ? null : Robolectric.buildService(type, asked).create().startCommand(0, 1).get();
    }

    /**
     * Swipes the pager one page on (or back) as a finger does, then runs the frames until it has
     * settled. Robolectric draws no frames, so the settling scroll that drawing drives on a device
     * (computeScroll) is stepped here.
     */
    public static void swipe(ViewPager pager, boolean next) {
        boolean[] idle = {false};
        // An array so that the anonymous listener can set it. It is true once the pager reports
        // idle.
        ViewPager.OnPageChangeListener settled = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                idle[0] = state == ViewPager.SCROLL_STATE_IDLE;
            }
        };
        // Added before the drag so the idle state after settling is not missed.
        pager.addOnPageChangeListener(settled);
        pager.beginFakeDrag();
        // A negative drag moves the content left, toward the next page. 0.6 of the width is more
        // than half a page.
        pager.fakeDragBy((next ? -0.6f : 0.6f) * pager.getWidth());
        pager.endFakeDrag();
        waitFor(() -> {
            pager.computeScroll();
            return idle[0];
        });
        // Removed so that listeners don't pile up over repeated swipes.
        pager.removeOnPageChangeListener(settled);
    }
}
