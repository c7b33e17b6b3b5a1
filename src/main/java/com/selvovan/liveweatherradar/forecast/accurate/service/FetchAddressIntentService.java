/*
 * Reverse-geocodes a Location passed as an intent extra into an address string. It sends the
 * result to a ResultReceiver passed the same way: code 0 with the text, or code 1 with "No address
 * found". When the geocoder succeeds, it builds a full name and a short name, sends one, and
 * caches both in PlaceStore under the latitude and longitude cut to four decimals. When there is
 * no result or an exception occurs, it falls back to that cache. With GPS off the short name is
 * sent, otherwise the full one.
 */
package com.selvovan.liveweatherradar.forecast.accurate.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.selvovan.liveweatherradar.forecast.accurate.helpers.PlaceStore;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;
import com.selvovan.liveweatherradar.forecast.accurate.models.GeoPlace;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {
   /**
    * Read from the intent on each call before the lookup. sendResult uses it, so any result sent
    * after this point goes to the current caller.
    */
   protected ResultReceiver resultReceiver;

   public FetchAddressIntentService() {
      super("FetchAddressIntentService");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent == null) {
         return;
      }

      // If the location extra is missing, both the lookup and the cache fallback throw. Both
      // exceptions are swallowed, so no result is sent.
      Location location = null;
      try {
         /**
          * Get the location passed to this service through an extra.
          */
         location = intent.getParcelableExtra(
               "com.selvovan.liveweatherradar.LOCATION_DATA_EXTRA");
         Geocoder geocoder = new Geocoder(this, Locale.getDefault());
         resultReceiver = intent.getParcelableExtra("com.selvovan.liveweatherradar.RECEIVER");
         List<Address> addresses = null;
         try {
            // A network problem or invalid coordinates leave addresses null, which leads to the
            // cache fallback.
            addresses = geocoder.getFromLocation(
                  location.getLatitude(),
                  location.getLongitude(),
                  // Get just a single address.
                  1);
         } catch (IOException ioException) {
            // Catch network or other I/O problems.
         } catch (IllegalArgumentException illegalArgumentException) {
            // Catch invalid latitude or longitude values.
         }

         // "#.####" keeps at most four decimals and drops trailing zeros, so 10.5 becomes "10.5".
         // sendCachedAddress uses the same pattern, so stored and looked-up keys match.
         DecimalFormat decimalFormat = new DecimalFormat("#.####");
         if (addresses == null || addresses.size() == 0) {
            /*Check in Cache*/
            sendCachedAddress(location);
            return;
         }

         Address address = addresses.get(0);
         ArrayList<String> list = new ArrayList<>();
         ArrayList<String> listShortName = new ArrayList<>();
         try {
            // Starts at line 1, leaving out line 0 (the street) when more lines follow; an address
            // whose only line is line 0 is named by that line.
            for (int i = address.getMaxAddressLineIndex() > 0 ? 1 : 0; i <= address.getMaxAddressLineIndex(); i++) {
               list.add(address.getAddressLine(i));
            }
         } catch (Exception e) {
         }
         try {
            // A short name is built only from three or more lines. For [A, B, C], the short name
            // is "B, C" and the full name is "A, B, C". With fewer lines the short name is empty,
            // and that empty text can still be sent.
            if (list.size() > 2) {
               listShortName.add(list.get(list.size() - 2));
               listShortName.add(list.get(list.size() - 1));
            }
            String fullName = TextUtils.join(", ", list);
            String shortName = TextUtils.join(", ", listShortName);
            // Send the address with the status ok.
            if (!WeatherUtils.isGpsEnabled(this)) {
               sendResult(0, shortName);
            } else {
               sendResult(0, fullName);
            }

            // The place is cached only after a result has been sent. The cache therefore stores
            // what the geocoder returned, keyed by the rounded coordinates.
            GeoPlace place = new GeoPlace();
            place.latitude = decimalFormat.format(location.getLatitude());
            place.longitude = decimalFormat.format(location.getLongitude());
            place.full_address_name = fullName;
            place.short_address_name = shortName;

            PlaceStore.saveGeoPlace(this, place);
         } catch (Exception e) {
            try {
               sendCachedAddress(location);
            } catch (Exception ex) {

            }
         }

      } catch (Exception e) {
         // Fall back to the cached address
         try {
            sendCachedAddress(location);
         } catch (Exception ex) {

         }
      }
   }

   /**
    * Looks up PlaceStore using the same four-decimal strings, so any location that rounds to a
    * cached key gets that entry's names.
    */
   private void sendCachedAddress(Location location) {
      DecimalFormat decimalFormat = new DecimalFormat("#.####");
      GeoPlace place = PlaceStore.getGeoPlace(this,
            decimalFormat.format(location.getLatitude()),
            decimalFormat.format(location.getLongitude()));
      if (place != null) {
         if (!WeatherUtils.isGpsEnabled(this)) {
            sendResult(0, place.short_address_name);
         } else {
            sendResult(0, place.full_address_name);
         }
      } else {
         // Code 1 tells the receiver that neither the geocoder nor the cache produced an address.
         sendResult(1, "No address found");
      }
   }

   /**
    * The text always travels under the RESULT_DATA_KEY extra, whatever the result code is.
    */
   private void sendResult(int resultCode, String message) {
      Bundle bundle = new Bundle();
      bundle.putString("com.selvovan.liveweatherradar.RESULT_DATA_KEY", message);
      resultReceiver.send(resultCode, bundle);
   }
}
