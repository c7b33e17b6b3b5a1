/*
 * Loads the radar screen's data and passes it to the attached RadarView. It looks up the saved
 * address by name, keeps its coordinates, and builds the map URL for the saved radar type from
 * them. Unit settings are read again before every URL build.
 */
package com.selvovan.liveweatherradar.forecast.accurate.radar;

import android.content.Context;

import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.selvovan.liveweatherradar.forecast.accurate.base.BasePresenter;
import com.selvovan.liveweatherradar.forecast.accurate.d.radar.RadarFacade;
import com.selvovan.liveweatherradar.forecast.accurate.database.ApplicationModules;
import com.selvovan.liveweatherradar.forecast.accurate.database.PreferenceHelper;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;
import com.selvovan.liveweatherradar.forecast.accurate.models.AppSettings;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Address;
import com.selvovan.liveweatherradar.forecast.accurate.models.WindSpeed;

public class RadarPresenter extends BasePresenter<RadarView>
{
    private Context context;
    private AppSettings settings;
    private String addressName = "";
    /**
     * The coordinates stay 0 until loadLocation finds an address, so a URL built earlier uses 0,
     * 0.
     */
    private double latitude = 0;
    private double longitude = 0;
    private int retries = 0;
    private String temperatureUnit = "";
    private String windSpeedUnit = "";

    public RadarPresenter(Context context, String addressName)
    {
        this.context = context;
        this.addressName = addressName;
    }

    @Override
    public void detachView()
    {
        super.detachView();
    }

    /**
     * Settings are loaded first, then the location, which ends with the first URL when an address
     * is found.
     */
    public void refresh()
    {
        loadSettings();
        loadLocation();
    }

    /**
     * load location name
     */
    public void loadLocation()
    {
        try
        {
            // The view is told about the address before the null check. If the lookup or the view
            // throws, the exception is only logged and no URL is loaded.
            Address address = ApplicationModules.getAddressByName(context, addressName);
            getView().onAddressLoaded(address);

            if(address!=null)
            {
                latitude = address.getGeometry().getLocation().getLat();
                longitude = address.getGeometry().getLocation().getLng();

                // load radar url
                loadRadarUrl();
            }
        } catch (Exception e)
        {
            DebugLog.loge(e);
        }
    }

    /**
     * load radar url
     */
    public void loadRadarUrl()
    {
        // Settings are refreshed on each build, so a unit change saved elsewhere is picked up on
        // the next reload. When getView() is null, the URL is built but not delivered.
        loadSettings();

        // create widget url
        String widgetURL = RadarFacade.buildMapUrl(context,
                PreferenceHelper.getRadarType(context), latitude, longitude);

        // display url
        if (getView() != null) getView().onUrlLoaded(widgetURL);
    }

    /* load settings */
    private void loadSettings()
    {
        // create setting obj
        if(WeatherUtils.isFahrenheit(context))
        {
            temperatureUnit = "F";
        }else{
            temperatureUnit = "C";
        }

        // get saved wind speed
        windSpeedUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT",
                WindSpeed.Kmh.toString());

        // windSpeedUnit falls back to the string of WindSpeed.Kmh when nothing is saved under
        // WIND_SPEED_UNIT.
        settings = new AppSettings(temperatureUnit, windSpeedUnit);

        // display settings
        if (getView() != null) getView().onSettingsLoaded(settings);
    }

}
