/*
 * Turns epoch milliseconds into display strings using Joda-Time patterns or styles, in a
 * fixed-offset zone, a named zone or the default zone. The three formatDate* methods use the same
 * rule: an app "DATE_FORMAT" preference, when it is set and is not "SYSTEM_DATE_FORMAT", is used
 * as a Joda pattern. Otherwise the system date-format setting is used, or the medium date format
 * when that setting is empty. Every method catches any exception, logs it and returns "", so a bad
 * pattern, an out-of-range offset or a null context gives an empty string and not an error.
 * Offsets are always in milliseconds.
 */
package com.selvovan.liveweatherradar.forecast.accurate.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateFormatter {

     /**
      * tzOffset is in milliseconds, so 3600000 prints in UTC+01:00. Joda rejects offsets beyond
      * ±23:59:59.999 with an exception, which is caught here and gives "".
      */
     public static String formatMillis(long millis, int tzOffset, String pattern) {
          String dateformat = "";
          try {
               DateTimeFormatter formatter = DateTimeFormat.forPattern(pattern);
               DateTimeZone tz = DateTimeZone.forOffsetMillis(tzOffset);
               DateTime myDate = new DateTime(millis, tz);
               dateformat = formatter.print(myDate);
          } catch (Exception e) {
               DebugLog.loge(e);
          }
          return dateformat;
     }

     /**
      * Format millis time by settings date format in system/app and convert timezone offset
      */
     public static String formatDateWithOffset(Context context, long millis, int tzOffset) {
          String dateformat = "";
          try {

               // The Joda zone places myDate in the target offset for the app-pattern branch. The
               // system-format branch instead copies the zone onto the java.text formatter,
               // because java.text formatters print in the JVM default zone unless told otherwise.
               final DateTimeZone tz = DateTimeZone.forOffsetMillis(tzOffset);
               DateTime myDate = new DateTime(millis, tz);

               String strFormat = SharedPreference.getString(context, "DATE_FORMAT", "");

               if(strFormat.isEmpty() || strFormat.equalsIgnoreCase("SYSTEM_DATE_FORMAT")){
                    ContentResolver cv = context.getContentResolver();
                    String strDateFormat = android.provider.Settings.System.getString(cv, android.provider.Settings.System.DATE_FORMAT);
                    // A non-empty system setting is parsed as a SimpleDateFormat pattern in the
                    // default locale; when it is empty, the context's medium date format is used.
                    java.text.DateFormat dateFormat = TextUtils.isEmpty(strDateFormat) ? DateFormat.getMediumDateFormat(context.getApplicationContext()) : new SimpleDateFormat(strDateFormat);
                    dateFormat.setTimeZone(tz.toTimeZone());
                    dateformat = dateFormat.format(myDate.getMillis()).trim();
               } else {
                    // get opt date format set by user in app
                    DateTimeFormatter formatter = DateTimeFormat.forPattern(strFormat);
                    // A user pattern that Joda cannot parse throws here and ends up as "" through
                    // the catch below.
                    dateformat = formatter.print(myDate);
               }
          } catch (Exception e) {
               DebugLog.loge(e);
          }

          return dateformat;
     }

     /**
      * The same selection as formatDateWithOffset, but in the device's default zone. The system
      * branch sets no zone because java.text formatters already use the default one.
      */
     public static String formatDateInDefaultZone(Context context, long millis) {
          String dateformat = "";
          try {
               final DateTimeZone tz = DateTimeZone.getDefault();
               DateTime myDate = new DateTime(millis, tz);

               String strFormat = SharedPreference.getString(context, "DATE_FORMAT", "");

               if(strFormat.isEmpty() || strFormat.equalsIgnoreCase("SYSTEM_DATE_FORMAT")){
                    ContentResolver cv = context.getContentResolver();
                    String strDateFormat = android.provider.Settings.System.getString(cv, android.provider.Settings.System.DATE_FORMAT);
                    java.text.DateFormat dateFormat = TextUtils.isEmpty(strDateFormat) ? DateFormat.getMediumDateFormat(context.getApplicationContext()) : new SimpleDateFormat(strDateFormat);
                    dateformat = dateFormat.format(myDate.getMillis()).trim();
               } else {
                    // get opt date format set by user in app
                    DateTimeFormatter formatter = DateTimeFormat.forPattern(strFormat);
                    dateformat = formatter.print(myDate);
               }
          } catch (Exception e) {
               DebugLog.loge(e);
          }

          return dateformat;
     }



     public static String formatCurrentTime(int tzOffset, String pattern) {
          String date = "";
          try {
               DateTimeFormatter formatter = DateTimeFormat.forPattern(pattern);
               DateTimeZone tz = DateTimeZone.forOffsetMillis(tzOffset);
               DateTime myDate = new DateTime(System.currentTimeMillis(), tz);
               date = formatter.print(myDate);
          } catch (Exception e) {
               DebugLog.loge(e);
          }
          return date;
     }

     public static String formatDateInTimeZone(Context context, long millis, String tz) {
          String dateformat = "";
          try {
               // TimeZone.getTimeZone returns GMT for an unknown ID, so a misspelled zone name
               // prints GMT time and not "".
               DateTimeZone tzFormat = DateTimeZone.forTimeZone(TimeZone.getTimeZone(tz));
               DateTime myDate = new DateTime(millis, tzFormat);

               String strFormat = SharedPreference.getString(context, "DATE_FORMAT", "");

               if(strFormat.isEmpty() || strFormat.equalsIgnoreCase("SYSTEM_DATE_FORMAT")){
                    ContentResolver cv = context.getContentResolver();
                    String strDateFormat = android.provider.Settings.System.getString(cv,
                            Settings.System.DATE_FORMAT);
                    java.text.DateFormat dateFormat = TextUtils.isEmpty(strDateFormat) ? DateFormat.getMediumDateFormat(context.getApplicationContext()) : new SimpleDateFormat(strDateFormat);
                    dateFormat.setTimeZone(tzFormat.toTimeZone());
                    dateformat = dateFormat.format(myDate.getMillis()).trim();
               } else {
                    // get opt date format set by user in app
                    DateTimeFormatter formatter = DateTimeFormat.forPattern(strFormat);
                    dateformat = formatter.print(myDate);
               }
          } catch (Exception e) {
               DebugLog.loge(e);
          }

          return dateformat;
     }

     /**
      * Prepends the short weekday ("EEE") to today's date unless the chosen date format already
      * begins with it. With an output starting "Mon, ...", nothing is added; with one starting
      * with the month, "Mon, " is put in front.
      */
     public static String formatDayAndDate(Context context, int tzOffset){
          StringBuilder builder = new StringBuilder();
          String dayOfWeek = formatMillis(System.currentTimeMillis(), tzOffset, "EEE");
          String fullDate = formatDateWithOffset(context, System.currentTimeMillis(), tzOffset);

          // If formatMillis fails and returns "", every string starts with it, so no prefix is
          // added and only the date is shown.
          if (!fullDate.startsWith(dayOfWeek)){
               builder.append(dayOfWeek);
               builder.append(", ");
          }
          builder.append(fullDate);
          return builder.toString().trim();
     }

     /**
      * Like formatMillis, but month and day names follow the context's current locale: the first
      * of the configured locale list on API 24+, or the single legacy locale before that.
      */
     public static String formatLocalized(long millis, int tzOffset, String pattern, Context context)
     {
          String dateformat = "";
          try {
               Locale locale = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ?
                       context.getResources().getConfiguration().getLocales().get(0) :
                       context.getResources().getConfiguration().locale;
               DateTimeFormatter formatter = DateTimeFormat.forPattern(pattern).withLocale(locale);
               DateTimeZone tz = DateTimeZone.forOffsetMillis(tzOffset);
               DateTime myDate = new DateTime(millis, tz);
               dateformat = formatter.print(myDate);
          } catch (Exception e) {
               DebugLog.loge(e);
          }

          return dateformat;
     }


     /**
      * Prints the current moment as a medium-length, locale-aware date with no time part, in
      * Joda's default zone because no zone is given.
      */
     public static String formatCurrentDate(Context context)
     {
          String dateformat = "";
          try {
               Locale locale = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ?
                       context.getResources().getConfiguration().getLocales().get(0) :
                       context.getResources().getConfiguration().locale;

               Date currentTime = Calendar.getInstance().getTime();
               long millis = currentTime.getTime();

               // In the style "M-", the first letter picks the medium date style and "-" leaves
               // out the time.
               DateTimeFormatter formatter = DateTimeFormat.forStyle("M-").withLocale(locale);
               dateformat = formatter.print(millis);
          } catch (Exception e) {
               DebugLog.loge(e);
          }

          return dateformat;
     }

     /**
      * Formats the current moment with a caller pattern in the context's locale and Joda's default
      * zone.
      */
     public static String formatCurrentWithPattern(Context context, String pattern)
     {
          String dateformat = "";
          try {
               Locale locale = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ?
                       context.getResources().getConfiguration().getLocales().get(0) :
                       context.getResources().getConfiguration().locale;

               Date currentTime = Calendar.getInstance().getTime();
               long millis = currentTime.getTime();

               DateTimeFormatter formatter = DateTimeFormat.forPattern(pattern).withLocale(locale);
               dateformat = formatter.print(millis);
          } catch (Exception e) {
               DebugLog.loge(e);
          }

          return dateformat;
     }

     /**
      * Prints the medium localized date style like formatCurrentDate, but for a given instant
      * shifted to the given millisecond offset.
      */
     public static String formatDateStyled(long millis, int tzOffset, Context context)
     {
          String date = "";
          try {
               Locale locale = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ?
                       context.getResources().getConfiguration().getLocales().get(0) :
                       context.getResources().getConfiguration().locale;

               DateTimeZone tz = DateTimeZone.forOffsetMillis(tzOffset);
               DateTime myDate = new DateTime(millis, tz);

               DateTimeFormatter formatter = DateTimeFormat.forStyle("M-").withLocale(locale);
               date = formatter.print(myDate);
          } catch (Exception e) {
               DebugLog.loge(e);
          }

          return date;
     }
}
