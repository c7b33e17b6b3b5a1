/*
 * Shows a weather radar map for one saved address in a WebView, with a drop-down for picking the
 * overlay type and an optional banner ad below it. onCreate reads the address name from the intent
 * and hands it to a RadarPresenter, which answers through the RadarView callbacks with the address
 * and then a map URL or HTML page. The map size is recomputed whenever the banner or navigation
 * bar height changes, and the page is reloaded when either differs from the stored bannerHeight
 * and navHeight. A delayed handler task stops any page load that has not finished within 90
 * seconds.
 */
package com.selvovan.liveweatherradar.forecast.accurate.radar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.FeatureFlags;
import com.selvovan.liveweatherradar.forecast.accurate.base.BaseActivity;
import com.selvovan.liveweatherradar.forecast.accurate.d.radar.RadarFacade;
import com.selvovan.liveweatherradar.forecast.accurate.d.radar.RadarHelper;
import com.selvovan.liveweatherradar.forecast.accurate.database.PreferenceHelper;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.AdHelper;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.KeyboardListener;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.ScreenMetrics;
import com.selvovan.liveweatherradar.forecast.accurate.models.AppSettings;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Address;
import com.selvovan.liveweatherradar.forecast.accurate.models.radar.RadarType;
import com.selvovan.liveweatherradar.forecast.accurate.radar.menu.RadarMenuView;
import com.selvovan.liveweatherradar.forecast.accurate.weather.FeedbackConfig;

public class RadarActivity extends BaseActivity implements RadarView
{
    @BindView(R.id.iv_drop_menu)
    ImageView ivDropMenu;
    @BindView(R.id.tv_progress)
    TextView tvProgress;
    @BindView(R.id.ll_ads_radar)
    LinearLayout llAdsRadar;
    @BindView(R.id.btn_drop_menu_radar)
    LinearLayout btnDropMenuRadar;
    @BindView(R.id.fr_drop_menu_radar)
    FrameLayout frDropMenuRadar;
    @BindView(R.id.iv_close_radar)
    ImageView ivCloseRadar;
    @BindView(R.id.tv_address_radar)
    TextView tvAddressRadar;
    @BindView(R.id.btn_back_radar)
    LinearLayout btnBackRadar;
    @BindView(R.id.btn_radar_reload)
    ImageView btnRadarReload;
    @BindView(R.id.btn_radar_gift)
    ImageView btnRadarGift;
    @BindView(R.id.view_title_radar)
    LinearLayout viewTitleRadar;
    @BindView(R.id.rl_content_radar)
    RelativeLayout rlContentRadar;
    @BindView(R.id.tv_type_radar)
    TextView tvTypeRadar;
    @BindView(R.id.web_view_radar)
    WebView webViewRadar;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.rl_progress)
    RelativeLayout rlProgress;

    private Context context;
    private RadarPresenter presenter;
    private RadarMenuView dropMenuView;
    private String addressName;
    /**
     * True while the overlay menu is shown; toggleDropMenu and onRadarTypeChanged keep it matched
     * to the visible menu.
     */
    private boolean dropMenuOpen = false;
    private InterstitialAd giftAd;
    private boolean navBarShown = false;
    /**
     * Stays false until the first onUrlLoaded call and is never reset; once true, a type change
     * injects script into the loaded page instead of rebuilding the URL.
     */
    private boolean webViewReady = false;
    /**
     * bannerHeight and navHeight hold the dp values last applied to the map size; updateLayoutSize
     * compares its arguments against them to decide whether to reload.
     */
    private int bannerHeight = 0;
    private int navHeight = 0;
    private int spare = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar);
        // Binding has to come before any use of the view fields, including the reload path of
        // updateLayoutSize and loadBannerAd.
        ButterKnife.bind(this);
        context = this;
        // The name must be read before the presenter is built, because the presenter takes it in
        // its constructor.
        loadAddressName();

        // create presenter
        presenter = new RadarPresenter(context, addressName);
        presenter.attachView(this);

        // Both stored heights are still 0, so this call only sets the first map size in
        // RadarHelper and does not reload; the first load comes from refresh through the
        // presenter's location lookup.
        updateLayoutSize(0, 0);

        presenter.refresh();

        setupImmersiveMode();

        loadBannerAd();
    }

    /* load address name from parent activity */
    private void loadAddressName()
    {
        // Without extras or without the ADDRESS_NAME key, addressName stays null and is passed to
        // the presenter as it is.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            // address name
            if (extras.containsKey("ADDRESS_NAME"))
            {
                addressName = getIntent().getStringExtra("ADDRESS_NAME");
            }
        }
    }

    /**
     * Opening the menu needs a network connection, but closing is always allowed, so the menu can
     * still be dismissed offline.
     */
    private void toggleDropMenu()
    {
        // drop menu button clicked
        if (!dropMenuOpen && !UtilsLib.isNetworkConnect(context))
        {
            // display network not found toast
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }

        // toggle drop menu
        dropMenuOpen = !dropMenuOpen;
        if (dropMenuOpen)
        {
            showDropMenu();
        } else
        {
            hideDropMenu();
        }
    }

    private void showDropMenu()
    {
        // show close button
        frDropMenuRadar.setVisibility(View.VISIBLE);
        ivCloseRadar.setVisibility(View.VISIBLE);
        ivDropMenu.setVisibility(View.GONE);

        // render drop menu
        if (frDropMenuRadar != null)
        {
            // A new RadarMenuView is built on every open, and hideDropMenu discards it with
            // removeAllViews.
            dropMenuView = new RadarMenuView(getActivityContext(), this);
            frDropMenuRadar.addView(dropMenuView);
        }
    }

    /**
     * Restores the closed look: empty container, close icon hidden, menu icon shown. It leaves
     * dropMenuOpen alone, so callers must set it.
     */
    private void hideDropMenu()
    {
        frDropMenuRadar.removeAllViews();
        frDropMenuRadar.setVisibility(View.GONE);
        ivCloseRadar.setVisibility(View.GONE);
        ivDropMenu.setVisibility(View.VISIBLE);
    }

    // return to previous activity
    @OnClick(R.id.btn_back_radar)
    void onBack()
    {
        onBackPressed();
    }

    /* reload radar map */
    @OnClick(R.id.btn_radar_reload)
    void onReload()
    {
        // Rebuilds the URL from the saved radar type and the presenter's current coordinates and
        // reloads the WebView.
        presenter.loadRadarUrl();
    }

    /* show gift */
    @OnClick(R.id.btn_radar_gift)
    void onShowGift()
    {
        if (giftAd != null)
        {
            // The gift is shown only when giftAd.isLoaded() returns true; while giftAd is null the click
            // does nothing.
            if (giftAd.isLoaded())
            {
                giftAd.show();
            }
        }
    }

    // layout for radar type selection
    @OnClick({R.id.iv_drop_menu, R.id.iv_close_radar})
    void onShowMenuRadarOverlayType()
    {
        // show/hide drop menu
        toggleDropMenu();
    }

    /**
     * dropMenuOpen is reset here because the menu is closed directly rather than through
     * toggleDropMenu. If a page was already loaded, the overlay is switched inside it by running
     * the built script as a javascript: URL, which avoids a full reload; before any page exists
     * there is nothing to run script in, so the whole URL is rebuilt.
     */
    @Override
    public void onRadarTypeChanged(RadarType radarType)
    {
        // close drop down menu
        dropMenuOpen = false;

        // update title
        tvTypeRadar.setText(radarType.title);

        // hide drop down menu
        hideDropMenu();

        // set radar type
        if (webViewReady)
        {
            // update overlay type
            String units = RadarHelper.getUnitLabel(getActivityContext(), radarType.type);
            String overlayCode = RadarHelper.toOverlayCode(radarType.type);
            String scripts = RadarHelper.buildOverlayScript(overlayCode, units);
            webViewRadar.loadUrl("javascript:" + scripts);
        } else
        {
            // reload radar url
            presenter.loadRadarUrl();
        }
    }

    @Override
    public void onAddressLoaded(Address address)
    {
        // The type title is read from the saved radar type preference, not from the address.
        tvAddressRadar.setText(address.getFormatted_address());
        String title = RadarHelper.getRadarTitle(context, PreferenceHelper.getRadarType(context));
        tvTypeRadar.setText(title);
    }

    @Override
    public void onSettingsLoaded(AppSettings settings)
    {
    }

    @Override
    public void onUrlLoaded(String widgetURL)
    {
        // Set before loading starts, so from now on onRadarTypeChanged injects scripts rather than
        // reloading.
        webViewReady = true;

        // webview setting
        WebSettings webSetting = webViewRadar.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webViewRadar.setBackgroundColor(Color.TRANSPARENT);

        // load radar content
        if (RadarFacade.useNewRadar)
        {
            // load data in html format
            webViewRadar.loadDataWithBaseURL("", widgetURL, "text/html", "UTF-8", null);
        } else
        {
            // On this path the string is treated as a URL and zoom and content access are enabled;
            // on the other path it is an HTML document loaded with an empty base URL and UTF-8.
            webViewRadar.loadUrl(widgetURL);
            webViewRadar.getSettings().setBuiltInZoomControls(true);
            webViewRadar.getSettings().setSupportZoom(true);
            webViewRadar.getSettings().setAllowContentAccess(true);
        }

        // Both clients are replaced on every call, so the handlers in use are always those from
        // the latest load.
        webViewRadar.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int progress)
            {
                // show load progress
                try
                {
                    // WebView reports progress as an integer from 0 to 100; a value of 42 shows as
                    // "42%".
                    tvProgress.setText(progress + "%");
                } catch (Exception e)
                {
                }
            }
        });
        webViewRadar.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
            {
                super.onReceivedError(view, request, error);
            }

            /**
             * handle page load started
             */
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
                DebugLog.loge("url: " + url);
                // Every page start hides the map, shows the spinner and restarts the timeout.
                webViewRadar.setVisibility(View.GONE);
                rlProgress.setVisibility(View.VISIBLE);
                startLoadTimeout();
            }

            /**
             * handle page load finished
             */
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                try
                {
                    // hide progress bar
                    rlProgress.setVisibility(View.GONE);
                    webViewRadar.setVisibility(View.VISIBLE);

                    //stop timer when page load success
                    if (handler == null) handler = new Handler();
                    // Cancels the pending timeout so it cannot stop a page that has already
                    // finished.
                    handler.removeCallbacks(hideProgressTask);
                } catch (Exception e)
                {
                }
            }

        });
    }

    /**
     * Timeout action: stops the load and hides the spinner; the WebView itself stays hidden.
     */
    Runnable hideProgressTask = new Runnable()
    {
        @Override
        public void run()
        {
            if(webViewRadar!=null){
                webViewRadar.stopLoading();
                rlProgress.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Removing before posting keeps at most one timeout pending, and each page start pushes the
     * deadline to 90000 ms (90 s) from now.
     */
    private void startLoadTimeout()
    {
        if (handler == null) handler = new Handler();
        handler.removeCallbacks(hideProgressTask);
        handler.postDelayed(hideProgressTask, 90000);
    }

    /**
     * Created lazily by whichever of startLoadTimeout or onPageFinished runs first, and bound to
     * the looper of that thread.
     */
    private Handler handler;

    public void loadBannerAd()
    {
        btnRadarGift.setVisibility(View.GONE);
        // A banner is requested only when the analytics flag is on and a network is connected;
        // otherwise nothing is attached and bannerHeight stays 0. The banner is kept in a static
        // field on FeedbackConfig, which onDestroy clears.
        if (FeatureFlags.enableAnalytics && UtilsLib.isNetworkConnect(context))
        {
            // create ad banner
            FeedbackConfig.bannerAdView = AdHelper.createDefaultBanner(getActivityContext(), new AdListener()
            {
                @Override
                public void onAdFailedToLoad(int errorCode)
                {
                    // Failure callback: the map gets back the 50 dp and the banner is hidden.
                    // updateLayoutSize runs before bannerHeight changes, so the old value still
                    // counts as different and triggers a reload.
                    super.onAdFailedToLoad(errorCode);

                    // update layout size
                    updateLayoutSize(0, navHeight);
                    bannerHeight = 0;

                    // hide ad view
                    if (FeedbackConfig.bannerAdView != null)
                    {
                        FeedbackConfig.bannerAdView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAdLoaded()
                {
                    // Loaded callback: 50 dp is reserved for the banner. Order matters as above;
                    // bannerHeight is set after the size update so the reload fires.
                    super.onAdLoaded();
                    // update layout size
                    updateLayoutSize(50, navHeight);
                    bannerHeight = 50;

                    // show ad view
                    if (FeedbackConfig.bannerAdView != null)
                    {
                        FeedbackConfig.bannerAdView.setVisibility(View.VISIBLE);
                    }
                }
            });

            // add ad view to linear layout
            AdHelper.attachAdView(llAdsRadar, FeedbackConfig.bannerAdView);
        }
    }

    /**
     * Only devices reported to have a navigation bar are made immersive. On the LGE Nexus 5 the
     * bar is hidden but the keyboard is not tracked, so navHeight stays 0 there.
     */
    private void setupImmersiveMode()
    {
        // check navigation bar
        if (ScreenMetrics.hasNavigationBar(getResources()))
        {
            // hide navigation bar
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

            // skip LGE Nexus 5
            if (!(Build.MANUFACTURER.equalsIgnoreCase("LGE") && Build.MODEL.equalsIgnoreCase("Nexus 5")))
            {
                // check keyboard visibility
                KeyboardListener.attach(this, new KeyboardListener.KeyboardVisibilityCallback()
                {
                    @Override
                    public void onVisibilityChanged(boolean isOpen)
                    {
                        // navBarShown makes each transition run once, so repeated open or close
                        // events are ignored. The height is the real screen height minus the
                        // usable height, less 48 pixels, then converted to dp: a real height of
                        // 2000 px and a usable height of 1900 px give 52 px before conversion.
                        if (isOpen && !navBarShown)
                        {
                            navBarShown = true;

                            // calculate navigator height, in dp as updateLayoutSize takes it
                            int newNavHeight = (int) UtilsLib.convertPixelsToDp(getActivityContext(),
                                ScreenMetrics.getRealScreenHeight(getActivityContext()) -
                                ScreenMetrics.getScreenHeight(getActivityContext()) - 48);

                            // update layout size
                            updateLayoutSize(bannerHeight, newNavHeight);
                            DebugLog.loge("navHeight: " + newNavHeight);
                            // navHeight is assigned only after updateLayoutSize, so the new height
                            // still differs from the stored one and the page reloads.
                            navHeight = newNavHeight;
                        } else if (!isOpen && navBarShown)
                        {
                            navBarShown = false;

                            // update layout size
                            updateLayoutSize(bannerHeight, 0);
                            // Same order on closing: a previously nonzero navHeight is compared
                            // before it is cleared, which triggers the reload.
                            navHeight = 0;
                        }
                    }
                });
            }
        }
    }

    /**
     * Takes the banner height and the navigation bar height, both in dp, and computes the map size
     * from them. It stores that size in RadarHelper.mapWidth and mapHeight and reloads the page
     * when either argument differs from the stored fields. Callers update those fields only after
     * the call.
     */
    private void updateLayoutSize(int layoutSize, int navBarHeight)
    {
        int statusBarHeight = ScreenMetrics.getStatusBarHeight(context);

        // map dimension
        int mapW = ScreenMetrics.getScreenWidth(context);
        // Subtracts the status bar and the dp sum layoutSize + 56, converted to pixels; with a 50
        // dp banner the sum is 106 dp. When a navigation bar exists, the real screen height is
        // used instead and navBarHeight joins the sum, so a 50 dp banner plus a 48 dp bar gives
        // 154 dp.
        int mapH = ScreenMetrics.getScreenHeight(context) - (UtilsLib.convertDPtoPixel(context, layoutSize + 56) + statusBarHeight);

        // use real screen height when a navigation bar exists
        if (ScreenMetrics.hasNavigationBar(getResources()))
        {
            // calculate map dimension, reduce by status bar, navigator bar, layout size
            mapH = ScreenMetrics.getRealScreenHeight(context) - (UtilsLib.convertDPtoPixel(context,
                layoutSize + 56 + navBarHeight) + statusBarHeight);
        }

        // update maps size
        RadarHelper.mapWidth = (int) UtilsLib.convertPixelsToDp(context, mapW);
        // Both values are stored in dp before the reload below, so the new size is in place when
        // the URL is rebuilt.
        RadarHelper.mapHeight = (int) UtilsLib.convertPixelsToDp(context, mapH);

        // reload radar url
        if (bannerHeight != layoutSize || navHeight != navBarHeight)
        {
            // Example: onAdLoaded passes 50 while bannerHeight is still 0, so this reload fires; a
            // repeated call with equal values does nothing.
            presenter.loadRadarUrl();
        }
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            // If stopLoading throws, detachView is skipped, but the banner field is still cleared
            // and super.onDestroy still runs.
            webViewRadar.stopLoading();
            presenter.detachView();
        } catch (Exception e)
        {
        }
        // The banner was built on this activity, so the static field must not keep it.
        FeedbackConfig.bannerAdView = null;
        super.onDestroy();
    }
}
