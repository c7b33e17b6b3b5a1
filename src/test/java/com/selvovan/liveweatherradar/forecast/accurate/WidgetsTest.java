/*
 * Drives the home-screen widgets the way a launcher and the system would under Robolectric. A
 * first start caches Lyon's weather, a second place is saved, and widgets of each provider are
 * added with their initial layouts; their texts, lists, buttons and taps are then checked. Three
 * shadows shape system behaviour. RecordingJobScheduler collects the work the app enqueues, and
 * runEnqueuedWork replays it through WidgetService.onHandleWork, so fetches happen only when a
 * test chooses. ExplicitBroadcasts keeps an explicit update to its named provider, and
 * PartialUpdates merges partial updates into the widget's last views. The fields context and
 * widgets must be set before any helper that uses them.
 */
package com.selvovan.liveweatherradar.forecast.accurate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.database.ApplicationModules;
import com.selvovan.liveweatherradar.forecast.accurate.database.Preference;
import com.selvovan.liveweatherradar.forecast.accurate.database.PreferenceHelper;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.WeatherEntity;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Address;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Geometry;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Location;
import com.selvovan.liveweatherradar.forecast.accurate.service.WidgetService;
import com.selvovan.liveweatherradar.forecast.accurate.support.Screen;
import com.selvovan.liveweatherradar.forecast.accurate.support.WeatherService;
import com.selvovan.liveweatherradar.forecast.accurate.support.WeatherService.Place;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.*;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.hourly.*;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.transparent.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * All three custom shadows apply to every test here: enqueued work is recorded, explicit
 * broadcasts reach only their provider, and partial updates are merged.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WidgetsTest.RecordingJobScheduler.class, WidgetsTest.ExplicitBroadcasts.class, WidgetsTest.PartialUpdates.class})
public class WidgetsTest {

    /** JobScheduler that keeps the work enqueued for a JobIntentService, so the test can run it. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class RecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * This list is static, so it outlives a single test. firstStartWithTwoPlaces clears it,
         * and tests assert on its size or emptiness to see whether a fetch was asked for.
         */
        static final List<Intent> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            // Only the intent is kept, and the real bookkeeping still runs through super, so
            // scheduling behaves as before.
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }

    /**
     * Robolectric hands an explicit broadcast to every receiver whose filter matches its action; a device
     * hands it only to the named component. This keeps an explicit APPWIDGET_UPDATE to its own provider.
     */
    @Implements(AppWidgetProvider.class)
    public static class ExplicitBroadcasts extends ShadowBroadcastReceiver {
        /**
         * The provider instance that is receiving this broadcast, whose runtime class decides
         * whether the broadcast is for it.
         */
        @RealObject
        AppWidgetProvider real;

        @Override
        public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
            // A broadcast with no component, such as a clock tick, reaches every provider. An
            // explicit one is passed on only when its class name equals this provider's exact
            // class, so an update aimed at WidgetProvider_4x2 is ignored by WidgetProvider_4x3.
            if (intent.getComponent() == null || intent.getComponent().getClassName().equals(real.getClass().getName()))
                super.onReceive(context, intent, abort);
        }
    }

    // Collects what a user would read: the non-empty texts of visible views, depth first, in
    // layout order.
    static List<String> shownTexts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Only the view's own visibility flag is checked. Stopping here hides every text under a
        // GONE or INVISIBLE parent.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    // Both fields are set by firstStartWithTwoPlaces, or directly in the test that needs no first
    // start.
    private Context context;
    private ShadowAppWidgetManager widgets;

    private void firstStartWithTwoPlaces() throws Exception {
        // Work left from an earlier test is dropped, so the sizes checked later count only this
        // test's requests.
        RecordingJobScheduler.work.clear();
        WeatherService.usePlaces(new Place("Lyon", "France", "FR", 45.76, 4.84, "Europe/Paris", 68.0, "Drizzle"), OSLO);
        context = RuntimeEnvironment.getApplication();
        Activity settings = Screen.launchApp();
        Screen.run(1000);
        settings.findViewById(R.id.tvDone).performClick();
        Screen.next(settings);
        // Widgets read the cached weather for CURRENT_ADDRESS, so adding one before this cache
        // exists would show no weather.
        Screen.waitFor(() -> ApplicationModules.getInstance().getWeatherData(context, "CURRENT_ADDRESS") != null);
        Address oslo = new Address();
        oslo.setFormatted_address("Oslo, Norway");
        oslo.setGeometry(new Geometry(new Location(59.91, 10.75)));
        // Oslo is saved as a second place with no weather fetched for it, which is why switching
        // to it needs a fetch.
        Preference.addAddress(context, oslo); // as the places screen saves a found place
        widgets = shadowOf(AppWidgetManager.getInstance(context));
    }

    /** Runs the work enqueued for WidgetService as the system does: the service is created and handed each intent in turn. */
    private void runEnqueuedWork() throws Exception {
        // The service is created once, from the first intent, and reused. The loop reads the list
        // again each time, so work enqueued while an intent is handled is also run.
        WidgetService service = null;
        while (!RecordingJobScheduler.work.isEmpty()) {
            Intent intent = RecordingJobScheduler.work.remove(0);
            if (service == null) service = Robolectric.buildService(WidgetService.class, intent).create().get();
            // onHandleWork is not public, so it is looked up on WidgetService and opened through
            // reflection.
            java.lang.reflect.Method m = WidgetService.class.getDeclaredMethod("onHandleWork", Intent.class);
            m.setAccessible(true);
            m.invoke(service, intent);
        }
    }

    /** Adds a widget of the provider as a launcher does, with the initial layout its provider XML names. */
    private int addWidget(Class<? extends AppWidgetProvider> provider) throws Exception {
        // The attribute is read in the android namespace, with 0 when it is absent. That initial
        // layout is what the widget shows before its provider sends views.
        int layout = providerXml(provider).getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
        return widgets.createWidget(provider, layout);
    }

    private XmlResourceParser providerXml(Class<?> provider) throws Exception {
        // The receiver's meta-data holds the resource id of the appwidget-provider XML.
        ActivityInfo info = context.getPackageManager().getReceiverInfo(new ComponentName(context, provider), PackageManager.GET_META_DATA);
        XmlResourceParser xml = context.getResources().getXml(info.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        while (xml.next() != XmlResourceParser.START_TAG || !xml.getName().equals("appwidget-provider")) ;
        // The parser is returned positioned on the appwidget-provider start tag, which
        // getAttributeResourceValue and obtainStyledAttributes read from.
        return xml;
    }

    /** Lays the view out as a launcher does, in a cell of the given size (px). */
    private static View laidOut(View view, int width, int height) {
        FrameLayout cell = new FrameLayout(view.getContext());
        // A view can have only one parent, so it is detached from its current one before it goes
        // into the cell.
        if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
        cell.addView(view);
        // EXACTLY specs force the cell to the given pixel size, as a launcher cell would.
        cell.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        cell.layout(0, 0, width, height);
        return view;
    }

    /** The texts of the laid-out view that are cut short ("…"). */
    private static List<String> cutTexts(View v) {
        List<String> out = new ArrayList<>();
        // A null layout means the text was never laid out. Only the first line's ellipsis count is
        // checked.
        if (v instanceof TextView && ((TextView) v).getLayout() != null && ((TextView) v).getLayout().getEllipsisCount(0) > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(cutTexts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as on a device
    public void everySizeAddedShowsItsPlacesWeatherInTheChosenUnits() throws Exception {
        firstStartWithTwoPlaces();
        // The order matters for the checks below. Indices 4–7 are the 3- and 4-row sizes, and
        // 13–16 are their transparent versions.
        Class<?>[] all = {WidgetProvider_4x1.class, WidgetProvider_5x1.class, WidgetProvider_4x2.class, WidgetProvider_5x2.class,
                WidgetProvider_4x3.class, WidgetProvider_5x3.class, WidgetProvider_4x4.class, WidgetProvider_5x4.class,
                WidgetProviderTrans.class, WidgetTransparentProvider_4x1.class, WidgetTransparentProvider_5x1.class,
                WidgetTransparentProvider_4x2.class, WidgetTransparentProvider_5x2.class, WidgetTransparentProvider_4x3.class,
                WidgetTransparentProvider_5x3.class, WidgetTransparentProvider_4x4.class, WidgetTransparentProvider_5x4.class};
        int[] ids = new int[all.length];
        for (int i = 0; i < all.length; i++) {
            ids[i] = addWidget(all[i].asSubclass(AppWidgetProvider.class));
            List<String> shown = shownTexts(widgets.getViewFor(ids[i]));
            // Lyon's 68 °F is shown in the default Celsius unit: (68 − 32) × 5/9 = 20.
            assertTrue(all[i].getSimpleName() + shown, shown.containsAll(Arrays.asList("Lyon,France", "20", "Drizzle")));
            // At the smallest size its provider allows, the temperature and its unit show whole.
            TypedArray min = context.obtainStyledAttributes(providerXml(all[i]), new int[]{android.R.attr.minWidth, android.R.attr.minHeight});
            List<String> cut = cutTexts(laidOut(widgets.getViewFor(ids[i]), min.getDimensionPixelSize(0, 0), min.getDimensionPixelSize(1, 0)));
            assertTrue(all[i].getSimpleName() + cut, Collections.disjoint(cut, Arrays.asList("20", "C", "O C")));
            // The 3- and 4-row sizes have the lists, with their row tap.
            if (i >= 4 && i <= 7 || i >= 13) {
                // The list view's tag is where the test finds the row-tap template, a
                // PendingIntent.
                assertTrue(all[i].getSimpleName(), widgets.getViewFor(ids[i]).findViewById(R.id.widget_daily_list).getTag() instanceof PendingIntent);
            }
        }
        // With Lyon's weather already cached, adding every size asks the service for nothing.
        assertTrue(RecordingJobScheduler.work.isEmpty());

        // Fahrenheit chosen as the unit dialog does it: saved, then every widget redrawn.
        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE", "true", context);
        WeatherUtils.updateAllWidgets(context);
        for (int i = 0; i < all.length; i++) {
            // The index is copied into an effectively final local so the lambda can use it.
            int id = ids[i];
            Screen.waitFor(() -> shownTexts(widgets.getViewFor(id)).contains("68"));
        }
        // The first five hourly maxima of the 4x3 widget (ids[4]), this time in °F.
        assertEquals(Arrays.asList("37", "36", "35", "35", "35"), rowTexts(list(WidgetHourlyService.class, ids[4]), R.id.tv_temp_max_item_widget_hourly));
    }

    @Test
    public void arrowsSwitchThePlaceFetchingWhatIsNotCachedAndATapOpensTheAppThere() throws Exception {
        // A device zone on another day than Oslo's now, so the date header shows whose day it takes.
        TimeZone deviceZone = TimeZone.getDefault();
        // Uses the US locale and Oslo's zone, so the expected header does not depend on the
        // device's settings.
        SimpleDateFormat osloDay = new SimpleDateFormat("EEE, MMM d", Locale.US);
        osloDay.setTimeZone(TimeZone.getTimeZone("Europe/Oslo"));
        int osloHour = Calendar.getInstance(osloDay.getTimeZone()).get(Calendar.HOUR_OF_DAY);
        // The device is placed on a date other than Oslo's. Etc zones invert the sign, so
        // Etc/GMT+12 is UTC−12. With Oslo at 09:00 in winter, that is 08:00 UTC and 20:00 on the
        // device's previous day. With Oslo at 15:00, it is 14:00 UTC and 04:00 on the next day in
        // Etc/GMT-14.
        TimeZone.setDefault(TimeZone.getTimeZone(osloHour < 12 ? "Etc/GMT+12" : "Etc/GMT-14"));
        firstStartWithTwoPlaces();
        int id = addWidget(WidgetProvider_4x2.class);
        widgets.getViewFor(id).findViewById(R.id.iv_next_widget).performClick();
        // Nothing is cached for Oslo: the widget shows it is loading and asks the service for it.
        Screen.waitFor(() -> !RecordingJobScheduler.work.isEmpty());
        // While the fetch is pending, the loading animation shows.
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.iv_refresh_widget_animation).getVisibility());
        runEnqueuedWork();
        // Oslo's 14 °F is shown as (14 − 32) × 5/9 = −10 °C.
        Screen.waitFor(() -> shownTexts(widgets.getViewFor(id)).containsAll(Arrays.asList("Oslo, Norway", "-10", "Snow")));
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.iv_refresh_widget_animation).getVisibility());
        String header = ((TextView) widgets.getViewFor(id).findViewById(R.id.tv_widget_date)).getText().toString();
        // The header must take Oslo's date, not the device's.
        assertTrue(header, header.startsWith(osloDay.format(new Date())));
        // The device zone is restored once the header is checked; the rest of the test does not
        // depend on it.
        TimeZone.setDefault(deviceZone);

        // With two places, "previous" wraps around: Oslo goes to Lyon, and then Lyon goes back to
        // Oslo.
        widgets.getViewFor(id).findViewById(R.id.iv_previous_widget).performClick();
        Screen.waitFor(() -> shownTexts(widgets.getViewFor(id)).containsAll(Arrays.asList("Lyon,France", "20")));
        widgets.getViewFor(id).findViewById(R.id.iv_previous_widget).performClick();
        Screen.waitFor(() -> shownTexts(widgets.getViewFor(id)).contains("Oslo, Norway"));

        // A tap on the widget body must open the app on the place that widget shows.
        widgets.getViewFor(id).findViewById(R.id.rl_widget).performClick();
        // Screen.launch starts the activity from the intent that the tap produced, and Screen.next
        // follows it on to the home screen.
        Activity opened = Screen.launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Activity home = Screen.next(opened);
        Screen.waitFor(() -> Screen.texts(home.getWindow().getDecorView()).contains("Oslo, Norway"));
        assertTrue(Screen.texts(home.getWindow().getDecorView()).contains("-10"));
    }

    @Test
    public void refreshAndStaleCacheFetchThroughTheServiceAndTheClockTickRedraws() throws Exception {
        firstStartWithTwoPlaces();
        int id = addWidget(WidgetProvider_4x3.class);
        // The cache is made older than 30 minutes so that a refresh really fetches, and the new
        // Lyon at 77 °F shows as 25 °C.
        ageCachedWeather();
        WeatherService.usePlaces(LYON_77, OSLO);
        widgets.getViewFor(id).findViewById(R.id.iv_refresh_widget).performClick();
        Screen.run(200);
        // While a refresh loads, the animation replaces the refresh button.
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.iv_refresh_widget_animation).getVisibility());
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.iv_refresh_widget).getVisibility());
        // The enqueued work names the place to fetch through its ADDRESS_ID extra.
        assertEquals("CURRENT_ADDRESS", RecordingJobScheduler.work.get(0).getStringExtra("ADDRESS_ID"));
        runEnqueuedWork();
        Screen.waitFor(() -> shownTexts(widgets.getViewFor(id)).contains("25")
                && widgets.getViewFor(id).findViewById(R.id.iv_refresh_widget_animation).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.iv_refresh_widget).getVisibility());

        // A cache over 30 minutes old is fetched again by the widget itself on its next redraw: the clock tick.
        ageCachedWeather();
        // 86 °F gives (86 − 32) × 5/9 = 30 °C, so seeing "30" proves that a new fetch happened.
        WeatherService.usePlaces(new Place("Lyon", "France", "FR", 45.76, 4.84, "Europe/Paris", 86.0, "Clear"), OSLO);
        TextView hour = widgets.getViewFor(id).findViewById(R.id.tv_widget_hour);
        // The hour is set to a placeholder so that the clock tick's redraw can be seen as the text
        // returns to HH:mm.
        hour.setText("--:--");
        // The tick carries no component, so ExplicitBroadcasts lets every provider receive it.
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        Screen.waitFor(() -> !RecordingJobScheduler.work.isEmpty());
        assertTrue(((TextView) widgets.getViewFor(id).findViewById(R.id.tv_widget_hour)).getText().toString().matches("\\d\\d:\\d\\d"));
        runEnqueuedWork();
        Screen.waitFor(() -> shownTexts(widgets.getViewFor(id)).containsAll(Arrays.asList("30", "Clear")));
    }

    @Test
    public void sizeChoosesTheLayoutAndARowTapPagesTheList() throws Exception {
        firstStartWithTwoPlaces();
        int id = addWidget(WidgetProvider_4x3.class);
        // Each row pairs a maximum height in dp with the layout expected for it. For example, 300
        // keeps the plain 4x3 layout and 345 selects the _s8 one.
        int[][] heightToLayout = {{300, R.layout.view_widget_4x3}, {308, R.layout.view_widget_4x3_hl},
                {345, R.layout.view_widget_4x3_s8}, {415, R.layout.view_widget_4x3_note8}};
        for (int[] c : heightToLayout) {
            Bundle options = new Bundle();
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 320);
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, c[0]);
            // Setting the options makes the system notify the provider that the size changed, so
            // the provider picks its layout again.
            AppWidgetManager.getInstance(context).updateAppWidgetOptions(id, options);
            Screen.run(200);
            // A fresh provider instance reports the chosen layout, so the choice is kept outside
            // any single provider object.
            assertEquals("height " + c[0], c[1], new WidgetProvider_4x3().getLayoutId(context));
            assertTrue(shownTexts(widgets.getViewFor(id)).contains("Lyon,France"));
        }

        RemoteViewsService.RemoteViewsFactory hourly = list(WidgetHourlyService.class, id);
        // Page one of the hourly maxima in °C. These are the °F rows seen above, rounded: 37 °F is
        // 2.78 °C, shown as 3, and 35 °F is 1.67 °C, shown as 2.
        assertEquals(Arrays.asList("3", "2", "2", "2", "2"), rowTexts(hourly, R.id.tv_temp_max_item_widget_hourly));
        tapRow(id, R.id.widget_hourly_list, hourly);
        // After a row tap the list shows the next page of hours.
        assertEquals(Arrays.asList("2", "3", "3", "4", "5"), rowTexts(hourly, R.id.tv_temp_max_item_widget_hourly));

        RemoteViewsService.RemoteViewsFactory daily = list(WidgetDailyService.class, id);
        List<String> days = rowTexts(daily, R.id.tv_day_item_widget_hourly);
        // A daily row is laid out at 320 × 40 px to check that the maximum and minimum do not
        // overlap.
        View day = laidOut(daily.getViewAt(0).apply(context, new FrameLayout(context)), 320, 40);
        assertTrue("max and min apart", day.findViewById(R.id.tv_temp_min_item_widget_hourly).getLeft()
                > day.findViewById(R.id.tv_temp_max_item_widget_hourly).getRight());
        assertEquals(Arrays.asList("9", "9", "10", "11", "9"), rowTexts(daily, R.id.tv_temp_max_item_widget_hourly));
        // 8 days: the second page is filled back to days 3-7, the third wraps to the first.
        tapRow(id, R.id.widget_daily_list, daily);
        // Page one shows days 0–4. The second page starts back at day 2, so its first three rows
        // equal page one's days 2–4.
        assertEquals(days.subList(2, 5), rowTexts(daily, R.id.tv_day_item_widget_hourly).subList(0, 3));
        tapRow(id, R.id.widget_daily_list, daily);
        assertEquals(days, rowTexts(daily, R.id.tv_day_item_widget_hourly));
    }

    // 77 °F is 25 °C and 14 °F is −10 °C, the values that the refresh tests look for.
    private static final Place LYON_77 = new Place("Lyon", "France", "FR", 45.76, 4.84, "Europe/Paris", 77.0, "Clear");
    private static final Place OSLO = new Place("Oslo", "Norway", "NO", 59.91, 10.75, "Europe/Oslo", 14.0, "Snow");

    private void ageCachedWeather() {
        WeatherEntity cached = ApplicationModules.getInstance().getWeatherData(context, "CURRENT_ADDRESS");
        // 31 minutes puts the cache past the 30-minute limit, so the next redraw or refresh
        // fetches again.
        cached.setUpdatedTime(System.currentTimeMillis() - 31 * 60 * 1000);
        ApplicationModules.getInstance().saveWeatherData(context, "CURRENT_ADDRESS", cached);
    }

    /** The list's factory, made from its RemoteViewsService as the launcher's adapter does. */
    private RemoteViewsService.RemoteViewsFactory list(Class<? extends RemoteViewsService> type, int widgetId) {
        // The intent carries the widget id so that the factory reads the place shown by that
        // widget.
        Intent intent = new Intent(context, type).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(type, intent).create().get().onGetViewFactory(intent);
        // onCreate is called as a launcher's adapter would call it, before any count or row is
        // read.
        factory.onCreate();
        return factory;
    }

    private List<String> rowTexts(RemoteViewsService.RemoteViewsFactory factory, int textId) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            // Each RemoteViews row is inflated into real views so that its text can be read.
            View row = factory.getViewAt(i).apply(context, new FrameLayout(context));
            out.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return out;
    }

    /** A row tap sends the list's template; the launcher then has the factory reload (notifyAppWidgetViewDataChanged). */
    private void tapRow(int widgetId, int listId, RemoteViewsService.RemoteViewsFactory factory) throws Exception {
        ((PendingIntent) widgets.getViewFor(widgetId).findViewById(listId).getTag()).send(context, 0, new Intent());
        // Runs the main looper so that the provider handles the sent broadcast before the factory
        // reloads.
        Screen.run(200);
        factory.onDataSetChanged();
    }

    /** The system's widget service: a partial update is merged into the widget's last views, which the launcher then shows. */
    @Implements(AppWidgetManager.class)
    public static class PartialUpdates extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            RemoteViews last = ReflectionHelpers.getField(ReflectionHelpers.<Map<Integer, Object>>getField(this, "widgetInfos").get(appWidgetId), "lastRemoteViews");
            // A partial update that arrives before any full update has nothing to merge into and
            // is ignored.
            if (last == null) return;
            last.mergeRemoteViews(views);
            // The merged views are sent as a full update, so getViewFor and any later rebuild of
            // the widget both show them.
            updateAppWidget(appWidgetId, last);
        }
    }

    // Same order as the first test's array. The first eight entries are the opaque sizes, used on
    // their own where only those sizes are checked.
    private static final Class<?>[] ALL_SIZES = {WidgetProvider_4x1.class, WidgetProvider_5x1.class, WidgetProvider_4x2.class, WidgetProvider_5x2.class,
            WidgetProvider_4x3.class, WidgetProvider_5x3.class, WidgetProvider_4x4.class, WidgetProvider_5x4.class,
            WidgetProviderTrans.class, WidgetTransparentProvider_4x1.class, WidgetTransparentProvider_5x1.class,
            WidgetTransparentProvider_4x2.class, WidgetTransparentProvider_5x2.class, WidgetTransparentProvider_4x3.class,
            WidgetTransparentProvider_5x3.class, WidgetTransparentProvider_4x4.class, WidgetTransparentProvider_5x4.class};

    @Test
    public void whileARefreshLoadsTheWidgetKeepsItsWeatherEvenWhenTheLauncherRedrawsIt() throws Exception {
        firstStartWithTwoPlaces();
        int[] ids = new int[ALL_SIZES.length];
        for (int i = 0; i < ALL_SIZES.length; i++) {
            int id = ids[i] = addWidget(ALL_SIZES[i].asSubclass(AppWidgetProvider.class));
            widgets.getViewFor(id).findViewById(R.id.iv_refresh_widget).performClick();
            // The refresh is left pending, because runEnqueuedWork has not run yet.
            Screen.run(200);
            // The launcher builds the widget again from what the app last sent, as after a rotation or its restart.
            widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
            List<String> shown = shownTexts(widgets.getViewFor(id));
            assertTrue(ALL_SIZES[i].getSimpleName() + shown, shown.containsAll(Arrays.asList("Lyon,France", "20")));
            // The rebuilt widget still shows Lyon's weather and the loading animation. That means
            // both were part of the last views sent in full.
            assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.iv_refresh_widget_animation).getVisibility());
        }
        runEnqueuedWork();
        // Once the work runs, every widget's loading animation goes away.
        for (int id : ids) Screen.waitFor(() -> widgets.getViewFor(id).findViewById(R.id.iv_refresh_widget_animation).getVisibility() == View.GONE);
    }

    @Test
    public void twoPlacesRefreshedTogetherEachGetTheirOwnWeather() throws Exception {
        firstStartWithTwoPlaces();
        int lyon = addWidget(WidgetProvider_4x2.class);
        int oslo = addWidget(WidgetProvider_4x2.class);
        // The second widget is switched to Oslo, which is not cached, so this alone enqueues one
        // fetch.
        widgets.getViewFor(oslo).findViewById(R.id.iv_next_widget).performClick();
        Screen.waitFor(() -> RecordingJobScheduler.work.size() == 1);
        ageCachedWeather();
        WeatherService.usePlaces(LYON_77, OSLO);
        // The refresh of the first widget enqueues a second fetch, this one for CURRENT_ADDRESS.
        widgets.getViewFor(lyon).findViewById(R.id.iv_refresh_widget).performClick();
        Screen.waitFor(() -> RecordingJobScheduler.work.size() == 2);
        // One service instance handles both intents. Each widget must then show its own place:
        // Oslo at −10 with Snow, and Lyon at 25 with Clear.
        runEnqueuedWork();
        Screen.waitFor(() -> shownTexts(widgets.getViewFor(oslo)).containsAll(Arrays.asList("Oslo, Norway", "-10", "Snow"))
                && shownTexts(widgets.getViewFor(lyon)).containsAll(Arrays.asList("Lyon,France", "25", "Clear")));
    }

    @Test
    public void aWidgetAddedBeforeAnyPlaceIsKnownShowsTodaysDate() throws Exception {
        // There is no first start here, so nothing is cached and no place is known.
        context = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        Date now = new Date();
        // The expected date is the weekday followed by the system medium date format, both on the
        // device's clock.
        String today = new SimpleDateFormat("EEE, ", Locale.getDefault()).format(now) + android.text.format.DateFormat.getMediumDateFormat(context).format(now);
        for (Class<?> type : Arrays.copyOfRange(ALL_SIZES, 0, 8)) {
            int id = addWidget(type.asSubclass(AppWidgetProvider.class));
            assertTrue(type.getSimpleName() + shownTexts(widgets.getViewFor(id)), shownTexts(widgets.getViewFor(id)).contains(today));
        }
    }

    @Test
    public void aForecastOfFiveDaysFillsTheDailyListFromItsFirstDay() throws Exception {
        firstStartWithTwoPlaces();
        int id = addWidget(WidgetProvider_4x3.class);
        // Lyon's forecast is cut to its first five days, and the aged cache makes the refresh
        // fetch this shorter forecast.
        WeatherService.editForecast("Lyon", f -> {
            JsonArray days = f.getAsJsonObject("daily").getAsJsonArray("data");
            while (days.size() > 5) days.remove(5);
        });
        ageCachedWeather();
        widgets.getViewFor(id).findViewById(R.id.iv_refresh_widget).performClick();
        Screen.waitFor(() -> !RecordingJobScheduler.work.isEmpty());
        runEnqueuedWork();
        // Waits until the cache really holds the five-day forecast before the list is read.
        Screen.waitFor(() -> ApplicationModules.getInstance().getWeatherData(context, "CURRENT_ADDRESS").getDaily().getData().size() == 5);
        // The list must start from the forecast's first day, so its first four maxima match the
        // full forecast's first four.
        assertEquals(Arrays.asList("9", "9", "10", "11"), rowTexts(list(WidgetDailyService.class, id), R.id.tv_temp_max_item_widget_hourly).subList(0, 4));
    }
}
