/*
 * Lets the user pick a temperature scale, a clock style, a date format and units for wind speed,
 * pressure and precipitation, keeping the choices in fields until Done is pressed. onCreateView
 * wires the views first, then loadSettings copies the stored values into the fields and widgets;
 * onResume sizes the window and calls loadSettings again. The toggles and the four single-choice
 * pickers change only the fields and the visible labels. Only saveSettings, run from Done, writes
 * the preferences, notifies the listeners held in FeedbackConfig, refreshes widgets and closes
 * through the activity's back press.
 */
package com.selvovan.liveweatherradar.forecast.accurate.custom;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.FeatureFlags;
import com.selvovan.liveweatherradar.forecast.accurate.database.PreferenceHelper;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.AdHelper;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.AlarmScheduler;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.CountryData;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;
import com.selvovan.liveweatherradar.forecast.accurate.models.Precipitation;
import com.selvovan.liveweatherradar.forecast.accurate.models.Pressure;
import com.selvovan.liveweatherradar.forecast.accurate.models.WindSpeed;
import com.selvovan.liveweatherradar.forecast.accurate.weather.FeedbackConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class UnitSettingsDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Pending choices, edited by the toggles and pickers and persisted only by saveSettings. The
     * three unit strings are later passed to the enums' valueOf, so they must hold exact constant
     * names.
     */
    boolean useFahrenheit = false;
    boolean twelveHourClock = false;
    /**
     * Empty or "SYSTEM_DATE_FORMAT" means the system format; any other value is used as a date
     * pattern, normally one taken from CountryData.DATE_FORMATS.
     */
    String dateFormat = "";
    String windSpeedUnit = "";
    String pressureUnit = "";
    String precipitationUnit = "";

    private View rootView;
    private Context context;

    private ToggleButton temperatureToggle;
    private ToggleButton timeFormatToggle;
    private TextView dateFormatText;
    private TextView pressureText;
    private TextView precipitationText;
    private TextView windSpeedText;
    private TextView precipitationLabel;

    private View windSpeedRow, pressureRow, precipitationRow, dateFormatRow;
    private View doneButton;

    /**
     * Picker labels, built once on the first opening of each picker and reused after that. Their
     * positions must match the position-to-constant branches in the pickers' callbacks.
     */
    private List<String> windSpeedUnits, pressureUnits, precipitationUnits;

    /**
     * The arguments bundle is empty; the dialog reads everything it needs from preferences.
     */
    public static UnitSettingsDialog newInstance() {
        Bundle args = new Bundle();
        UnitSettingsDialog fragment = new UnitSettingsDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fragment is attached before onCreate, so getActivity is non-null here. findViews and
        // loadSettings both read this field.
        context = getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_unit_settings, container, false);
        // findViews must run before loadSettings, because loadSettings writes into the views that
        // findViews assigns.
        findViews();         // Ánh xạ view
        loadSettings();      // Load cài đặt ban đầu
        // The dialog already exists at this point, and its content view is only set after
        // onCreateView returns, so the title feature can still be requested.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE); // Ẩn tiêu đề dialog
        return rootView;
    }

    /**
     * Each row's click goes to onClick, which dispatches on the view id. The toggle listeners only
     * flip the pending booleans; nothing is stored until Done.
     */
    private void findViews() {
        // Tìm và gán các view từ layout
        temperatureToggle = rootView.findViewById(R.id.tg_temperature);
        timeFormatToggle = rootView.findViewById(R.id.tg_time_format);
        dateFormatText = rootView.findViewById(R.id.tv_date_format);
        pressureText = rootView.findViewById(R.id.tv_pressure_format);
        precipitationText = rootView.findViewById(R.id.tv_precipitation_format);
        precipitationLabel = rootView.findViewById(R.id.tv_precipitation);
        windSpeedText = rootView.findViewById(R.id.tv_distance_format);
        windSpeedRow = rootView.findViewById(R.id.rl_distance_format);
        pressureRow = rootView.findViewById(R.id.rl_pressure_format);
        precipitationRow = rootView.findViewById(R.id.rl_precipitation_format);
        dateFormatRow = rootView.findViewById(R.id.rl_date_format);
        doneButton = rootView.findViewById(R.id.btn_done);

        // Gán listener
        dateFormatRow.setOnClickListener(this);
        windSpeedRow.setOnClickListener(this);
        pressureRow.setOnClickListener(this);
        precipitationRow.setOnClickListener(this);
        doneButton.setOnClickListener(this);

        // This listener also fires when loadSettings calls setChecked. That is harmless, because
        // it writes back the value that was just loaded.
        temperatureToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            useFahrenheit = isChecked;
        });

        timeFormatToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            twelveHourClock = isChecked;
        });

        // Xoá ":" khỏi chuỗi
        precipitationLabel.setText(context.getString(R.string.details_weather_precipitation).replaceAll(":", ""));

        // The banner is attached only when the flag is on and an ad view already exists; otherwise
        // its container is left as inflated.
        if (FeatureFlags.enableAnalytics) {
            // Nếu cờ bật thì gắn quảng cáo
            if (FeedbackConfig.bannerAd != null) {
                AdHelper.attachAdView(rootView.findViewById(R.id.ll_banner_dialog), FeedbackConfig.bannerAd);
            }
        }
    }

    /**
     * Booleans are stored as the strings "true" and "false". parseBoolean gives false for null or
     * any other text, so a missing key means Celsius and a 24-hour clock.
     */
    private void loadSettings() {
        // Load cài đặt từ SharedPreference
        twelveHourClock = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        useFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE", context));
        dateFormat = SharedPreference.getString(context, "DATE_FORMAT", "");
        // When nothing is stored, the defaults are Kmh, mbar and mm. A stored string that is not a
        // constant name makes valueOf below throw IllegalArgumentException.
        windSpeedUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        pressureUnit = SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString());
        precipitationUnit = SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString());

        // Cập nhật UI theo giá trị đã lưu
        timeFormatToggle.setChecked(twelveHourClock);
        temperatureToggle.setChecked(useFahrenheit);
        // When a real pattern is stored, the row shows today's date formatted with it. When the
        // value is empty or the system marker, it shows the system label instead.
        dateFormatText.setText(!dateFormat.isEmpty() && !dateFormat.equalsIgnoreCase("SYSTEM_DATE_FORMAT") ?
                UtilsLib.getDateTime(System.currentTimeMillis(), dateFormat) :
                context.getString(R.string.lbl_system));

        windSpeedText.setText(WeatherUtils.getWindSpeedUnitLabel(context, WindSpeed.valueOf(windSpeedUnit)));
        pressureText.setText(WeatherUtils.getPressureUnitLabel(context, Pressure.valueOf(pressureUnit)));
        precipitationText.setText(WeatherUtils.getPrecipitationUnitLabel(context, Precipitation.valueOf(precipitationUnit)));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Đặt kích thước và vị trí dialog
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // copyFrom keeps the window's other attributes. Only width, height and gravity are
        // overridden, giving a full-width dialog centred vertically.
        layoutParams.copyFrom(getDialog().getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        getDialog().getWindow().setAttributes(layoutParams);

        // Reloads from storage on every resume. Picks made but not yet saved are replaced by the
        // stored values at this point.
        loadSettings();
    }

    /**
     * FeedbackConfig listeners are called without null checks, so all five must be assigned before
     * Done is pressed. Each value is stored before its listener runs, so listeners that read
     * preferences see the new value.
     */
    private void saveSettings() {
        // Lưu từng loại cài đặt vào SharedPreference
        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE", String.valueOf(useFahrenheit), getActivity());
        // Widgets are refreshed here and again after the clock setting is saved, so they redraw
        // with both new values.
        WeatherUtils.updateAllWidgets(getContext());
        FeedbackConfig.temperatureListener.onSettingChanged();

        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", String.valueOf(twelveHourClock), getActivity());
        WeatherUtils.updateAllWidgets(getContext());
        FeedbackConfig.dateTimeListener.onTimeFormatChanged();

        // The ongoing notification is restarted only when it is enabled, and only after the new
        // clock style has been stored.
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION_ONGOING", getActivity()))) {
            AlarmScheduler.startOngoingNotification(getActivity());
        }

        SharedPreference.setString(getActivity(), "DATE_FORMAT", dateFormat);
        FeedbackConfig.dateTimeListener.onSettingChanged();

        SharedPreference.setString(getActivity(), "WIND_SPEED_UNIT", windSpeedUnit);
        FeedbackConfig.windSpeedListener.onSettingChanged();

        SharedPreference.setString(getActivity(), "PRESSURE_UNIT", pressureUnit);
        FeedbackConfig.pressureListener.onSettingChanged();

        SharedPreference.setString(getActivity(), "PRECIPITATION_UNIT", precipitationUnit);
        FeedbackConfig.precipitationListener.onSettingChanged();

        // The dialog is closed through the host activity's back handling rather than by dismissing
        // this fragment directly.
        getActivity().onBackPressed(); // đóng dialog
    }

    /**
     * Uses the system DATE_FORMAT setting when one is set. Otherwise it uses the locale's medium
     * date format from the application context, and the result is trimmed.
     */
    private String getSystemDateSample() {
        // Lấy format ngày từ hệ thống và format lại ngày hiện tại để hiển thị mẫu
        String format = Settings.System.getString(getContext().getContentResolver(), Settings.System.DATE_FORMAT);
        java.text.DateFormat formatter = TextUtils.isEmpty(format) ?
                DateFormat.getMediumDateFormat(getContext().getApplicationContext()) :
                new SimpleDateFormat(format);
        return formatter.format(System.currentTimeMillis()).trim();
    }

    /**
     * Position 0 is the system option, and position i+1 is DATE_FORMATS[i]. For example, a stored
     * pattern equal to DATE_FORMATS[2] preselects position 3, and choosing position 3 stores
     * DATE_FORMATS[2].
     */
    private void showDateFormatDialog() {
        List<String> dateFormatList = new ArrayList<>();

        // Tùy chọn hệ thống
        dateFormatList.add(getSystemDateSample() + " (" + getContext().getString(R.string.lbl_system) + ")");

        for (int i = 0; i < CountryData.DATE_FORMATS.length; i++) {
            String dateFormatEx = UtilsLib.getDateTime(System.currentTimeMillis(), CountryData.DATE_FORMATS[i]);
            dateFormatList.add(dateFormatEx + " (" + CountryData.DATE_FORMATS[i] + ")");
        }

        // Stays 0 when dateFormat is empty, is the system marker, or matches no listed pattern, so
        // the system option is preselected.
        int checkedItem = 0;
        for (int i = 0; i < CountryData.DATE_FORMATS.length; i++) {
            if (dateFormat.equals(CountryData.DATE_FORMATS[i]))
                checkedItem = i + 1;
        }

        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_date_format)
                .items(dateFormatList)
                .itemsCallbackSingleChoice(checkedItem, (dialog, itemView, which, text) -> {
                    // Both branches change only the field and the label; Cancel leaves the field
                    // as it was.
                    if (which == 0) {
                        dateFormat = "SYSTEM_DATE_FORMAT";
                        dateFormatText.setText(getContext().getString(R.string.lbl_system));
                    } else {
                        dateFormat = CountryData.DATE_FORMATS[which - 1];
                        dateFormatText.setText(UtilsLib.getDateTime(System.currentTimeMillis(), dateFormat));
                    }
                    // Returning true from MaterialDialog's single-choice callback accepts the
                    // selection.
                    return true;
                })
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }

    private void showWindSpeedDialog() {
        if (windSpeedUnits == null)
            windSpeedUnits = WindSpeed.getList(context);

        // The preselected position is the constant's index in WindSpeed.values(), while the
        // callback maps positions to constants by hand. values(), getList and the branches below
        // must therefore share one order: Mph, Kmh, Ms, Knot, Fts.
        int checkedItem = 0;
        for (int i = 0; i < WindSpeed.values().length; i++) {
            if (windSpeedUnit.equals(WindSpeed.values()[i].toString()))
                checkedItem = i;
        }

        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_wind_speed_unit)
                .items(windSpeedUnits)
                .itemsCallbackSingleChoice(checkedItem, (dialog, itemView, which, text) -> {
                    // A position above 4 matches no branch and leaves the unit unchanged.
                    if (which == 0) {
                        windSpeedUnit = WindSpeed.Mph.toString();
                        windSpeedText.setText(WeatherUtils.getWindSpeedUnitLabel(context, WindSpeed.Mph));
                    } else if (which == 1) {
                        windSpeedUnit = WindSpeed.Kmh.toString();
                        windSpeedText.setText(WeatherUtils.getWindSpeedUnitLabel(context, WindSpeed.Kmh));
                    } else if (which == 2) {
                        windSpeedUnit = WindSpeed.Ms.toString();
                        windSpeedText.setText(WeatherUtils.getWindSpeedUnitLabel(context, WindSpeed.Ms));
                    } else if (which == 3) {
                        windSpeedUnit = WindSpeed.Knot.toString();
                        windSpeedText.setText(WeatherUtils.getWindSpeedUnitLabel(context, WindSpeed.Knot));
                    } else if (which == 4) {
                        windSpeedUnit = WindSpeed.Fts.toString();
                        windSpeedText.setText(WeatherUtils.getWindSpeedUnitLabel(context, WindSpeed.Fts));
                    }
                    return true;
                })
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }

    private void showPressureDialog() {
        if (pressureUnits == null)
            pressureUnits = Pressure.getList(context);

        // Same rule as for wind speed: values(), getList and the branches below must share the
        // order mmHg, inHg, hPa, mbar.
        int checkedItem = 0;
        for (int i = 0; i < Pressure.values().length; i++) {
            if (pressureUnit.equals(Pressure.values()[i].toString()))
                checkedItem = i;
        }

        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_pressure_unit)
                .items(pressureUnits)
                .itemsCallbackSingleChoice(checkedItem, (dialog, itemView, which, text) -> {
                    if (which == 0) {
                        pressureUnit = Pressure.mmHg.toString();
                        pressureText.setText(WeatherUtils.getPressureUnitLabel(context, Pressure.mmHg));
                    } else if (which == 1) {
                        pressureUnit = Pressure.inHg.toString();
                        pressureText.setText(WeatherUtils.getPressureUnitLabel(context, Pressure.inHg));
                    } else if (which == 2) {
                        pressureUnit = Pressure.hPa.toString();
                        pressureText.setText(WeatherUtils.getPressureUnitLabel(context, Pressure.hPa));
                    } else if (which == 3) {
                        pressureUnit = Pressure.mbar.toString();
                        pressureText.setText(WeatherUtils.getPressureUnitLabel(context, Pressure.mbar));
                    }
                    return true;
                })
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }

    private void showPrecipitationDialog() {
        if (precipitationUnits == null)
            precipitationUnits = Precipitation.getList(context);

        // Positions 0 and 1 map to mm and in; the preselection uses the index in
        // Precipitation.values(), so that order must match.
        int checkedItem = 0;
        for (int i = 0; i < Precipitation.values().length; i++) {
            if (precipitationUnit.equals(Precipitation.values()[i].toString()))
                checkedItem = i;
        }

        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_precipitation_unit)
                .items(precipitationUnits)
                .itemsCallbackSingleChoice(checkedItem, (dialog, itemView, which, text) -> {
                    if (which == 0) {
                        precipitationUnit = Precipitation.mm.toString();
                        precipitationText.setText(WeatherUtils.getPrecipitationUnitLabel(context, Precipitation.mm));
                    } else if (which == 1) {
                        precipitationUnit = Precipitation.in.toString();
                        precipitationText.setText(WeatherUtils.getPrecipitationUnitLabel(context, Precipitation.in));
                    }
                    return true;
                })
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }

    // Xử lý sự kiện click vào từng dòng hoặc nút "Done"
    @Override
    public void onClick(View v) {
        // Ids not listed here are ignored. Only btn_done persists anything; the other cases open a
        // picker.
        switch (v.getId()) {
            case R.id.btn_done:
                saveSettings();
                break;
            case R.id.rl_date_format:
                showDateFormatDialog();
                break;
            case R.id.rl_distance_format:
                showWindSpeedDialog();
                break;
            case R.id.rl_precipitation_format:
                showPrecipitationDialog();
                break;
            case R.id.rl_pressure_format:
                showPressureDialog();
                break;
        }
    }
}
