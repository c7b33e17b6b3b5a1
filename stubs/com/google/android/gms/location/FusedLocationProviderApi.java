// Stand-in for Google Play Services location (not served): the fused location API, here answered
// from the platform LocationManager (see LocationServices.FusedLocationApi).
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {

    /**
     * Delivers fixes to the listener on the main looper until request.getNumUpdates() have been
     * delivered or the client disconnects. A new request for the same listener replaces the old one.
     */
    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);
}
