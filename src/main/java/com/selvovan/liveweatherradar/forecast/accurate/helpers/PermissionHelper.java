/*
 * Checks and requests runtime permissions for phone state and location through the support library
 * compat helpers. One shared instance is created lazily by getInstance and holds no state.
 */
package com.selvovan.liveweatherradar.forecast.accurate.helpers;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionHelper {
    private static PermissionHelper instance;

    public static PermissionHelper getInstance() {
        if (instance == null) {
            instance = new PermissionHelper();
        }
        return instance;
    }

    //Phone state
    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasPhoneStatePermission(Context context) {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    public void requestPhoneStatePermission(Context context){
        // A context that is not an Activity is ignored without any request. The activity's
        // permission-result callback receives request code 1010.
        if (context instanceof Activity)
            android.support.v4.app.ActivityCompat.requestPermissions((Activity)context,new String[]{Manifest.permission.READ_PHONE_STATE},1010);
    }

    //Location
    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasLocationPermission(Context context) {
        boolean isFineLocation = true;
        boolean isCoarseLocation = true;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            isFineLocation = false;
        }
        if (android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            isCoarseLocation = false;
        }

        // Returns true only when both fine and coarse location are granted. If either is missing,
        // it returns false.
        if (isFineLocation && isCoarseLocation) {
            return true;
        } else {
            return false;
        }
    }

}
