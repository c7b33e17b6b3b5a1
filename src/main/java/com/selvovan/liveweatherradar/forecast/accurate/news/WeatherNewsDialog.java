/*
 * Shows a weather summary card in a dialog window of system alert type. The card is built from the
 * first saved address and its cached weather data. show inflates the layout, binds the views
 * through ButterKnife and builds the dialog, then calls populateWeatherData. That method hides the
 * card, fills it in, and shows the card again only once an address, its weather and a first daily
 * entry have been read; show skips the dialog if the card stayed hidden. After showing, the show
 * count and the date are recorded through WeatherNewsHelper. Taps on the bound views stop the
 * LockScreen service, may start MainActivity, and dismiss the dialog.
 */
package com.selvovan.liveweatherradar.forecast.accurate.news;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.jaredrummler.android.util.HtmlBuilder;
import com.google.android.gms.ads.AdView;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.BaseApplication;
import com.selvovan.liveweatherradar.forecast.accurate.MainActivity;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.AdHelper;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.DateFormatter;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WidgetBackground;
import com.selvovan.liveweatherradar.forecast.accurate.database.ApplicationModules;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Address;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.Currently;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.DataDay;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.WeatherEntity;
import com.selvovan.liveweatherradar.forecast.accurate.service.LockScreen;
import com.selvovan.liveweatherradar.forecast.accurate.weather.customview.TextViewIos;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class WeatherNewsDialog {
    @BindView(R.id.iv_background_weather_news)
    ImageView ivBackgroundWeatherNews;
    @BindView(R.id.tv_address_name)
    TextView tvAddressName;
    @BindView(R.id.tvDate)
    TextView tvDate;
    @BindView(R.id.tvHour)
    TextView tvHour;
    @BindView(R.id.tvHourType)
    TextView tvHourType;
    @BindView(R.id.tvTemperature)
    TextViewIos tvTemperature;
    @BindView(R.id.tvTypeTemperature)
    TextView tvTypeTemperature;
    @BindView(R.id.ivPrecipType)
    ImageView ivSummary;
    @BindView(R.id.tvSummary)
    TextView tvSummary;
    @BindView(R.id.tvWind)
    TextView tvWind;
    @BindView(R.id.tv_rain_probability)
    TextView tvRainProbability;
    @BindView(R.id.tvMaxTemperature)
    TextView tvMaxTemperature;
    @BindView(R.id.tvMinTemperature)
    TextView tvMinTemperature;
    @BindView(R.id.tv_link_app_settings)
    TextView tvLinkToAppSettings;
    @BindView(R.id.ll_ads_weather_news)
    LinearLayout llAdsWeatherNews;
    @BindView(R.id.ll_turn_off_feature)
    LinearLayout llTurnOffFeature;
    @BindView(R.id.ll_content_news)
    LinearLayout llContentNews;
    @BindView(R.id.container_weather_news)
    CardView containerWeatherNews;

    /**
     * Set in show and released by unbind; it is null until show has bound the views.
     */
    private Unbinder unbinder;
    private Dialog dialog;
    private Context mContext;
    private WeatherEntity weatherEntity;
    private Address address;
    private Currently currently;
    /**
     * Offset in milliseconds used when formatting the date and hour; each populateWeatherData call
     * rebuilds it.
     */
    private int timeOffset = 0;

    /**
     * Layout sizes in dp, turned into pixels with UtilsLib.convertDPtoPixel; the content height is
     * 285 when the turn-off row is shown and 255 when it is not.
     */
    final int containerWidthDp = 326;
    final int contentHeightDp = 285;
    final int contentHeightShortDp = 255;
    final int lockHeightDp = 160;
    final int spareHeightDp = 180;
    final int bannerHeightDp = 103;

    /**
     * False before show has built a dialog, and false again after dismissDialog has cleared it.
     */
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * If any step throws, the error goes to DebugLog and the dismiss listener is not called from
     * here.
     */
    public void show(Context context, DialogInterface.OnDismissListener onDismissListener) {
        try {
            mContext = context;
            View view = LayoutInflater.from(context).inflate(R.layout.view_weather_news, null);
            unbinder = ButterKnife.bind(this, view);

            // The label is white description text, a space, and then the app settings text in a
            // blue font, all rendered as HTML.
            HtmlBuilder htmlBuilder = new HtmlBuilder();
            htmlBuilder.font()
                    .color(Color.WHITE)
                    .text(context.getString(R.string.lbl_turn_off_feature_description))
                    .close()
                    .append(" ");
            htmlBuilder.close()
                    .font()
                    .color(Color.parseColor("#42A8D0"))
                    .text(context.getString(R.string.lbl_app_settings))
                    .close();
            // The fromHtml form that takes a flag exists only from Android N on; older releases
            // use the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                tvLinkToAppSettings.setText(Html.fromHtml(htmlBuilder.toString(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                tvLinkToAppSettings.setText(Html.fromHtml(htmlBuilder.toString()));
            }

            dialog = new Dialog(mContext);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Not cancelable, so the back key does not close it; it closes only through
            // dismissDialog from the click handlers.
            dialog.setCancelable(false);
            dialog.setContentView(view);
            // Shown as a system overlay so it can appear outside the app
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.setOnDismissListener(onDismissListener);

            // Copying the current attributes first keeps the window type and flags set above while
            // the width, height and gravity change.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(lp);
            // This must run before show(). When there is no address or weather to show, the card
            // stays hidden: the dialog is not shown, and the listener is told it is done.
            populateWeatherData();
            if (containerWeatherNews.getVisibility() != View.VISIBLE) {
                onDismissListener.onDismiss(dialog);
                return;
            }
            dialog.show();

            // Reads the count before incrementTurnOffCount below, matching the height chosen in
            // updateLayoutSizes. Example: with a stored count of 9 the row shows and the count
            // becomes 10, so from the next show on the row stays hidden.
            if (WeatherNewsHelper.canShowTurnOffDescription(mContext)) {
                this.llTurnOffFeature.setVisibility(View.VISIBLE);
            } else {
                this.llTurnOffFeature.setVisibility(View.GONE);
            }
            WeatherNewsHelper.incrementTurnOffCount(mContext);
            WeatherNewsHelper.updateLastShownDate(mContext);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public void unbind(){
        if (unbinder != null){
            unbinder.unbind();
        }
    }

    /**
     * A null adView leaves the layout unchanged. updateBackgroundHeight reads the turn-off row's
     * visibility, so the height is right only after show has set that row.
     */
    public void loadAds(AdView adView){
        if (adView != null) {
            AdHelper.attachAdView(llAdsWeatherNews, adView);
            updateBackgroundHeight(bannerHeightDp);
        }
    }

    /**
     * Sets the background height to the content height plus extraHeightDp. With the banner's 103
     * dp this gives 285+103=388 dp when the turn-off row is visible and 255+103=358 dp when it is
     * gone.
     */
    public void updateBackgroundHeight(int extraHeightDp){
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ivBackgroundWeatherNews.getLayoutParams();
        int heightSize = llTurnOffFeature.getVisibility() == View.VISIBLE ? contentHeightDp : contentHeightShortDp;
        params.height = UtilsLib.convertDPtoPixel(mContext, heightSize + extraHeightDp);
        ivBackgroundWeatherNews.setLayoutParams(params);
    }

    /**
     * Sizes the content block from the stored turn-off count and fixes the card width at 326 dp;
     * it runs before the count is incremented for the current show.
     */
    private void updateLayoutSizes(){
        int heightSize = WeatherNewsHelper.canShowTurnOffDescription(mContext)
                ? contentHeightDp
                : contentHeightShortDp;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) llContentNews.getLayoutParams();
        params.height = UtilsLib.convertDPtoPixel(mContext, heightSize);
        llContentNews.setLayoutParams(params);

        RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) containerWeatherNews.getLayoutParams();
        containerParams.width = UtilsLib.convertDPtoPixel(mContext, containerWidthDp);
        containerWeatherNews.setLayoutParams(containerParams);
    }

    /**
     * The card starts hidden and becomes visible only after the address, its weather entity and
     * the first daily entry have been read; show relies on that visibility to decide whether to
     * open the dialog.
     */
    public void populateWeatherData(){
        containerWeatherNews.setVisibility(View.GONE);
        updateLayoutSizes();
        List<Address> addressList = ApplicationModules.getAddressList(mContext);
        // dismissDialog only acts on a dialog that is showing, so before show this just returns
        // with the card hidden.
        if (addressList == null || addressList.isEmpty()){
            dismissDialog();
            return;
        }

        try {
            // Only the first saved address is used.
            address = addressList.get(0);
            weatherEntity = ApplicationModules.getInstance().getWeatherData(mContext,
                    ApplicationModules.getAddressId(address));
            currently = weatherEntity.getCurrently();
            DataDay dataDay = weatherEntity.getDaily().getData().get(0);

            // From here on the card stays visible even if a later step throws; the catch below
            // leaves whatever fields were already filled.
            containerWeatherNews.setVisibility(View.VISIBLE);
            try {
                // The offset is in hours and may be fractional: "5.5" gives 5.5*60*60*1000 =
                // 19800000 ms. A string that cannot be parsed keeps the earlier value, which is 0
                // at first.
                timeOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            }catch (NumberFormatException ignore) { }

            // In both branches timeOffset ends up as the chosen zone's raw offset, plus the DST
            // savings when that zone is now in daylight time. The current location uses the device
            // zone; a saved address uses the zone ID from the weather data.
            if (address.isCurrentAddress) {
                TimeZone timeZone = TimeZone.getDefault();
                int offset = timeZone.getRawOffset();
                if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                    offset += timeZone.getDSTSavings();
                }
                if (timeOffset != offset) {
                    timeOffset = offset;
                }
            } else {
                // TimeZone returns GMT for an ID it does not recognise, which gives an offset of
                // 0.
                TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                int offsetWithDaylightSavings = timeZone.getRawOffset();
                if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                    offsetWithDaylightSavings += timeZone.getDSTSavings();
                }
                if (timeOffset != offsetWithDaylightSavings) {
                    timeOffset = offsetWithDaylightSavings;
                }
            }

            // A summary that contains "Humid" swaps the condition icon for the humidity drawable;
            // the background still follows the icon code.
            int iconId = WeatherUtils.getConditionIconMaxRes(currently.getIcon());
            if (currently.getSummary().contains("Humid")) {
                iconId = R.drawable.humidity;
            }
            ivBackgroundWeatherNews.setImageResource(WidgetBackground.getWidgetBackground(currently.getIcon()));
            ivSummary.setImageResource(iconId);

            tvDate.setText(DateFormatter.formatDayAndDate(mContext, timeOffset));
            tvHour.setText(DateFormatter.formatCurrentTime(timeOffset, "HH:mm"));
            tvHourType.setText("");
            // The 24-hour text is written first and replaced in 12-hour mode, where tvHourType
            // holds the AM/PM marker; in 24-hour mode tvHourType stays empty.
            if (WeatherUtils.is12HourFormat(mContext)) {
                tvHour.setText(DateFormatter.formatCurrentTime(timeOffset, "hh:mm"));
                tvHourType.setText(DateFormatter.formatCurrentTime(timeOffset, "a"));
            }

            tvSummary.setText(WeatherUtils.translateCondition(currently.getSummary(), mContext));
            tvAddressName.setText(address.getFormatted_address());

            // Stored temperatures are in Fahrenheit; the Celsius branch converts each value before
            // rounding, and only the current temperature goes through padLeadingZero.
            if (WeatherUtils.isFahrenheit(mContext)) {
                tvTemperature.setText("" + Math.round(currently.getTemperature()));
                tvMinTemperature.setText("" + Math.round(dataDay.getTemperatureMin()));
                tvMaxTemperature.setText("" + Math.round(dataDay.getTemperatureMax()));
                tvTypeTemperature.setText("F");
            } else {
                tvTemperature.setText(WeatherUtils.padLeadingZero(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
                tvMinTemperature.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin())));
                tvMaxTemperature.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax())));
                tvTypeTemperature.setText("C");
            }

            StringBuilder text = new StringBuilder();
            text.append(WeatherUtils.formatWindSpeed(mContext, currently.getWindSpeed()))
                    .append(", ")
                    .append(WeatherUtils.getCompassDirection(currently.getWindBearing(), mContext));
            tvWind.setText(text.toString());

            StringBuilder rainProbabilityText = new StringBuilder();
            // For precipitation other than rain, the type label comes first in brackets, as in
            // "(label) 35%"; for rain the leading space is trimmed away, giving "35%".
            if (!WeatherUtils.isRainCondition(mContext, currently.getPrecipType())) {
                rainProbabilityText.append("(")
                        .append(WeatherUtils.getPrecipitationLabel(mContext, currently.getPrecipType()))
                        .append(")");
            }
            try {
                // The probability is a fraction string, so "0.35" becomes 35. A null string counts
                // as 0, the cast truncates rather than rounds, and a string that cannot be parsed
                // falls back to " 0".
                int percent = (int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()) * 100);
                rainProbabilityText.append(" ").append(percent);
            } catch (NumberFormatException e) {
                rainProbabilityText.append(" 0");
            }
            rainProbabilityText.append("%");
            tvRainProbability.setText(rainProbabilityText.toString().trim());
        } catch (Exception e) {
            dismissDialog();
            e.printStackTrace();
        }
    }

    private void stopLockScreen(){
        // Stops LockScreen only while it is running; a failure to stop it is printed and ignored.
        if (WeatherUtils.isServiceRunning(mContext, LockScreen.class)){
            try {
                mContext.stopService(new Intent(mContext, LockScreen.class));
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the dialog reference only when it was showing, after which isShowing reports false.
     */
    private void dismissDialog(){
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * The activity starts only when BaseApplication reports that it is not initialized; NEW_TASK
     * is required because the context need not be an Activity.
     */
    private void openMainActivity(){
        stopLockScreen();
        if (!BaseApplication.isInitialized()){
            Intent intent = new Intent(mContext, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    /**
     * Counts taps on the background for this instance and is never reset.
     */
    private int clickCount = 0;

    // Opens the app only on the second tap on the background
    @OnClick(R.id.iv_background_weather_news)
    void onClickContainer(){
        clickCount++;
        if (clickCount >= 2){
            openMainActivity();
            dismissDialog();
        }
    }

    /**
     * Stops LockScreen and closes the dialog first; MainActivity gets the OPEN_APP_SETTINGS extra
     * only when the app is not yet initialized.
     */
    @OnClick(R.id.tv_link_app_settings)
    void onOpenAppSettings(){
        stopLockScreen();
        dismissDialog();

        if (!BaseApplication.isInitialized()){
            Intent intent = new Intent(mContext, MainActivity.class);
            intent.putExtra("OPEN_APP_SETTINGS", "OPEN_APP_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    /**
     * Closes the card without opening the app; show has already saved the turn-off count and the
     * date.
     */
    @OnClick(R.id.btn_got_it)
    void onGotIt(){
        dismissDialog();
    }

    /**
     * Opens the app first, so stopLockScreen runs before the dialog goes away.
     */
    @OnClick(R.id.btn_more_details)
    void onMoreDetails(){
        openMainActivity();
        dismissDialog();
    }
}
