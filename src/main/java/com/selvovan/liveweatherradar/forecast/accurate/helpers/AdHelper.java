/*
 * Builds and places AdMob banners and interstitials, switching ad unit IDs and the request setup
 * on the FeatureFlags debug flag. Every factory method sends its first load request at creation
 * through buildAdRequest, so callers get an ad that is already loading. Banners come back hidden
 * (GONE) and unattached; attachAdView later puts one into a container, or hides the container when
 * the analytics flag is off or there is no ad. In debug mode each banner and interstitial uses a
 * test unit ID, and the request also registers this device by the hash from getDeviceIdHash.
 */
package com.selvovan.liveweatherradar.forecast.accurate.helpers;

import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.utility.DebugLog;
import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.FeatureFlags;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AdHelper {

	/**
     * Build ad settings
     */
    public static AdRequest buildAdRequest(Context context) {
        AdRequest.Builder builder = new AdRequest.Builder();
        // In debug mode the MD5 hash of this device's ANDROID_ID is added as a test device, so ads
        // on this device are served as test ads; the release request carries no extra settings.
        if (FeatureFlags.enableDebugMode) {
            builder.addTestDevice(getDeviceIdHash(context));
        }
        return builder.build();
    }

    /**
     * Makes the container show exactly one child, the given ad, when FeatureFlags.enableAnalytics
     * is on; otherwise it hides the container and leaves the ad view alone.
     */
    public static void attachAdView(ViewGroup containerLayout, AdView adView) {
        try {
            if (FeatureFlags.enableAnalytics && adView != null) {

                // View is already attached to the view tree with the same parent, nothing to do
                if (adView.getParent() != null) {
                    // An ad already inside this container is left as it is. An ad inside some
                    // other parent has that parent's children removed first, because Android's
                    // addView throws when the child still has a parent.
                    if (adView.getParent() == containerLayout) {
                        return;
                    } else {
                        // adView is attached to somewhere else, detach it first
                        ((ViewGroup)adView.getParent()).removeAllViews();
                    }
                }

                // AdView is not attached to any parent, attach it
                containerLayout.setVisibility(View.VISIBLE);
                // Clearing the container first makes the ad its only child, whatever it held
                // before.
                containerLayout.removeAllViews();
                containerLayout.addView(adView);
            } else {
                containerLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Exceptions are logged and swallowed, so a failure partway can leave the container
            // visible but empty.
            DebugLog.loge(e);
        }
    }


	/**
	 * Dialog and page banners are medium rectangles built through createBanner with the
	 * application context, so the AdView does not hold a reference to the calling activity.
	 */
	public static AdView createDialogBanner(Context context, AdListener listener){
    	String productId = context.getString(R.string.banner_medium_ad_dialog);
    	String adId = FeatureFlags.enableDebugMode? context.getString(R.string.banner_test_id) : productId;
    	return createBanner(context.getApplicationContext(), adId, listener);
    }
 	
 	public static AdView createPageBanner(Context context, AdListener listener){
 		String productId = context.getString(R.string.banner_medium_ad_page);
    	String adId = FeatureFlags.enableDebugMode? context.getString(R.string.banner_test_id) : productId;
    	return createBanner(context.getApplicationContext(), adId, listener);
 	}
 	
 	/**
 	 * This one uses the LARGE_BANNER size through createRectangleBanner and, unlike the two above,
 	 * passes the caller's context as given.
 	 */
 	public static AdView createWeatherNewsBanner(Context context, AdListener listener){
    	String productId = context.getString(R.string.banner_medium_ad_weather_news);
    	String adId = FeatureFlags.enableDebugMode? context.getString(R.string.banner_test_id) : productId;
    	return createRectangleBanner(context, adId, listener);
    }
 	
 	/**
 	 * A standard-size banner with its own unit ID. It sets the listener even when that listener is
 	 * null, whereas createBanner and createRectangleBanner skip a null listener.
 	 */
 	public static AdView createDefaultBanner(Context context, AdListener listener){
        AdView adView = new AdView(context);

        // Set adView properties
        adView.setAdSize(AdSize.BANNER);

        if (FeatureFlags.enableDebugMode){
        	adView.setAdUnitId(context.getResources().getString(R.string.banner_test_id));
        }else {
            adView.setAdUnitId(context.getResources().getString(R.string.banner_id));
        }
       
        adView.setAdListener(listener);
        
        // Hide ad view by default
        adView.setVisibility(View.GONE);
        // Send ad request
        adView.loadAd(buildAdRequest(context));
        return adView;
    }
        
    /**
     * Create a banner
     * @param context
     * @param listener
     * @return an AdView
     */
    public static AdView createBanner(Context context, String adId, AdListener listener) {
        // Construct ad view
    	AdView adView = new AdView(context);
    	// Set adView properties
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        adView.setAdUnitId(adId);
        
        // A null listener is allowed; the ad still loads, but nothing is told when it finishes.
        if (listener != null) {
            adView.setAdListener(listener);
        }
        
        // Hide ad view by default
        adView.setVisibility(View.GONE);
        // Send ad request
        adView.loadAd(buildAdRequest(context));
        // The view is returned GONE while it is still loading, so something else (typically the
        // listener) has to make it visible.
        return adView;
    }
    
    /**
     * Create a rectangle banner
     * @param context
     * @param adId
     * @param listener
     * @return e
     */
    public static AdView createRectangleBanner(Context context, String adId, AdListener listener) {
        // Construct ad view
    	AdView adView = new AdView(context);
    	// Set adView properties
        adView.setAdSize(AdSize.LARGE_BANNER);
        adView.setAdUnitId(adId);
        
        if (listener != null) {
            adView.setAdListener(listener);
        }
        
        // Hide ad view by default
        adView.setVisibility(View.GONE);
        // Send ad request
        adView.loadAd(buildAdRequest(context));
        return adView;
    }
   
    /**
     * Create interstitial
     * @param context
     * @param listener
     * @return an InterstitialAd
     */
    public static InterstitialAd createOpenAppInterstitial(Context context, AdListener listener) {
    	// Picks the open-app interstitial unit, or the interstitial test unit in debug mode, then
    	// delegates to createInterstitial.
    	String productId = context.getString(R.string.interstitial_open_app);
    	String adId = FeatureFlags.enableDebugMode? context.getString(R.string.interstitial_test_id) : productId;
    	return createInterstitial(context, adId, listener);
    }
    
    /**
     * Create interstitial ads
     * @param context
     * @param listener
     * @return an InterstitialAd
     */
    public static InterstitialAd createInterstitial(Context context, String adId, AdListener listener) {
    	// Loading starts here, before the caller receives the object, so a listener passed in can
    	// hear about the load outcome.
    	InterstitialAd interstitialAd = new InterstitialAd(context);
    	interstitialAd.setAdUnitId(adId);
    	if (listener != null){
    		interstitialAd.setAdListener(listener);
    	}
    	interstitialAd.loadAd(buildAdRequest(context));
        return interstitialAd;
    }
    
    /**
     * Returns the MD5 of ANDROID_ID as 32 uppercase hex digits, or "" when MD5 is unavailable.
     */
    public static String getDeviceIdHash(Context context) {
        String md5 = "";
        try {
            String deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(deviceID.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF turns the signed byte into 0..255, so a byte of -1 gives "ff"
                // and not a sign-extended value. The padding below turns 0x0a's "a" into "0a",
                // keeping every byte at two digits.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            md5 =  hexString.toString().toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return md5;
    }
    
}
