/*
 * Robolectric tests of managing saved places and of locating the device, run through a hand-driven
 * activity lifecycle. startHome passes the first-run settings and builds MainActivity from the
 * intent the settings screen started. openPlaces and returnTo then move between home and the
 * places screen in the system's order, sharing homeController, placesController and the pending
 * request, so openPlaces must come before each returnTo. The device is faked through shadows:
 * DeviceGeocoder answers reverse geocoding from its static lines, and PlayServicesMissing reports
 * no Play services. putDeviceAt feeds a location fix, and answerLocationPermission answers the
 * permission dialog. waitWithServices runs the services the app starts, and home reads what the
 * visible pager page shows.
 */
package com.selvovan.liveweatherradar.forecast.accurate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.fragments.NavigationDrawerFragment;
import com.selvovan.liveweatherradar.forecast.accurate.service.FetchAddressIntentService;
import com.selvovan.liveweatherradar.forecast.accurate.service.LocationService;
import com.selvovan.liveweatherradar.forecast.accurate.support.Screen;
import com.selvovan.liveweatherradar.forecast.accurate.support.WeatherService;
import com.selvovan.liveweatherradar.forecast.accurate.support.WeatherService.Place;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Places: search, add, choose and remove a place; the current place from the device's location. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlacesTest.DeviceGeocoder.class)
public class PlacesTest {

    /**
     * Listed first in usePlaces, Lyon is the first current place; its 68.0 is expected on the home
     * page as "20", and Oslo's 41.0 as "5".
     */
    private static final Place LYON = new Place("Lyon", "France", "FR", 45.76, 4.84, "Europe/Paris", 68.0, "Drizzle");
    private static final Place OSLO = new Place("Oslo", "Norway", "NO", 59.91, 10.75, "Europe/Oslo", 41.0, "Snow");

    /**
     * Built by startHome and used by every later helper that moves home through its lifecycle or
     * waits with services.
     */
    private ActivityController<MainActivity> homeController;
    /**
     * The last for-result request from home, kept so returnTo can deliver the places screen's
     * result to it.
     */
    private ShadowActivity.IntentForResult request;
    private ActivityController<?> placesController;
    /**
     * Created on the first start command and reused after that, so it stays null when
     * LocationService is never started, which deniedPermissionFallsBackToTheIpLookup checks.
     */
    private ServiceController<LocationService> locationService;

    @Test
    public void placeTypedByNameIsFoundAddedShownWithItsWeatherAndRemoved() throws Exception {
        WeatherService.usePlaces(LYON, OSLO);
        Activity home = startHome();

        Activity places = openPlaces(home);
        search(places, "Oslo");
        // Search results are shown as "City, Country", with a space after the comma.
        Screen.waitFor(() -> shown(places).contains("Oslo, Norway"));
        click(places, "Oslo, Norway");
        returnTo(home, places);
        // Home refreshes after the result arrives, so the test waits for Oslo's condition text
        // before checking the rest.
        until(() -> home(home).contains("Snow"), home);
        assertTrue(home(home).toString(), home(home).containsAll(List.of("Oslo, Norway", "5")));
        assertEquals(5, pages(home)); // Lyon (current), Oslo, the ad page, and the two wrap copies

        // With a saved place, the drawer is expected to be unlocked.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, NavigationDrawerFragment.drawerLayout.getDrawerLockMode(Gravity.START));

        Activity again = openPlaces(home, home.findViewById(R.id.navigation_drawer).findViewById(R.id.llLocation));
        Screen.waitFor(() -> shown(again).contains("Oslo, Norway"));
        // Oslo is the only saved place, so it is the row at position 0.
        delete(again, 0);
        assertFalse(shown(again).contains("Oslo, Norway"));
        // The back arrow must finish the places screen, which returnTo asserts.
        again.findViewById(R.id.iv_back_my_location).performClick();
        returnTo(home, again);
        until(() -> home(home).contains("Drizzle"), home);
        assertTrue(home(home).toString(), home(home).containsAll(List.of("Lyon,France", "20")));
        assertEquals(4, pages(home));
    }

    @Test
    public void locationSetOnTheDeviceBecomesTheCurrentPlaceWithItsWeather() throws Exception {
        WeatherService.usePlaces(LYON, OSLO);
        // Three address lines; the assertion below expects the last two joined as "Sentrum, Oslo".
        DeviceGeocoder.lines = new String[]{"Karl Johans gate 1", "Sentrum", "Oslo"};
        Activity home = startHome();
        // The permission dialog shown at the start: the user says no, the IP place stays.
        answerLocationPermission(home, false);
        // Waits until the start-up dialog is gone, so the next permission request read is the one
        // made by the location button.
        until(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing(), home);
        putDeviceAt(OSLO_LAT, OSLO_LNG);

        home.findViewById(R.id.ivLocation).performClick();
        answerLocationPermission(home, true);
        waitWithServices(() -> home(home).containsAll(List.of("Sentrum, Oslo", "Snow")));
        assertTrue(home(home).toString(), home(home).contains("5"));
        // After locating, the pager is expected to be on item 1.
        assertEquals(1, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void withoutAnAddressFromTheGeocoderTheServiceNamesThePlace() throws Exception {
        WeatherService.usePlaces(LYON, OSLO);
        // With no lines, DeviceGeocoder returns an empty list for every location.
        DeviceGeocoder.lines = new String[0];
        Activity home = startHome();
        putDeviceAt(OSLO_LAT, OSLO_LNG);

        home.findViewById(R.id.ivLocation).performClick();
        answerLocationPermission(home, true);
        // The space after the comma sets the service's name apart from the IP-lookup form
        // "Oslo,Norway".
        waitWithServices(() -> home(home).contains("Oslo, Norway"));
    }

    @Test
    public void deniedPermissionFallsBackToTheIpLookup() throws Exception {
        WeatherService.usePlaces(LYON, OSLO);
        Activity home = startHome();
        // One degree north of OSLO_LAT, so this fix would name a different spot if it were used.
        putDeviceAt(OSLO_LAT + 1, OSLO_LNG); // never read: no permission
        WeatherService.usePlaces(OSLO, LYON); // the IP lookup now says Oslo

        home.findViewById(R.id.ivLocation).performClick();
        answerLocationPermission(home, false);
        waitWithServices(() -> home(home).contains("Oslo,Norway"));
        assertNull(locationService);
    }

    @Test
    public void searchMatchesWordPrefixesIgnoringAccentsInTheFamousAndTheCountrysCities() throws Exception {
        WeatherService.usePlaces(LYON, OSLO);
        Activity home = startHome();
        Activity places = openPlaces(home);

        // "york" starts the word "York", so New York matches even though its name does not start
        // with the query.
        type(places, "york");
        Screen.waitFor(() -> shown(places).contains("New York, United States"));
        type(places, "Marséi"); // France's list, from the IP lookup's country; accents ignored
        Screen.waitFor(() -> shown(places).contains("Marseille, France"));
        // "ork" starts no word, so the result list must be empty, as the count of 0 confirms.
        type(places, "ork");
        Screen.run(500);
        assertFalse(shown(places).toString(), shown(places).contains("New York, United States"));
        assertEquals(0, ((android.widget.ListView) places.findViewById(R.id.lv_search_location)).getCount());

        // An empty query shows the saved places again.
        type(places, "");
        Screen.run(300);
        // An empty query hides the search list and shows the saved-places list instead.
        assertEquals(View.GONE, places.findViewById(R.id.lv_search_location).getVisibility());
        assertEquals(View.VISIBLE, places.findViewById(R.id.rv_my_location).getVisibility());

        // Nothing on the device nor at the service.
        search(places, "Atlantis");
        Screen.waitFor(() -> "Location not found".equals(ShadowToast.getTextOfLatestToast()));
        // A failed search leaves the places screen open.
        assertFalse(places.isFinishing());
    }

    @Test
    public void removingTheLastOfTwoSavedPlacesKeepsTheOther() throws Exception {
        WeatherService.usePlaces(LYON, OSLO);
        Activity home = startHome();
        // Each round opens the places screen, searches, picks the first row that starts with the
        // name and a comma, and returns home, leaving Oslo at position 0 and Paris at 1.
        for (String name : new String[]{"Oslo", "Paris"}) {
            Activity places = openPlaces(home);
            search(places, name);
            Screen.waitFor(() -> shown(places).stream().anyMatch(t -> t.startsWith(name + ",")));
            click(places, shown(places).stream().filter(t -> t.startsWith(name + ",")).findFirst().get());
            returnTo(home, places);
        }
        Activity places = openPlaces(home);
        Screen.waitFor(() -> shown(places).containsAll(List.of("Oslo, Norway", "Paris, France")));
        // Removes Paris, the second saved place.
        delete(places, 1);
        places.findViewById(R.id.iv_back_my_location).performClick();
        returnTo(home, places);
        assertEquals(5, pages(home)); // Lyon, Oslo, the ad page and two wrap copies

        Activity again = openPlaces(home);
        Screen.waitFor(() -> shown(again).contains("Oslo, Norway"));
        assertFalse(shown(again).contains("Paris, France"));
    }

    /**
     * Close to Oslo's place coordinates 59.91 and 10.75, so a fix here lies in Oslo.
     */
    private static final double OSLO_LAT = 59.913, OSLO_LNG = 10.752;

    /** The platform Geocoder of the device: answers every location with one address of these lines. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static so a test can set it before the app asks; it is read on every getFromLocation
         * call.
         */
        static String[] lines = new String[0];

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<android.location.Address> getFromLocation(double lat, double lng, int max) {
            List<android.location.Address> found = new ArrayList<>();
            if (lines.length > 0) {
                android.location.Address a = new android.location.Address(Locale.US);
                // Lines are stored from index 0 up, so getAddressLine(i) returns lines[i].
                for (int i = 0; i < lines.length; i++) a.setAddressLine(i, lines[i]);
                found.add(a);
            }
            return found;
        }
    }

    private static void putDeviceAt(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both providers are enabled, so whichever one the app asks for is on.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // Stamped with the current time, so the fix has no age.
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
    }

    /** The system's permission dialog, answered by the user. */
    private static void answerLocationPermission(Activity home, boolean grant) {
        // Reads what the activity asked for last, so the app must already have requested
        // permissions when this is called.
        String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        Application app = RuntimeEnvironment.getApplication();
        // Granting in the shadow application first means permission checks made inside the result
        // callback see the grant.
        if (grant) shadowOf(app).grantPermissions(asked);
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The first permission asked for must be fine location, or the test fails here.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        // Delivered as the system does, which also ends the pending request (Android answers a
        // second request made while one is pending at once with an empty, i.e. denied, result).
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(home).internalCallDispatchActivityResult("@android:requestPermissions:",
                shadowOf(home).getLastRequestedPermission().requestCode, Activity.RESULT_OK, answer);
    }

    /** Waits as Screen.waitFor does, starting the location services the app asks for, as the system does. */
    private void waitWithServices(java.util.function.BooleanSupplier condition) {
        // Each poll first drains every pending start request and then checks the condition, so a
        // service started during one check is run on the next.
        until(() -> {
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                String name = started.getComponent().getClassName();
                if (name.equals(LocationService.class.getName())) {
                    // One LocationService instance is created and then given each new intent, so
                    // its state carries across starts.
                    if (locationService == null) locationService = Robolectric.buildService(LocationService.class, started).create();
                    locationService.withIntent(started).startCommand(0, 1);
                } else if (name.equals(FetchAddressIntentService.class.getName())) {
                    // Each request gets a freshly created intent service.
                    Robolectric.buildIntentService(FetchAddressIntentService.class, started).create().startCommand(0, 1);
                }
            }
            return condition.getAsBoolean();
        }, homeController.get());
    }

    /** Screen.waitFor, printing the home's texts if it times out. */
    private static void until(java.util.function.BooleanSupplier condition, Activity home) {
        try {
            Screen.waitFor(condition);
        } catch (AssertionError e) {
            // Prints the home texts to standard output, then rethrows the original assertion
            // unchanged.
            System.out.println("HOME SHOWS " + home(home));
            throw e;
        }
    }

    private static List<String> shown(Activity a) {
        return Screen.texts(a.getWindow().getDecorView());
    }

    /** The home title and the texts of the page the pager shows (wherever that page is scrolled). */
    private static List<String> home(Activity home) {
        List<String> out = new ArrayList<>();
        // The title is always the first entry in the list.
        out.add(((TextView) home.findViewById(R.id.tvTitle)).getText().toString());
        ViewPager pager = home.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The visible page is the child whose left edge equals the pager's scroll position:
            // with 1080-pixel pages and scrollX 2160, that is the child at left 2160. Off-screen
            // pages are still children, and this check keeps their texts out.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) collect(pager.getChildAt(i), out);
        }
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Only shown texts are added, so a hidden view cannot satisfy a condition.
        if (v instanceof TextView && v.isShown()) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static int pages(Activity home) {
        // Counts the adapter's pages, wrap copies included.
        return ((ViewPager) home.findViewById(R.id.pager)).getAdapter().getCount();
    }

    private Activity startHome() throws Exception {
        Activity settings = Screen.launchApp();
        Screen.run(500);
        settings.findViewById(R.id.tvDone).performClick();
        // Builds MainActivity from the intent the settings screen started; setup runs it through
        // create, start and resume.
        homeController = Robolectric.buildActivity(MainActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        Activity home = homeController.get();
        // Waits for an entry that is exactly "C" among the home texts.
        until(() -> home(home).contains("C"), home);
        until(() -> home.findViewById(R.id.progress_loading).getVisibility() == View.GONE, home); // the splash's end
        return home;
    }

    /** Taps the home title (or the given button), which opens the places screen for a result; home goes to the background. */
    private Activity openPlaces(Activity home) throws Exception {
        return openPlaces(home, home.findViewById(R.id.llTitleToolbar));
    }

    private Activity openPlaces(Activity home, View button) throws Exception {
        button.performClick();
        request = shadowOf(home).getNextStartedActivityForResult();
        // The places screen must be opened for a result with request code 110.
        assertEquals(110, request.requestCode);
        // Home is paused before the places screen is created and stopped after it, the order in
        // which the system moves activities.
        homeController.pause();
        // The class comes from the started intent's component, so the test follows whichever
        // screen home opened.
        placesController = Robolectric.buildActivity(Class.forName(request.intent.getComponent().getClassName())
                .asSubclass(Activity.class), request.intent).setup();
        Activity places = (Activity) placesController.get();
        homeController.stop();
        Screen.run(300);
        return places;
    }

    /** Gives the finished places screen's result back to the home screen, which comes back to the front. */
    private void returnTo(Activity home, Activity places) {
        // The places screen must have finished itself before its result is read.
        assertTrue(places.isFinishing());
        placesController.pause();
        homeController.restart();
        // The result is delivered after restart and before resume, as Android calls
        // onActivityResult before onResume.
        shadowOf(home).receiveResult(request.intent, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        homeController.resume();
        // The places screen is torn down only once home is back in front.
        placesController.stop().destroy();
        Screen.run(300);
    }

    /** Types the text (each change searches the device's lists). */
    private static void type(Activity places, String text) {
        ((EditText) places.findViewById(R.id.et_search_location)).setText(text);
    }

    /** Types the text and presses the keyboard's search key. */
    private static void search(Activity places, String text) {
        // The search key is pressed after the text is set, so the search runs on the typed query.
        type(places, text);
        ((EditText) places.findViewById(R.id.et_search_location)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Taps the delete button of the saved place at the position, then Delete in the confirmation. */
    private static void delete(Activity places, int position) {
        android.support.v7.widget.RecyclerView list = places.findViewById(R.id.rv_my_location);
        // position counts the RecyclerView's laid-out child rows.
        list.getChildAt(position).findViewById(R.id.ivDelete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the deletion finish before the caller reads the list.
        Screen.run(300);
    }

    /** Clicks the row showing the text (its nearest clickable ancestor). */
    private static void click(Activity a, String text) {
        // Finds the first shown TextView with exactly this text, depth first in child order; the
        // text must be on screen, or find returns null.
        View v = find(a.getWindow().getDecorView(), text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        // Clicks the ancestor that holds the listener, as a tap on the row would.
        v.performClick();
    }

    private static View find(View v, String text) {
        // Hidden views are skipped, so an off-screen copy of the text is not picked.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void anAddressOfOneLineFromTheDeviceNamesTheCurrentPlace() throws Exception {
        WeatherService.usePlaces(LYON, OSLO);
        // A single line that already holds the whole address; the home screen is expected to show
        // it whole.
        DeviceGeocoder.lines = new String[]{"Karl Johans gate 1, 0154 Oslo, Norway"};
        Activity home = startHome();
        putDeviceAt(OSLO_LAT, OSLO_LNG);

        home.findViewById(R.id.ivLocation).performClick();
        answerLocationPermission(home, true);
        waitWithServices(() -> home(home).containsAll(List.of("Karl Johans gate 1, 0154 Oslo, Norway", "Snow")));
    }

    @Test
    public void offlineWithoutAnAddressFromTheDeviceTheLocationServiceReportsTheFailure() throws Exception {
        WeatherService.usePlaces(LYON, OSLO);
        DeviceGeocoder.lines = new String[0];
        Activity home = startHome();
        putDeviceAt(OSLO_LAT, OSLO_LNG);

        home.findViewById(R.id.ivLocation).performClick();
        Application app = RuntimeEnvironment.getApplication();
        // The network is removed after the tap and before the permission answer, so the location
        // work that follows runs offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        answerLocationPermission(home, true);
        // Passes once the app has broadcast the location service's action with a DETECT_LOCATION
        // extra.
        waitWithServices(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                "com.droidteam.weather.location.service".equals(i.getAction()) && i.hasExtra("DETECT_LOCATION")));
    }

    /**
     * Instrumenting the gms common package lets the PlayServicesMissing shadow replace
     * GoogleApiAvailability, for this test only.
     */
    @Test
    @Config(shadows = PlayServicesMissing.class, instrumentedPackages = "com.google.android.gms.common")
    public void withoutPlayServicesLocatingFallsBackToTheIpLookup() throws Exception {
        WeatherService.usePlaces(LYON, OSLO);
        Activity home = startHome();
        answerLocationPermission(home, false); // the dialog shown at the start
        until(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing(), home);
        putDeviceAt(OSLO_LAT + 1, OSLO_LNG); // never read: no Play services
        WeatherService.usePlaces(OSLO, LYON); // the IP lookup now says Oslo

        home.findViewById(R.id.ivLocation).performClick();
        // Permission is granted, yet the IP lookup's "Oslo,Norway" is expected, because without
        // Play services the device fix is not used.
        answerLocationPermission(home, true);
        waitWithServices(() -> home(home).contains("Oslo,Norway"));
    }

    /** A device without Google Play services. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesMissing {
        /**
         * Every availability check in the test gets this missing result.
         */
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return 1; // ConnectionResult.SERVICE_MISSING
        }
    }
}
