/*
 * Robolectric tests of the two weather notifications, the ongoing one and the daily one, driven
 * the way the system would drive them. Each test goes through the first-run settings with
 * firstStart. It then finds alarms in the shadow AlarmManager by the class their PendingIntent
 * names, fires them, and waits for the started service to post. The daily tests move the clock by
 * swapping the default time zone, and restoreTimeZone puts it back after each test. Posted
 * notifications are read back from the shadow NotificationManager by id, and their custom layouts
 * are inflated to read the texts.
 */
package com.selvovan.liveweatherradar.forecast.accurate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.database.ApplicationModules;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Address;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.WeatherEntity;
import com.selvovan.liveweatherradar.forecast.accurate.service.AlarmService;
import com.selvovan.liveweatherradar.forecast.accurate.service.NotificationService;
import com.selvovan.liveweatherradar.forecast.accurate.support.Screen;
import com.selvovan.liveweatherradar.forecast.accurate.support.WeatherService;
import com.selvovan.liveweatherradar.forecast.accurate.support.WeatherService.Place;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Listed first in usePlaces, Lyon becomes the current place; the tests expect it shown as
     * "Lyon,France", with its 68.0 shown as "20°C (Drizzle)".
     */
    private static final Place LYON = new Place("Lyon", "France", "FR", 45.76, 4.84, "Europe/Paris", 68.0, "Drizzle");
    private static final Place OSLO = new Place("Oslo", "Norway", "NO", 59.91, 10.75, "Europe/Oslo", 14.0, "Snow");

    /**
     * Captured when the test instance is built, before any setLocalTime call, so restoreTimeZone
     * can put the JVM default back; otherwise a shifted zone would carry into the next test.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow lists the alarms the app scheduled and fires them on request, since Robolectric
     * never fires them by itself.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void ongoingNotificationShowsTheCurrentPlaceAndGoesAwayWhenTurnedOff() throws Exception {
        Activity home = firstStart(R.id.tg_notifi_second_settings);

        runAlarmOf("AlarmOngoingNotification", NotificationService.class);
        // The service posts only after its work finishes, so the test polls instead of reading at
        // once.
        Screen.waitFor(() -> posted(1122) != null);
        Notification n = posted(1122);
        assertEquals("20°C (Drizzle)", text(n, R.id.tv_temperature_second));
        assertEquals("Lyon,France", text(n, R.id.tv_address_second));
        assertEquals(R.drawable.temp_image_c, n.getSmallIcon().getResId());
        // The icon level is expected to equal the shown whole degrees, 20 for Lyon.
        assertEquals(20, n.iconLevel);
        assertNotNull(notifications.getNotificationChannel(n.getChannelId()));

        // Turning the ongoing toggle off on the home screen must both remove the posted
        // notification and cancel its alarm, as the next two assertions check.
        home.findViewById(R.id.tg_notifi_ongoing).performClick();
        assertNull(posted(1122));
        assertTrue(alarmsOf("AlarmOngoingNotification").isEmpty());
        // The half-hourly alarm MainActivity set still runs the service, which now posts nothing.
        runAlarmOf("NotificationService", NotificationService.class);
        Screen.run(500);
        assertNull(posted(1122));
    }

    @Test
    public void dailyNotificationShowsTheForecastInItsSlotAndItsAlarmsGoWhenTurnedOff() throws Exception {
        // At local 12:00 the 12 h slot is the current one, so firing its alarm posts at once.
        setLocalTime(0, 12, 0);
        Activity home = firstStart(R.id.tgNotifi_settings);
        // One alarm per daily slot; dailyAlarm tells them apart by the hours 6, 12 and 18.
        assertEquals(3, alarmsOf("AlarmService").size());

        runAlarm(dailyAlarm(12), AlarmService.class);
        Screen.waitFor(() -> posted(1100) != null);
        Notification n = posted(1100);
        assertEquals("Lyon,France", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("20°C (Drizzle)", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notifications.getNotificationChannel(n.getChannelId()));

        home.findViewById(R.id.tg_alarm).performClick();
        assertTrue(alarmsOf("AlarmService").isEmpty());
    }

    @Test
    public void dailyNotificationOnlyInTheFirstMinutesOfItsSlotAndOncePerSlotAndDay() throws Exception {
        // At 18:00 only the 18 h slot is open, so the 6 h and 12 h alarms fire but must post
        // nothing.
        setLocalTime(0, 18, 0);
        firstStart(R.id.tgNotifi_settings);
        runAlarm(dailyAlarm(6), AlarmService.class);
        runAlarm(dailyAlarm(12), AlarmService.class);
        Screen.run(500);
        assertNull("another slot's alarm posts nothing", posted(1100));

        runAlarm(dailyAlarm(18), AlarmService.class);
        Screen.waitFor(() -> posted(1100) != null);
        // Clears the posted notification so that a second post under the same id would show up.
        notifications.cancelAll();
        runAlarm(dailyAlarm(18), AlarmService.class);
        Screen.run(500);
        assertNull("the same slot posts once a day", posted(1100));

        // One day later at 18:07, the slot has been open seven minutes, past the five the
        // assertion allows.
        setLocalTime(1, 18, 7);
        runAlarm(dailyAlarm(18), AlarmService.class);
        Screen.run(500);
        assertNull("not after the slot's first five minutes", posted(1100));

        // Two days on at 18:03 it is a new day and inside the first minutes, so the slot posts
        // again.
        setLocalTime(2, 18, 3);
        runAlarm(dailyAlarm(18), AlarmService.class);
        Screen.waitFor(() -> posted(1100) != null);
    }

    @Test
    public void ongoingNotificationFetchesWhenTheCacheIsStale() throws Exception {
        firstStart(R.id.tg_notifi_second_settings);
        // New service data for Lyon, expected as "10°C (Clear)", so the shown text tells whether
        // the cache or a fresh fetch was used.
        WeatherService.usePlaces(new Place("Lyon", "France", "FR", 45.76, 4.84, "Europe/Paris", 50.0, "Clear"), OSLO);

        runAlarmOf("AlarmOngoingNotification", NotificationService.class);
        Screen.waitFor(() -> posted(1122) != null);
        assertEquals("a fresh cache is used", "20°C (Drizzle)", text(posted(1122), R.id.tv_temperature_second));

        WeatherEntity stale = cached();
        // Ages the cached entry by 16 minutes and saves it back under the current address id, so
        // the next service run treats it as stale and fetches.
        stale.setUpdatedTime(System.currentTimeMillis() - 16 * 60000);
        ApplicationModules.getInstance().saveWeatherData(app, ApplicationModules.getAddressId(ApplicationModules.getCurrentAddress(app)), stale);
        runAlarmOf("AlarmOngoingNotification", NotificationService.class);
        Screen.waitFor(() -> text(posted(1122), R.id.tv_temperature_second).equals("10°C (Clear)"));
    }

    @Test
    public void blockedNotificationsScheduleNothingAndSaySo() throws Exception {
        // Setting the post-notification app-op to ignored makes the app see notifications as
        // blocked before it starts.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_POST_NOTIFICATION, app.getApplicationInfo().uid, app.getPackageName(),
                        AppOpsManager.MODE_IGNORED);
        WeatherService.usePlaces(LYON, OSLO);
        Activity settings = Screen.launchApp();
        assertFalse(settings.findViewById(R.id.tgNotifi_settings).isClickable());
        assertFalse(settings.findViewById(R.id.tg_notifi_second_settings).isClickable());
        settings.findViewById(R.id.tvDone).performClick();
        assertEquals(app.getString(R.string.txt_enable_notification), ShadowToast.getTextOfLatestToast());
        assertTrue(alarmsOf("AlarmService").isEmpty());
        assertTrue(alarmsOf("AlarmOngoingNotification").isEmpty());
    }

    /** Goes through the first-run settings with the given toggles turned on, to the home screen with the weather. */
    private Activity firstStart(int... toggles) throws Exception {
        WeatherService.usePlaces(LYON, OSLO);
        Activity settings = Screen.launchApp();
        Screen.run(1000);
        for (int id : toggles) settings.findViewById(id).performClick();
        settings.findViewById(R.id.tvDone).performClick();
        Activity home = Screen.next(settings);
        // Waits for both the home text and the stored weather, so later reads of cached() and of
        // the alarms see a finished first run.
        Screen.waitFor(() -> Screen.texts(home.getWindow().getDecorView()).contains("Lyon,France") && cached() != null);
        return home;
    }

    /** The stored weather of the current place. */
    private WeatherEntity cached() {
        Address here = ApplicationModules.getCurrentAddress(app);
        // Null while no current address is stored yet, which the wait in firstStart relies on.
        return here == null ? null : ApplicationModules.getInstance().getWeatherData(app, ApplicationModules.getAddressId(here));
    }

    /** The scheduled alarms whose PendingIntent names the given class. */
    private List<ScheduledAlarm> alarmsOf(String simpleName) {
        List<ScheduledAlarm> out = new ArrayList<>();
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // Matching a dot plus the simple name keeps "AlarmService" from matching a class
            // named, for example, "MyAlarmService".
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().endsWith("." + simpleName)) out.add(a);
        }
        return out;
    }

    private void runAlarmOf(String simpleName, Class<? extends android.app.Service> started) {
        List<ScheduledAlarm> found = alarmsOf(simpleName);
        // Exactly one alarm is expected; the message names the class when there are none or
        // several.
        assertEquals(simpleName, 1, found.size());
        runAlarm(found.get(0), started);
    }

    /** Fires the alarm as the system does and runs the service it asks to start. */
    private void runAlarm(ScheduledAlarm alarm, Class<? extends android.app.Service> started) {
        // This first call comes before the alarm fires and its result is not used; only the call
        // after firing is asserted.
        Screen.startedService(started);
        alarms.fireAlarm(alarm);
        Screen.run(100);
        assertNotNull("the alarm starts " + started.getSimpleName(), Screen.startedService(started));
    }

    /** The daily alarm for the given hour. */
    private ScheduledAlarm dailyAlarm(int hour) {
        for (ScheduledAlarm a : alarmsOf("AlarmService")) {
            // An alarm without the extra reads as -1, which matches none of the hours 6, 12 and
            // 18, so it is skipped.
            if (shadowOf(a.operation).getSavedIntent().getIntExtra("HOUR_OF_DAY", -1) == hour) return a;
        }
        throw new AssertionError("no daily alarm for " + hour);
    }

    /** Puts the device in a time zone where it is now the given time, the given number of days from today. */
    private static void setLocalTime(int days, int hour, int minute) {
        // Milliseconds past UTC midnight, since the epoch starts at a UTC midnight.
        long now = System.currentTimeMillis() % AlarmManager.INTERVAL_DAY;
        // Worked example: at 09:30 UTC, now is 34,200,000; for days 0 and hour 12, wanted is
        // 43,200,000. The offset is then +9,000,000 ms (2.5 h), and local time reads 12:00. The
        // offset may be negative. days shifts the local date, and with days up to 2 the offset
        // stays within int.
        long wanted = days * AlarmManager.INTERVAL_DAY + hour * AlarmManager.INTERVAL_HOUR + minute * 60000L;
        TimeZone.setDefault(new SimpleTimeZone((int) (wanted - now), "Test"));
    }

    private Notification posted(int id) {
        return shadowOf(notifications).getNotification(id);
    }

    private String text(Notification n, int id) {
        // contentView is a RemoteViews; applying it inflates the layout into real views under a
        // throwaway FrameLayout, so the TextView can be read.
        View shown = n.contentView.apply(app, new FrameLayout(app));
        return ((TextView) shown.findViewById(id)).getText().toString();
    }

    @Test
    public void dailyAlarmsSetInTheEveningFirstRingAtTheirHoursOfTheNextDay() throws Exception {
        // At 20:00 all three slot hours have already passed today.
        setLocalTime(0, 20, 0);
        firstStart(R.id.tgNotifi_settings);
        long now = System.currentTimeMillis();
        for (int hour : new int[] {6, 12, 18}) {
            long at = dailyAlarm(hour).triggerAtTime;
            // Each alarm must lie in the future and at most one day ahead, so tomorrow's 6, 12 and
            // 18 o'clock.
            assertTrue(hour + " h rings in " + (at - now) + " ms", at > now && at <= now + AlarmManager.INTERVAL_DAY);
        }
    }
}
