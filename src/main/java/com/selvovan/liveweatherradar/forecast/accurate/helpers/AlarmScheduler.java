/*
 * Keeps two kinds of recurring AlarmManager work: an ongoing-notification refresh every 15
 * minutes, and three daily alarms. Starting the ongoing notification launches NotificationService
 * at once, then schedules an inexact elapsed-time alarm that broadcasts to
 * AlarmOngoingNotification. The daily alarms start AlarmService at 6, 12 and 18 o'clock and pass
 * the hour as the "HOUR_OF_DAY" extra. Each cancel rebuilds a PendingIntent with the same target
 * class and request code as its schedule, because AlarmManager only cancels an alarm whose
 * PendingIntent matches.
 */
package com.selvovan.liveweatherradar.forecast.accurate.helpers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.NotificationManagerCompat;

import com.selvovan.liveweatherradar.forecast.accurate.receiver.AlarmOngoingNotification;
import com.selvovan.liveweatherradar.forecast.accurate.service.AlarmService;
import com.selvovan.liveweatherradar.forecast.accurate.service.NotificationService;

import java.util.Calendar;

public class AlarmScheduler {

    /**
     * Shared by scheduleOngoingAlarm and cancelOngoingAlarm; both must use it for the cancel to
     * match the scheduled alarm.
     */
    private static int ONGOING_REQUEST_CODE = 102;

    /**
     * The service runs once right away, and the alarm handles later refreshes, with the first one
     * about 15 minutes from now.
     */
    public static void startOngoingNotification(Context context) {
        Intent startIntent = new Intent(context, NotificationService.class);
        context.startService(startIntent);

        scheduleOngoingAlarm(context);
    }

    public static void stopOngoingNotification(Context context) {
        // Removes the posted notification with id 1122 and then stops the repeating alarm so it is
        // not re-posted.
        NotificationManagerCompat.from(context).cancel(1122);

        cancelOngoingAlarm(context);
    }

    private static void cancelOngoingAlarm(Context context) {
        try {
            AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, AlarmOngoingNotification.class);
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, ONGOING_REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmMgr.cancel(alarmIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void scheduleOngoingAlarm(Context context) {
        // Cancelling first means calling this repeatedly leaves only one repeating alarm and does
        // not stack them.
        cancelOngoingAlarm(context);

        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmOngoingNotification.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, ONGOING_REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Repeat every 15 minutes
        alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                        SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                                        AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarmIntent);
    }

    public static void scheduleDailyAlarms(Context context) {
        cancelDailyAlarms(context);

        // Request codes 111, 112 and 113 keep the three PendingIntents distinct, and they must
        // stay equal to the codes in cancelDailyAlarms.
        scheduleDailyAlarm(context, 111, 6, 0, 0);
        scheduleDailyAlarm(context, 112, 12, 0, 0);
        scheduleDailyAlarm(context, 113, 18, 0, 0);
    }

    /**
     * Sets today's date at the given time and moves it a day ahead when that time has passed. At
     * 13:30, hour 12 gives tomorrow 12:00 and hour 18 gives today 18:00. It then repeats about
     * daily.
     */
    public static void scheduleDailyAlarm(Context context, int requestCode, int hour, int min, int sec) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra("HOUR_OF_DAY", hour);

        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, sec);
        // A time already past today is moved to tomorrow, so that alarm does not fire at once.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) calendar.add(Calendar.DAY_OF_MONTH, 1);

        // RTC_WAKEUP uses wall-clock time and wakes the device; because the alarm is inexact, the
        // system may deliver it later than the set time.
        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
    }

    public static void cancelDailyAlarms(Context context) {
        Intent intent = new Intent(context, AlarmService.class);

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Each cancel builds an Intent equal to the one used to schedule, with the same code. The
        // HOUR_OF_DAY extra does not take part in PendingIntent matching, so leaving it out here
        // still matches.
        PendingIntent alarmIntent = PendingIntent.getService(context, 111, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmMgr.cancel(alarmIntent);

        alarmIntent = PendingIntent.getService(context, 112, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmMgr.cancel(alarmIntent);

        alarmIntent = PendingIntent.getService(context, 113, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmMgr.cancel(alarmIntent);
    }

}
