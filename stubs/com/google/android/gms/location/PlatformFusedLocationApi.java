// Part of the Google Play Services location stand-in: implements FusedLocationProviderApi over the
// platform android.location.LocationManager (GPS and network providers). The freshest last known
// fix is delivered first, then live updates, all on the main looper, so a location set on the
// device (or with Robolectric's ShadowLocationManager) reaches the app.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

class PlatformFusedLocationApi implements FusedLocationProviderApi {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Map<LocationListener, Registration> registrations = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        // Unlike Play Services, which returns a PendingResult and throws IllegalStateException for
        // a client that is not connected, this call accepts an unconnected client, and a fix that
        // arrives while the client is not connected ends the registration.
        LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        Registration registration = new Registration(client, lm, listener, request.getNumUpdates());
        Registration previous;
        synchronized (registrations) {
            previous = registrations.put(listener, registration);
        }
        if (previous != null) {
            previous.stop();
        }
        if (lm == null) {
            return;
        }

        Location best = null;
        for (String provider : PROVIDERS) {
            try {
                Location last = lm.getLastKnownLocation(provider);
                if (last != null && (best == null || last.getTime() > best.getTime())) {
                    best = last;
                }
            } catch (SecurityException | IllegalArgumentException ignored) {
            }
        }
        for (String provider : PROVIDERS) {
            try {
                if (lm.getAllProviders().contains(provider)) {
                    // Only the fastest interval is passed as the platform minimum time, with zero
                    // minimum distance, so the priority and interval set on the request have no
                    // effect here, unlike Play Services. Fixes always arrive on the main looper,
                    // whereas Play Services calls this overload's listener on the calling thread's
                    // looper.
                    lm.requestLocationUpdates(provider, request.getFastestInterval(), 0f, registration,
                            Looper.getMainLooper());
                }
            } catch (SecurityException | IllegalArgumentException ignored) {
            }
        }
        if (best != null) {
            final Location first = best;
            mainHandler.post(() -> registration.onLocationChanged(first));
        }
    }

    private final class Registration implements android.location.LocationListener {
        private final GoogleApiClient client;
        private final LocationManager lm;
        private final LocationListener listener;
        private final int numUpdates;
        private int delivered;

        Registration(GoogleApiClient client, LocationManager lm, LocationListener listener, int numUpdates) {
            this.client = client;
            this.lm = lm;
            this.listener = listener;
            this.numUpdates = numUpdates;
        }

        private boolean isActive() {
            synchronized (registrations) {
                return registrations.get(listener) == this;
            }
        }

        void stop() {
            synchronized (registrations) {
                if (registrations.get(listener) == this) {
                    registrations.remove(listener);
                }
            }
            if (lm != null) {
                lm.removeUpdates(this);
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            if (!isActive()) {
                return;
            }
            if (!client.isConnected()) {
                stop();
                return;
            }
            if (++delivered >= numUpdates) {
                stop();
            }
            listener.onLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
