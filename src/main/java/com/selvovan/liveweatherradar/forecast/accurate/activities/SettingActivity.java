/*
 * Runs the first-run settings screen, where the user picks a temperature unit, clock format, lock
 * screen, notification options and wind speed unit, then saves them and opens the main screen. If
 * the choices were saved before, it forwards straight to the main screen and skips setup. Default
 * values come from the device's time and date formats and, once, from an IP location lookup. That
 * lookup starts in onResume, and its reply arrives in onSuccess, where it may switch to Fahrenheit
 * or imperial units. Toggle listeners only fill the in-memory settings object, which is written
 * out, with one preference key per choice, when Done is tapped.
 */
package com.selvovan.liveweatherradar.forecast.accurate.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.MainActivity;
import com.selvovan.liveweatherradar.forecast.accurate.network.LocationFinder;
import com.selvovan.liveweatherradar.forecast.accurate.network.RequestType;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.AlarmScheduler;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.CountryCodes;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.CountryData;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.NotificationPermissionChecker;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;
import com.selvovan.liveweatherradar.forecast.accurate.database.PreferenceHelper;
import com.selvovan.liveweatherradar.forecast.accurate.models.LocationNetwork;
import com.selvovan.liveweatherradar.forecast.accurate.models.Precipitation;
import com.selvovan.liveweatherradar.forecast.accurate.models.Settings;
import com.selvovan.liveweatherradar.forecast.accurate.models.WindSpeed;
import com.selvovan.liveweatherradar.forecast.accurate.news.WeatherNewsHelper;
import com.selvovan.liveweatherradar.forecast.accurate.weather.FeedbackConfig;

import java.text.SimpleDateFormat;
import java.util.List;

public class SettingActivity extends BaseActivity {

    private ToggleButton temperatureToggle;
    private ToggleButton timeFormatToggle;
    private ToggleButton lockScreenToggle;
    private TextView     windSpeedText;
    private View         windSpeedLayout;
    /**
     * Collects the user's choices; listeners, the time-format check and the location reply change
     * its flags, and Done saves it whole under KEY_SETTINGS and field by field under the separate
     * keys.
     */
    private Settings               settings             = new Settings();
    private NotificationPermissionChecker notificationPermission;
    /**
     * Guards the location defaults so they are applied at most once and stops onResume from
     * starting further lookups.
     */
    private boolean locationDefaultsApplied = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        DebugLog.loge(UtilsLib.getInfoDevices(this));

        // Runs once on the first launch after install
        if (PreferenceHelper.getBoolean(getActivityContext(), "KEY_FIRST_APP_INSTALLED", true)) {
            // Placed before the redirect check, so the first-install bookkeeping runs whether or
            // not the screen goes on to show.
            WeatherNewsHelper.updateLastShownDate(getActivityContext());
            PreferenceHelper.saveBoolean(getActivityContext(), "KEY_FIRST_APP_INSTALLED", false);
        }

        // When this returns true the activity has already called finish(), so none of the views
        // below are looked up and no listeners are attached.
        if (redirectIfRemembered()) return;

        TextView tvDone = findViewById(R.id.tvDone);
        notificationPermission = new NotificationPermissionChecker(getActivityContext());

        temperatureToggle = findViewById(R.id.tgTemperature_setting);
        timeFormatToggle = findViewById(R.id.tg_format_time_setting);
        lockScreenToggle = findViewById(R.id.tgLock_settings);
        windSpeedText = findViewById(R.id.tv_wind_speed_format);
        windSpeedLayout = findViewById(R.id.rl_wind_speed_format);

        ToggleButton notificationToggle    = findViewById(R.id.tgNotifi_settings);
        ToggleButton ongoingNotificationToggle = findViewById(R.id.tg_notifi_second_settings);

        // Must run after timeFormatToggle is found, since detectDefaultTimeFormat calls setChecked
        // on it; called earlier, it would throw inside its own try block and the 12-hour default
        // would be lost.
        detectDefaultTimeFormat();
        detectDefaultDateFormat();

        // WindSpeed.valueOf throws if the stored string is not a constant name. Default here is
        // Kmh, as in showWindSpeedDialog.
        windSpeedText.setText(WeatherUtils.getWindSpeedUnitLabel(getActivityContext(),
                WindSpeed.valueOf(SharedPreference.getString(getActivityContext(),
                        "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()))));

        assert temperatureToggle != null;
        temperatureToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                settings.isTemperatureF = isChecked;
            }
        });
        assert timeFormatToggle != null;
        timeFormatToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                settings.isTimeFormat12 = isChecked;
            }
        });
        // Checking the toggle asks for overlay permission if it is missing, but the flag is
        // recorded as checked either way; onActivityResult later unchecks it if the permission is
        // still absent, which calls this listener again with false.
        lockScreenToggle.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                if (!WeatherUtils.canDrawOverlays(SettingActivity.this)) {
                    WeatherUtils.requestOverlayPermission(SettingActivity.this);
                }
            }
            settings.isLockScreen = isChecked;
        });
        notificationToggle.setOnCheckedChangeListener((compoundButton, isNotification) -> settings.isDailyNotification = isNotification);
        ongoingNotificationToggle.setOnCheckedChangeListener((compoundButton, isOngoingNotification) -> settings.isOngoingNotification = isOngoingNotification);

        // With notifications disabled, both notification toggles stop responding to taps, so their
        // settings flags keep the values Settings starts with.
        if (notificationPermission.areNotificationsEnabled()) {
            notificationToggle.setClickable(true);
            ongoingNotificationToggle.setClickable(true);
        } else {
            notificationToggle.setClickable(false);
            ongoingNotificationToggle.setClickable(false);
        }

        windSpeedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWindSpeedDialog();
            }
        });

        assert tvDone != null;
        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The main screen is started first, then every preference is written, then alarms
                // are set, and only then is this screen finished. Saving KEY_REMEMBER as "true" is
                // what makes redirectIfRemembered forward on the next launch. Some values are
                // written through BaseActivity's static current activity rather than this context.
                Intent main = new Intent(getActivityContext(), MainActivity.class);
                startActivity(main);
                overridePendingTransition(R.animator.slidein_left, R.animator.slideout_left);

                PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", true, getActivityContext());
                PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true",
                        BaseActivity.getCurrentActivity());
                PreferenceHelper.saveObjectSPR(settings, "KEY_SETTINGS", getActivityContext());

                PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H",
                        String.valueOf(settings.isTimeFormat12), BaseActivity.getCurrentActivity());
                PreferenceHelper.saveStringSPR("KEY_TEMPERATURE",
                        String.valueOf(settings.isTemperatureF), BaseActivity.getCurrentActivity());
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", settings.isLockScreen, getActivityContext());
                PreferenceHelper.saveStringSPR("KEY_NOTIFICATION",
                        String.valueOf(settings.isDailyNotification), getActivityContext());
                PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING",
                        settings.isOngoingNotification, getActivityContext());

                PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getActivityContext());

                // Daily Weather Notification
                if (notificationPermission.areNotificationsEnabled()) {
                    if (settings.isDailyNotification) {
                        AlarmScheduler.scheduleDailyAlarms(getActivityContext());
                    } else {
                        AlarmScheduler.cancelDailyAlarms(getActivityContext());
                    }
                } else {
                    Toast.makeText(getActivityContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }

                // Always ongoing notification
                if (notificationPermission.areNotificationsEnabled()) {
                    if (settings.isOngoingNotification) {
                        AlarmScheduler.startOngoingNotification(getActivityContext());
                    } else {
                        AlarmScheduler.stopOngoingNotification(getActivityContext());
                    }
                } else {
                    Toast.makeText(getActivityContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }

                // These resets run after all the new preferences are stored, right before the
                // screen closes.
                FeedbackConfig.ForecastCache.clear();
                FeedbackConfig.EventBusRegistry.reset();
                FeedbackConfig.IconCache.clear();
                finish();
            }
        });
    }

    /**
     * Formats the current time in the system time format and treats a space in the trimmed text as
     * a 12-hour clock: "3:45 PM" turns the toggle on, while "15:45" leaves the defaults alone. It
     * can only switch 12-hour mode on, and any exception is logged.
     */
    public void detectDefaultTimeFormat() {
        try {
            String defaultTimeFormat = DateFormat.getTimeFormat(getApplicationContext())
                    .format(System.currentTimeMillis()).trim();
            if (defaultTimeFormat.contains(" ")) {
                // The field is set directly because, during onCreate, this runs before the
                // toggle's listener is attached, so setChecked alone would not update settings.
                settings.isTimeFormat12 = true;
                timeFormatToggle.setChecked(true);
            }
            DebugLog.loge("defaultTimeFormat: " + defaultTimeFormat);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * The preselected index comes from the stored name's position in WindSpeed.values(), and a
     * name that matches nothing preselects 0. The callback maps the positions to fixed constants,
     * so both depend on getList returning its labels in that same order.
     */
    private void showWindSpeedDialog() {
        List<String> data = WindSpeed.getList(getActivityContext());
        int                        checkedItem   = 0;
        String currentWindSpeed = SharedPreference.getString(getActivityContext(),
                "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        for (int i = 0; i < WindSpeed.values().length; i++) {
            if (currentWindSpeed.equals(WindSpeed.values()[i].toString())) {
                checkedItem = i;
            }
        }
        new MaterialDialog.Builder(getActivityContext())
                .title(R.string.lbl_choose_wind_speed_unit)
                .items(data)
                .itemsCallbackSingleChoice(checkedItem, (dialog, view, which, text) -> {
                    // Positions 0 to 4 map to Mph, Kmh, Ms, Knot and Fts. Each choice is stored at
                    // once, unlike the toggles, and its label is refreshed; returning true lets
                    // the dialog accept the selection.
                    if (which == 0) {
                        SharedPreference.setString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Mph.toString());
                        windSpeedText.setText(WeatherUtils.getWindSpeedUnitLabel(getActivityContext(), WindSpeed.Mph));
                    } else if (which == 1) {
                        SharedPreference.setString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
                        windSpeedText.setText(WeatherUtils.getWindSpeedUnitLabel(getActivityContext(), WindSpeed.Kmh));
                    } else if (which == 2) {
                        SharedPreference.setString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Ms.toString());
                        windSpeedText.setText(WeatherUtils.getWindSpeedUnitLabel(getActivityContext(), WindSpeed.Ms));
                    } else if (which == 3) {
                        SharedPreference.setString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Knot.toString());
                        windSpeedText.setText(WeatherUtils.getWindSpeedUnitLabel(getActivityContext(), WindSpeed.Knot));
                    } else if (which == 4) {
                        SharedPreference.setString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Fts.toString());
                        windSpeedText.setText(WeatherUtils.getWindSpeedUnitLabel(getActivityContext(), WindSpeed.Fts));
                    }
                    return true;
                })
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }

    /**
     * Formats the current moment with the system DATE_FORMAT setting, or with the locale's medium
     * date format when that setting is empty. It then stores the first pattern in
     * CountryData.datePatterns that renders the same text. If nothing matches, nothing is stored,
     * and any exception is logged.
     */
    public void detectDefaultDateFormat() {
        try {
            String dateFormat = android.provider.Settings.System.getString(getContentResolver(),
                    android.provider.Settings.System.DATE_FORMAT);
            java.text.DateFormat sdf;

            if (TextUtils.isEmpty(dateFormat)) {
                // following logic used to detect date format from the user's default
                // locale
                sdf = DateFormat
                        .getMediumDateFormat(getApplicationContext());
            } else {
                sdf = new SimpleDateFormat(dateFormat);
            }
            char[] chars = DateFormat
                    .getDateFormatOrder(getApplicationContext());
            DebugLog.loge("chars:\n" + chars.toString());
            for (int i = 0; i < chars.length; i++) {
                DebugLog.loge("chars:\n" + chars[i]);
            }
            String defaultDateFormat = sdf.format(System.currentTimeMillis())
                    .trim();
            DebugLog.loge("currentTime: " + defaultDateFormat);
            for (int i = 0; i < CountryData.datePatterns.length; i++) {
                String text = UtilsLib.getDateTime(System.currentTimeMillis(),
                        CountryData.datePatterns[i]).trim();
                // The match is made on text for today only. On a day whose day and month numbers
                // are equal, a day-first pattern and a month-first pattern give the same text, and
                // the one earlier in the list wins.
                if (text.equals(defaultDateFormat)) {
                    SharedPreference.setString(this, "DATE_FORMAT",
                            CountryData.datePatterns[i]);
                    DebugLog.loge("Date pattern: "
                            + CountryData.datePatterns[i]);
                    return;
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * The remembered flag is stored as a string; parseBoolean gives true only for "true" in any
     * letter case, and false for null or any other text. If it is not set, widgets are refreshed
     * and setup goes on; if it is set, the main screen opens in a cleared task.
     */
    public boolean redirectIfRemembered() {
        boolean rememberMe = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", this));
        if (rememberMe) {
            Intent intent = new Intent(SettingActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Only the widget's location extra is passed on, and KEY_HAS_WIDGET is added only when
            // that extra is present.
            if (getIntent().getExtras() != null) {
                if (getIntent().getExtras().containsKey("KEY_LOCATION_WIDGET")) {
                    intent.putExtra("KEY_LOCATION_WIDGET", getIntent().getExtras().getString("KEY_LOCATION_WIDGET"));
                    intent.putExtra("KEY_HAS_WIDGET", true);
                }
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            // Together with FLAG_ACTIVITY_NO_ANIMATION, this makes the hop to the main screen show
            // no transition.
            overridePendingTransition(0, 0);
            finish();
        } else {
            WeatherUtils.updateAllWidgets(getActivityContext());
        }
        return rememberMe;
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String url) {
        super.onSuccess(requestType, response, url);

        // Only the first IP location response with a country code is read, so a later lookup does
        // not undo the user's choices. A match in the Fahrenheit list switches the toggle on; a
        // match in the imperial list sets wind to Mph and precipitation to inches at once.
        if (!locationDefaultsApplied && requestType.equals(RequestType.CURRENT_LOCATION_IP) && response.contains("country_code")) {
            // The flag is set before parsing, so a malformed reply still counts as applied and
            // onResume will not retry.
            locationDefaultsApplied = true;
            try {
                Gson gson = new Gson();
                // The reply is parsed in two steps, first into a JsonObject and then into
                // LocationNetwork; a parse failure is caught below and logged.
                JsonObject obj = gson.fromJson(response, JsonObject.class);
                java.lang.reflect.Type type = new TypeToken<LocationNetwork>() {
                }.getType();
                LocationNetwork locationNetwork = gson.fromJson(obj, type);
                String countryCode = locationNetwork.country_code;

                // The two lists are checked on their own, so a country in both gets Fahrenheit and
                // imperial units, while one only in the imperial list keeps its temperature
                // choice.
                for (int i = 0; i < CountryCodes.fahrenheitCountryCodes.length; i++) {
                    if (CountryCodes.fahrenheitCountryCodes[i].equals(countryCode)) {
                        settings.isTemperatureF = true;
                        temperatureToggle.setChecked(true);
                        break;
                    }
                }
                for (int i = 0; i < CountryCodes.imperialCountryCodes.length; i++) {
                    if (CountryCodes.imperialCountryCodes[i].equals(countryCode)) {
                        // Wind and precipitation units go straight to shared preferences, not into
                        // settings, so they are already saved even if Done is never tapped.
                        SharedPreference.setString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Mph.toString());
                        SharedPreference.setString(getActivityContext(), "PRECIPITATION_UNIT", Precipitation.in.toString());
                        windSpeedText.setText(WeatherUtils.getWindSpeedUnitLabel(getActivityContext(), WindSpeed.Mph));
                        break;
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The lookup is started on each resume until its location defaults have been applied once.
        if (!locationDefaultsApplied) new LocationFinder(this).findLocation(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For a result with request code 1102, the lock screen toggle is unchecked when overlays
        // are still not allowed, and the listener then records false.
        if (requestCode == 1102) {
            if (!WeatherUtils.canDrawOverlays(this)) {
                lockScreenToggle.setChecked(false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected synchronized void finishOnce() {
        super.finishOnce();
        finish();
    }
}
