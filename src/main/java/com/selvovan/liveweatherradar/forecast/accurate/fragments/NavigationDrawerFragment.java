/*
 * Builds the navigation drawer's content and keeps its settings toggles in step with stored
 * preferences. onCreate registers an unlock broadcast receiver and an EventBus subscriber, and
 * onCreateView inflates the layout and wires every row and toggle in setupViews. After that,
 * onResume, the receiver, onLockStateChanged and the unit and time-format callbacks push stored
 * values back into the toggles. Toggle listeners write preferences and start or stop alarms, the
 * lock screen service, widgets and news. The shared ignoreCheckChanges flag lets code move the
 * lock toggle without its listener acting, and setUp must run before drawer closing and the
 * toolbar toggle can work.
 */
package com.selvovan.liveweatherradar.forecast.accurate.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.reflect.TypeToken;
import com.tohsoft.lib.FeedbackHelper;
import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.FeatureFlags;
import com.selvovan.liveweatherradar.forecast.accurate.MainActivity;
import com.selvovan.liveweatherradar.forecast.accurate.custom.UnitSettingsDialog;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.AlarmScheduler;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.AppStoreHelper;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.NotificationPermissionChecker;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.PermissionHelper;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;
import com.selvovan.liveweatherradar.forecast.accurate.database.PreferenceHelper;
import com.selvovan.liveweatherradar.forecast.accurate.models.Event;
import com.selvovan.liveweatherradar.forecast.accurate.models.Settings;
import com.selvovan.liveweatherradar.forecast.accurate.news.WeatherNewsHelper;
import com.selvovan.liveweatherradar.forecast.accurate.service.ServiceLockScreen;
import com.selvovan.liveweatherradar.forecast.accurate.weather.FeedbackConfig;
import com.selvovan.liveweatherradar.forecast.accurate.weather.listeners.LockSettingsListener;
import com.selvovan.liveweatherradar.forecast.accurate.widget_guide.AppWidgetsGuideActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NavigationDrawerFragment extends BaseFragment
        implements View.OnClickListener, LockSettingsListener {
    /**
     * Static, so the drawer layout and view stored by the latest setUp call are shared by every
     * instance of this fragment; both stay null until setUp runs, which closeDrawer and selectItem
     * check for.
     */
    public static DrawerLayout drawerLayout;
    public static View drawerView;
    /**
     * Built in setUp and consulted first in onOptionsItemSelected, so the toolbar's drawer button
     * is handled before the default menu handling.
     */
    private static ActionBarDrawerToggle drawerToggle;
    private NavigationDrawerCallbacks callbacks;
    /**
     * Position last chosen through selectItem; it starts at 1, the position the Home row selects,
     * and survives recreation through onSaveInstanceState and onCreate.
     */
    private int selectedPosition = 1;
    /**
     * True once the drawer has been opened at least once; loaded from default shared preferences
     * in onCreate and written back on the first open.
     */
    private boolean drawerLearned;
    private View rootView;
    private ToggleButton temperatureToggle, timeFormatToggle, lockScreenToggle, dailyNotificationToggle, ongoingNotificationToggle, dailyNewsToggle, hideBackgroundToggle;
    private MainActivity mainActivity;
    private String lockSource;
    /**
     * Told about lock changes made from the lock toggle or its turn-off dialog; supplied from
     * outside through setLockStateListener.
     */
    private LockSettingsListener lockSettingsListener;
    private View fullVersionView;
    private NotificationPermissionChecker notificationHelper;
    /**
     * While true, the lock toggle's listener ignores one change and clears the flag. No other
     * toggle listener reads it, so toggles set under the flag still run their own listeners.
     */
    private boolean ignoreCheckChanges = false;
    /**
     * Registered in onCreate for the unlock action and unregistered in onDestroy; each broadcast
     * reloads the lock and daily-notification toggles from stored preferences.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Raising the flag before the lock toggle is reset lets the lock listener swallow this
            // change instead of opening the turn-off dialog or requesting permission again. It is
            // cleared right after, since the listener does not run when the state is unchanged.
            ignoreCheckChanges = true;
            lockScreenToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_LOCK_SCREEN", getActivity())));
            ignoreCheckChanges = false;
            // No flag guards this toggle, so a changed state runs its listener, which reschedules
            // or cancels the daily alarms and saves the same value when notifications are enabled,
            // or shows the toast otherwise.
            dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION", getActivity())));
        }
    };

    public NavigationDrawerFragment() {
    }

    public void setLockStateListener(LockSettingsListener lockSettingsListener) {
        this.lockSettingsListener = lockSettingsListener;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads five toggles each time the fragment resumes. The flag stops the lock listener
        // from opening the turn-off dialog or asking for permission when the stored value differs
        // from the toggle; the other four listeners still run if their state changes.
        ignoreCheckChanges = true;
        dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION", getActivity())));
        ongoingNotificationToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        dailyNewsToggle.setChecked(WeatherNewsHelper.isWeatherNewsEnabled(getContext()));
        hideBackgroundToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_HIDE_BG_IMAGE", getActivity()));
        ignoreCheckChanges = false;

    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        notificationHelper = new NotificationPermissionChecker(getContext());
        // Read once here and kept in memory; onDrawerOpened updates both the field and the
        // preference on the first open.
        drawerLearned = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("navigation_drawer_learned", false);
        // Restores the position saved by onSaveInstanceState; on a fresh start it stays 1.
        if (bundle != null)
            selectedPosition = bundle.getInt("selected_navigation_drawer_position");

        // The cast assumes the host is a MainActivity. The receiver is registered on that activity
        // object, and onDestroy unregisters it from the same one.
        mainActivity = (MainActivity) getActivity();
        mainActivity.registerReceiver(unlockReceiver, new IntentFilter("com.forecast.daiweather.unlock"));
        setHasOptionsMenu(true);
        // Subscribes onMessageEvent; onDestroy removes the registration.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        mainActivity.unregisterReceiver(unlockReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Runs on the main thread, so changing the toggle here is allowed. The null check covers
     * events that arrive before onCreateView has found the toggle. Setting the toggle to the
     * helper's state re-enters the news listener, whose enabled checks turn that call into a
     * no-op.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event event) {
        if (event == Event.WEATHER_NEWS_STATUS_CHANGED) {
            if (dailyNewsToggle != null) {
                dailyNewsToggle.setChecked(WeatherNewsHelper.isWeatherNewsEnabled(getContext()));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("selected_navigation_drawer_position", selectedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        rootView = layoutInflater.inflate(R.layout.fragment_navigation_drawer, viewGroup, false);
        setHasOptionsMenu(true);
        setupViews();
        // Registers this fragment with the activity so that its onLockStateChanged keeps the lock
        // toggle in sync.
        mainActivity.setLockStateListener(this);
        return rootView;
    }

    public void setupViews() {
        TextView tv_version = rootView.findViewById(R.id.tv_version);
        // If the package lookup fails, the version label keeps its inflated text.
        try {
            PackageInfo pinfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            String versionName = pinfo.versionName;
            tv_version.setText(getResources().getString(R.string.app_version) + " " + versionName);
        } catch (Exception ex) {
        }

        LinearLayout llNavigation = rootView.findViewById(R.id.llNavigation);
        LinearLayout llHome = rootView.findViewById(R.id.llHome);
        LinearLayout llShare = rootView.findViewById(R.id.llShare);
        LinearLayout llRate = rootView.findViewById(R.id.llRate);
        LinearLayout llFeedback = rootView.findViewById(R.id.llfeedback);
        LinearLayout ll_report_problem = rootView.findViewById(R.id.ll_report_problem);
        LinearLayout llMoreApp = rootView.findViewById(R.id.llMoreApp);
        LinearLayout llLocation = rootView.findViewById(R.id.llLocation);
        LinearLayout llGetFullVersion = rootView.findViewById(R.id.ll_get_full_version);
        LinearLayout llWeatherRadar = rootView.findViewById(R.id.llWeatherRadar);
        LinearLayout llWeatherWidgets = rootView.findViewById(R.id.ll_weather_widgets);
        LinearLayout llUnitSettings = rootView.findViewById(R.id.ll_unit_settings);
        // Kept in a field so that hideFullVersionBanner can hide it.
        fullVersionView = rootView.findViewById(R.id.rl_get_full_version);

        temperatureToggle = rootView.findViewById(R.id.tgTemperature);
        timeFormatToggle = rootView.findViewById(R.id.tg_time_format_menu);

        lockScreenToggle = rootView.findViewById(R.id.tg_lock_screen);
        dailyNotificationToggle = rootView.findViewById(R.id.tg_alarm);
        ongoingNotificationToggle = rootView.findViewById(R.id.tg_notifi_ongoing);
        dailyNewsToggle = rootView.findViewById(R.id.tg_daily_weather_news);
        hideBackgroundToggle = rootView.findViewById(R.id.tg_hide_bg);

        // do not display Radar function for API version less than 19
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) llWeatherRadar.setVisibility(View.GONE);

        llLocation.setOnClickListener(this);
        llNavigation.setOnClickListener(this);
        llHome.setOnClickListener(this);
        llShare.setOnClickListener(this);
        llFeedback.setOnClickListener(this);
        ll_report_problem.setOnClickListener(this);
        llRate.setOnClickListener(this);
        llMoreApp.setOnClickListener(this);
        llGetFullVersion.setOnClickListener(this);
        llWeatherRadar.setOnClickListener(this);
        llWeatherWidgets.setOnClickListener(this);
        llUnitSettings.setOnClickListener(this);

        // When nothing is stored under KEY_SETTINGS, a new Settings object supplies the defaults
        // used below.
        Settings settings = (Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS", new TypeToken<Settings>() {
        }.getType(), getContext());
        if (settings == null)
            settings = new Settings();

        // Read once here. Boolean.parseBoolean yields false for a missing value or for anything
        // other than "true" (ignoring case), so the temperature and time-format listeners only
        // save if remembering was on when the views were set up.
        final boolean isSaveSettings = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", getActivity()));
        // With notifications disabled, the daily toggle cannot be tapped and the ongoing toggle
        // starts unchecked; the branch below may still override these checked states.
        if (notificationHelper.areNotificationsEnabled()) {
            dailyNotificationToggle.setClickable(true);
            ongoingNotificationToggle.setChecked(true);
        } else {
            dailyNotificationToggle.setClickable(false);
            ongoingNotificationToggle.setChecked(false);
        }

        // Every initial setChecked call happens before any listener is attached, so loading the
        // stored state triggers no saves, alarms or dialogs. Remembered values come from
        // individual preferences; otherwise they come from the Settings object.
        if (isSaveSettings) {
            timeFormatToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
            temperatureToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE", getActivity())));
            dailyNotificationToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION", getActivity()));
            ongoingNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION_ONGOING", getActivity())));
            lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        } else {
            timeFormatToggle.setChecked(settings.isTimeFormat12);
            temperatureToggle.setChecked(settings.isTemperatureF);
            dailyNotificationToggle.setChecked(settings.isDailyNotification);
            ongoingNotificationToggle.setChecked(settings.isOngoingNotification);
            lockScreenToggle.setChecked(settings.isLockScreen);
        }

        // Saves the unit as the string "true" or "false". It restarts the ongoing notification
        // only when that toggle is on, then refreshes all widgets and signals the change through
        // FeedbackConfig.
        temperatureToggle.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isSaveSettings) {
                if (isChecked) {
                    PreferenceHelper.saveStringSPR("KEY_TEMPERATURE", "true", getActivity());
                } else {
                    PreferenceHelper.saveStringSPR("KEY_TEMPERATURE", "false", getActivity());
                }
                if (ongoingNotificationToggle.isChecked()) {
                    AlarmScheduler.startOngoingNotification(getContext());
                }
                WeatherUtils.updateAllWidgets(getContext());
                FeedbackConfig.EventBusRegistry.notifyChanged();
            }
        });

        // Same pattern as the temperature toggle, but the widgets are refreshed and
        // FeedbackConfig.IconCache is notified before the ongoing notification is restarted.
        timeFormatToggle.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isSaveSettings) {
                if (isChecked)
                    PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", getActivity());
                else
                    PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", getActivity());

                WeatherUtils.updateAllWidgets(getContext());
                FeedbackConfig.IconCache.notifyChanged();
                if (ongoingNotificationToggle.isChecked()) {
                    AlarmScheduler.startOngoingNotification(getContext());
                }
            }
        });
        // Unchecking never saves directly; confirmStopLockScreen decides. Checking saves and
        // starts the service only with overlay permission. Otherwise the flag is raised and
        // permission is requested without saving, so the toggle stays checked until onResume
        // reloads the stored value, and the raised flag absorbs that reset.
        lockScreenToggle.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // Swallows exactly one change; clearing the flag here means that a later change is
            // handled normally.
            if (ignoreCheckChanges) {
                ignoreCheckChanges = false;
            } else {
                if (!isChecked) {
                    confirmStopLockScreen();
                } else {
                    if (WeatherUtils.canDrawOverlays(getActivity())) {
                        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                        lockSettingsListener.onLockStateChanged(true, "LOCK_SETTINGS");
                        startLockScreen();
                    } else {
                        ignoreCheckChanges = true;
                        WeatherUtils.requestOverlayPermission(getActivity());
                    }
                }
            }
        });
        // When notifications are disabled, only a toast is shown, and the toggle keeps its new
        // checked state without saving or scheduling anything.
        dailyNotificationToggle.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (notificationHelper.areNotificationsEnabled()) {
                if (isChecked) {
                    AlarmScheduler.scheduleDailyAlarms(getContext());
                    PreferenceHelper.saveStringSPR("KEY_NOTIFICATION", "true", getActivity());
                } else {
                    AlarmScheduler.cancelDailyAlarms(getContext());
                    PreferenceHelper.saveStringSPR("KEY_NOTIFICATION", "false", getActivity());
                }
            } else {
                Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
            }
        });
        // Uses the same notification gate as the daily toggle; here the ongoing state is saved as
        // a boolean preference, which onResume reads back.
        ongoingNotificationToggle.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (notificationHelper.areNotificationsEnabled()) {
                if (isChecked) {
                    AlarmScheduler.startOngoingNotification(getContext());
                    PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, getActivity());
                } else {
                    AlarmScheduler.stopOngoingNotification(getContext());
                    PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, getActivity());
                }
            } else {
                Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
            }
        });
        // Saved without any gate, then announced through FeedbackConfig.ForecastScheduler.
        hideBackgroundToggle.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked)
                PreferenceHelper.saveBooleanSPR("KEY_HIDE_BG_IMAGE", true, getActivity());
            else
                PreferenceHelper.saveBooleanSPR("KEY_HIDE_BG_IMAGE", false, getActivity());
            FeedbackConfig.ForecastScheduler.notifyChanged();
        });

        dailyNewsToggle.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                // The enabled checks make a repeated call with the same state harmless, which
                // matters because onMessageEvent and showTurnOffNewsDialog set this toggle
                // programmatically. After enabling, MainActivity is asked to show its overlay
                // permission dialog, passing false.
                if (!WeatherNewsHelper.isWeatherNewsEnabled(getContext())) {
                    WeatherNewsHelper.setWeatherNewsEnabled(getContext(), true);
                    ((MainActivity) getContext()).showOverlayPermissionDialog(false);
                }
            } else {
                if (WeatherNewsHelper.isWeatherNewsEnabled(getContext())) {
                    // When MainActivity's openAppSettings flag is set, news is turned off at once
                    // and the flag is cleared; otherwise the user must confirm in a dialog.
                    if (((MainActivity) getContext()).openAppSettings) {
                        WeatherNewsHelper.setWeatherNewsEnabled(getContext(), false);
                        dailyNewsToggle.setChecked(false);
                        ((MainActivity) getContext()).openAppSettings = false;
                    } else {
                        showTurnOffNewsDialog();
                    }
                }
            }
        });
        hideFullVersionBanner();
    }

    /**
     * Re-checks the toggle first so it shows news as on while the dialog is open; that nested
     * listener call does nothing because news is still enabled. Turn off disables news and
     * unchecks the toggle, which again causes no further action. Keep only dismisses the dialog,
     * leaving the toggle checked.
     */
    public void showTurnOffNewsDialog() {
        dailyNewsToggle.setChecked(true);
        new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_daily_weather_news)
                .content(R.string.lbl_confirm_turn_off_weather_news)
                .positiveText(R.string.txt_turn_off).onPositive((dialog, which) -> {
            WeatherNewsHelper.setWeatherNewsEnabled(getContext(), false);
            dailyNewsToggle.setChecked(false);
        }).negativeText(R.string.txt_keep)
                .build().show();
    }

    /**
     * Hides the full-version row only when FeatureFlags.enableAds is true; otherwise the row keeps
     * the visibility set in the layout.
     */
    public void hideFullVersionBanner() {
        if (FeatureFlags.enableAds) {
            fullVersionView.setVisibility(View.GONE);
        }
    }

    /**
     * Called only after the lock preference has been saved and the listener told. If the
     * phone-state permission is missing, it is requested after the service start, without waiting
     * for the answer.
     */
    private void startLockScreen() {
        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(getActivity(), ServiceLockScreen.class);
        getActivity().startService(intent);
        if (!PermissionHelper.getInstance().hasPhoneStatePermission(getContext())) {
            PermissionHelper.getInstance().requestPhoneStatePermission(getContext());
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must choose. Turn off stops the service, saves
     * false and reports the change. Keep raises the flag and re-checks the toggle, so the lock
     * listener swallows that change instead of saving and starting the service again.
     */
    private void confirmStopLockScreen() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.txt_off_lock_screen);
        builder.setPositiveButton(getContext().getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                getActivity().stopService(new Intent(getActivity(), ServiceLockScreen.class));
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());
                lockSettingsListener.onLockStateChanged(false, "LOCK_SETTINGS");
            }
        });
        builder.setNegativeButton(getContext().getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ignoreCheckChanges = true;
                lockScreenToggle.setChecked(true);
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private void showUnitSettingsDialog() {
        // Any dialog already tagged "dialog" is removed in the same transaction that will show the
        // new one, so only one unit dialog exists at a time.
        android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
        android.support.v4.app.Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.addToBackStack(null);
        // Create and show the dialog.
        Handler handler = new Handler();
        // The dialog is shown 500 ms later, on a handler bound to the calling thread's looper.
        // show(transaction, tag) adds the dialog and commits, so the removal and the back-stack
        // entry take effect in that same commit.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                UnitSettingsDialog.newInstance().show(transaction, "dialog");
            }
        }, 500);
    }

    private void closeDrawer() {
        // Guarded because drawerLayout and drawerView stay null until setUp has run.
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
    }

    @Override
    public void onClick(View v) {
        // Every row closes the drawer. Home selects position 1 and Location selects position 0,
        // both through selectItem, which reaches the activity through NavigationDrawerCallbacks.
        switch (v.getId()) {
            case R.id.llHome:
                selectItem(1, true);
                closeDrawer();
                break;
            case R.id.llLocation:
                closeDrawer();
                // After closing, the drawer is locked closed so it cannot be swiped open while
                // position 0 is shown; nothing in this class unlocks it again.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                selectItem(0, true);
                break;
            case R.id.llMoreApp:
                closeDrawer();
                AppStoreHelper.openMoreApps(getContext());
                break;
            case R.id.llRate:
                closeDrawer();
                AppStoreHelper.openAppPage(getContext());
                break;
            case R.id.llShare:
                closeDrawer();
                AppStoreHelper.shareApp(getActivity());
                break;
            case R.id.llfeedback:
                closeDrawer();
                // The feedback and problem-report subjects both put the same fixed suffix after
                // the app name and send to FeedbackConfig.feedbackEmail.
                String title = getString(R.string.feedback_mail_sub_str) + " " + FeedbackConfig.appName + "43";
                String content = getString(R.string.feedback_hint_str);
                FeedbackHelper.sendFeedback(getContext(), FeedbackConfig.feedbackEmail,
                        title, content);
                break;
            case R.id.ll_report_problem:
                closeDrawer();
                String subTitle = getString(R.string.report_incorrect_st) + " " + FeedbackConfig.appName + "43";
                String body = getString(R.string.report_hint_str);
                FeedbackHelper.sendFeedback(getContext(), FeedbackConfig.feedbackEmail,
                        subTitle, body);
                break;
            case R.id.llWeatherRadar:
                closeDrawer();
                // Radar opens only when the hosting context is a MainActivity; otherwise the tap
                // only closes the drawer.
                if (getContext() instanceof MainActivity)
                    ((MainActivity) getContext()).openRadar();
                break;
            case R.id.ll_get_full_version:
                closeDrawer();
                AppStoreHelper.openProVersion(getContext());
                break;
            case R.id.ll_weather_widgets:
                closeDrawer();
                startActivity(new Intent(getContext(), AppWidgetsGuideActivity.class));
                break;
            case R.id.ll_unit_settings:
                closeDrawer();
                showUnitSettingsDialog();
                break;
        }
    }

    /**
     * The host calls this once its drawer layout exists. It finds the drawer view in the activity
     * by fragmentId, stores it and the layout in the static fields, and builds the toolbar toggle.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Both drawer callbacks return early when isAdded() is false.
                if (!isAdded()) {
                    return;
                }
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                if (!isAdded()) {
                    return;
                }
                // The check ensures the preference is written only on the first open.
                if (!drawerLearned) {
                    drawerLearned = true;
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("navigation_drawer_learned", true).apply();
                }
                getActivity().supportInvalidateOptionsMenu();
            }
        };
        // Posting to the drawer layout makes this run on the UI thread after the current pass. It
        // hides the drawer indicator and syncs the toggle with the drawer's open state.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.setDrawerIndicatorEnabled(false);
                drawerToggle.syncState();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast with a clear message when the host activity does not implement
            // NavigationDrawerCallbacks.
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException exception) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that selectItem stops forwarding positions once the fragment is detached.
        callbacks = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The drawer toggle gets first chance at the item; other items fall through to the default
        // handling.
        if (drawerToggle.onOptionsItemSelected(menuItem)) return true;
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Records the position so onSaveInstanceState can save it, closes the drawer only when
     * isClosePanel is true and a layout exists, and forwards the position to the host when one is
     * attached.
     */
    public void selectItem(int position, boolean isClosePanel) {
        this.selectedPosition = position;
        if (drawerLayout != null && isClosePanel) drawerLayout.closeDrawer(drawerView);
        if (callbacks != null) callbacks.onDrawerItemSelected(position);
    }

    @Override
    public void onLockStateChanged(boolean isLock, String lockSource) {
        ignoreCheckChanges = true;
        lockScreenToggle.setChecked(isLock);
        ignoreCheckChanges = false;
        this.lockSource = lockSource;
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        temperatureToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE", getActivity())));
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        timeFormatToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
    }

    /**
     * The host activity must implement this; onAttach enforces it, and this fragment sends
     * positions 0 and 1.
     */
    public interface NavigationDrawerCallbacks {
        void onDrawerItemSelected(int position);
    }
}
