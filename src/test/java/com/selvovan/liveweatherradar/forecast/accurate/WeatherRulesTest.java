/*
 * Checks, under Robolectric, the rules the weather screens rest on: when WeatherDataLoader asks
 * the service and when it drops a slow answer, the error code ApiRequester reports for each kind
 * of failure, the payload encode and decode round trip, and the unit, compass and date
 * conversions. The network tests first set up WeatherService, either with usePlaces or with
 * start(), and then read every reply through one Answers listener. That listener flattens
 * successes and errors into a single list of strings, so a test can count replies and compare them
 * in arrival order. Replies that arrive later are awaited with Screen.waitFor, which waits for the
 * expected list size before any assertion on the list.
 */
package com.selvovan.liveweatherradar.forecast.accurate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.selvovan.liveweatherradar.forecast.accurate.helpers.DateFormatter;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;
import com.selvovan.liveweatherradar.forecast.accurate.models.WindSpeed;
import com.selvovan.liveweatherradar.forecast.accurate.network.ApiRequester;
import com.selvovan.liveweatherradar.forecast.accurate.network.RequestType;
import com.selvovan.liveweatherradar.forecast.accurate.network.WeatherDataLoader;
import com.selvovan.liveweatherradar.forecast.accurate.network.WeatherListener;
import com.selvovan.liveweatherradar.forecast.accurate.support.Screen;
import com.selvovan.liveweatherradar.forecast.accurate.support.WeatherService;
import com.selvovan.liveweatherradar.forecast.accurate.support.WeatherService.Place;
import com.sun.net.httpserver.HttpServer;
import com.utility.SharedPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The rules the home weather screens rest on: freshness, units and formats, the payload, error codes. */
@RunWith(RobolectricTestRunner.class)
public class WeatherRulesTest {

    /**
     * The application context, needed wherever resources or preferences decide the result: compass
     * point names, unit labels, date styles and the saved wind unit.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Records what a loader or requester reports, as "code" for errors and the data for answers. */
    private static final class Answers implements WeatherListener {
        /**
         * Each callback appends exactly one entry, in arrival order, so tests can wait on
         * got.size(). A success adds the payload text and an error adds its numeric code as text,
         * such as "-101".
         */
        final List<String> got = new ArrayList<>();

        @Override
        public void onSuccess(RequestType type, String data, String extra) {
            got.add(data);
        }

        @Override
        public void onError(RequestType type, int code, String message) {
            // The code is stored as text so that errors and successes share one list and one
            // equality check.
            got.add(String.valueOf(code));
        }
    }

    /**
     * Staleness is judged from the last-update time passed in, against a 15- or 30-minute limit,
     * and only stale data reaches the service.
     */
    @Test
    public void loaderAsksTheServiceOnlyWhenTheDataIsStale() throws Exception {
        WeatherService.usePlaces(new Place("Oslo", "Norway", "NO", 59.91, 10.75, "Europe/Oslo", 14.0, "Snow"),
                new Place("Cairo", "Egypt", "EG", 30.04, 31.24, "Africa/Cairo", 95.0, "Clear"));
        long now = System.currentTimeMillis();
        Answers answers = new Answers();
        WeatherDataLoader loader = new WeatherDataLoader(answers);
        // 14 minutes old against the 15-minute limit is still fresh, and so is 29 against 30 on
        // the next line. Both report -101 synchronously, because the assertion below runs without
        // any wait.
        loader.requestWeatherIfStale15(30.04, 31.24, now - 14 * 60000L);
        loader.requestWeatherIfStale30(30.04, 31.24, now - 29 * 60000L);
        assertEquals(List.of("-101", "-101"), answers.got);
        // 31 minutes old exceeds 30, so Cairo is fetched and its reply carries the summary
        // "Clear".
        loader.requestWeatherIfStale30(30.04, 31.24, now - 31 * 60000L);
        Screen.waitFor(() -> answers.got.size() == 3);
        assertTrue(answers.got.get(2), answers.got.get(2).contains("\"summary\":\"Clear\""));
        // An update time of 0 means the last update was at the epoch, so the data counts as stale
        // under either limit.
        loader.requestWeatherIfStale15(59.91, 10.75, 0L);
        Screen.waitFor(() -> answers.got.size() == 4);
        assertTrue(answers.got.get(3), answers.got.get(3).contains("\"summary\":\"Snow\""));
    }

    @Test
    public void requesterReportsEachKindOfFailureWithItsCode() throws Exception {
        WeatherService.start();
        Answers answers = new Answers();
        ApiRequester requester = new ApiRequester();
        // Both service URLs come from system properties that are read after
        // WeatherService.start(). A wrong auth value on the location lookup is expected to come
        // back as 401.
        requester.requestWithCallback(System.getProperty("ipfind.url") + "?auth=wrong", "a", false, answers,
                RequestType.CURRENT_LOCATION_IP);
        Screen.waitFor(() -> answers.got.size() == 1);
        // A broken parameter that reaches the weather endpoint is expected to come back as code
        // 100.
        requester.requestWithCallback(System.getProperty("service.url") + "?param=broken", "b", false, answers,
                RequestType.WEATHER_REQUEST);
        Screen.waitFor(() -> answers.got.size() == 2);
        // Port 1 on localhost is used as an address that nothing answers, so no HTTP reply comes
        // back; this case is expected as 201.
        requester.requestWithCallback("http://localhost:1/api.php", "c", false, answers, RequestType.WEATHER_REQUEST);
        Screen.waitFor(() -> answers.got.size() == 3);
        // The codes come in request order only because each request waits for the one before it to
        // be answered.
        assertEquals(List.of("401", "100", "201"), answers.got);
    }

    @Test
    public void payloadComesBackAsItWasSentWhateverThePadding() {
        String text = "{\"timezone\":\"Europe/Oslo\",\"currently\":{\"summary\":\"Snow\",\"temperature\":14.0}}";
        // Encoding the same text twice gives different strings, yet each decodes back to the
        // original. The output is URL-decoded before decodePayload reads it.
        String first = WeatherUtils.urlDecode(WeatherUtils.encodePayload(text));
        String second = WeatherUtils.urlDecode(WeatherUtils.encodePayload(text));
        assertNotEquals(first, second);
        assertEquals(text, WeatherUtils.decodePayload(first));
        assertEquals(text, WeatherUtils.decodePayload(second));
        // Text that is not a payload, and the empty string, both decode to null rather than
        // throwing.
        assertNull(WeatherUtils.decodePayload("not a payload at all"));
        assertNull(WeatherUtils.decodePayload(""));
    }

    @Test
    public void unitsAndFormatsConvertAsShown() {
        // (212 − 32) × 5/9 = 100 and (14 − 32) × 5/9 = −10.
        assertEquals(100.0, WeatherUtils.fahrenheitToCelsius(212), 1e-9);
        assertEquals(-10.0, WeatherUtils.fahrenheitToCelsius(14), 1e-9);
        // The wind factors are per mph: 10 mph is 16.09 km/h, 4.47 m/s, 8.69 knots and 14.67 ft/s.
        assertEquals(16.09, WeatherUtils.mphToKmh(10), 0.01);
        assertEquals(4.47, WeatherUtils.mphToMs(10), 0.01);
        assertEquals(8.69, WeatherUtils.mphToKnots(10), 0.01);
        assertEquals(14.67, WeatherUtils.mphToFts(10), 0.01);
        assertEquals(759.81, WeatherUtils.hpaToMmHg(1013), 0.01);
        assertEquals(29.91, WeatherUtils.hpaToInHg(1013), 0.01);
        assertEquals(25.4, WeatherUtils.inToMm(1), 0.01);
        // 350° falls in the north sector, 30° falls in the NNE sector and 180° is due south.
        assertEquals("N", WeatherUtils.getCompassDirection(350, context));
        assertEquals("NNE", WeatherUtils.getCompassDirection(30, context));
        assertEquals("S", WeatherUtils.getCompassDirection(180, context));
        // The default unit is km/h, and 16.09 is rounded to "16". Once knots are saved in
        // preferences, 8.69 is rounded to "9" and followed by the knot label from resources.
        assertEquals("16 km/h", WeatherUtils.formatWindSpeed(context, 10));
        SharedPreference.setString(context, "WIND_SPEED_UNIT", WindSpeed.Knot.toString());
        assertEquals("9 " + context.getString(com.selvovan.liveweatherradar.R.string.distance_knot),
                WeatherUtils.formatWindSpeed(context, 10));

        long noonUtc = 1700049600000L; // 2023-11-15 12:00 UTC, a Wednesday
        // The offset is in milliseconds. +1 h turns 12:00 into 13:00, and −5.5 h (19800000 ms)
        // turns it into 06:30 on the same day.
        assertEquals("13:00", DateFormatter.formatMillis(noonUtc, 3600000, "HH:mm"));
        assertEquals("06:30 15", DateFormatter.formatMillis(noonUtc, -19800000, "HH:mm dd"));
        // +12 h moves noon to midnight, which the "dd" field shows as the next day.
        assertEquals("00:00 16", DateFormatter.formatMillis(noonUtc, 12 * 3600000, "HH:mm dd"));
        assertEquals("Wed", DateFormatter.formatLocalized(noonUtc, 0, "EEE", context));
        assertEquals("Nov 15, 2023", DateFormatter.formatDateStyled(noonUtc, 0, context));
        // This method takes seconds, not milliseconds. Noon UTC plus 13 h is 01:00 UTC, and
        // Auckland's daylight offset of UTC+13 makes that 14:00 on the next day, a Thursday.
        assertEquals("Thu", WeatherUtils.getDayOfWeekName(noonUtc / 1000 + 13 * 3600, "Pacific/Auckland", context)
                .substring(0, 3));
    }

    @Test
    public void aFailedRequestIsReportedAsOneAndAWeatherFetchRunsBesideAnHourlyOne() throws Exception {
        WeatherService.usePlaces(new Place("Oslo", "Norway", "NO", 59.91, 10.75, "Europe/Oslo", 14.0, "Snow"));
        List<Boolean> success = new ArrayList<>();
        // The request goes to an address that nothing answers, so the callback fires once with ok
        // = false.
        new ApiRequester().requestString("http://localhost:1/api.php", "d", false, (ok, response) -> success.add(ok));
        Screen.waitFor(() -> success.size() == 1);
        assertEquals(List.of(false), success);

        Answers answers = new Answers();
        WeatherDataLoader loader = new WeatherDataLoader(answers);
        // The hourly fetch and the stale weather fetch run on the same loader, and both must
        // answer. Neither may replace the other, so exactly two replies are expected, each with
        // Snow.
        loader.requestHourlyWeather(59.91, 10.75, System.currentTimeMillis() / 1000);
        loader.requestWeatherIfStale15(59.91, 10.75, 0L);
        Screen.waitFor(() -> answers.got.size() == 2);
        assertTrue(answers.got.stream().allMatch(a -> a.contains("\"summary\":\"Snow\"")));
    }

    @Test
    public void requestsStillRunningAfterTenSecondsAreDroppedWithOneError() throws Exception {
        WeatherService.start();
        // A service that answers each request a second late, with a forecast.
        byte[] late = WeatherUtils.urlDecode(WeatherUtils.encodePayload("{\"timezone\":\"Europe/Oslo\",\"hourly\":{}}"))
                .getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free loopback port, which is read back below to build the
        // URL.
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/api.php", exchange -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(200, late.length);
            exchange.getResponseBody().write(late);
            exchange.close();
        });
        // A cached pool lets both requests sleep at the same time, so neither answer waits behind
        // the other.
        slow.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        slow.start();
        String service = System.getProperty("service.url");
        // The loader reads service.url for each request, so pointing it at the slow server takes
        // effect at once.
        System.setProperty("service.url", "http://127.0.0.1:" + slow.getAddress().getPort() + "/api.php");
        try {
            Answers answers = new Answers();
            WeatherDataLoader loader = new WeatherDataLoader(answers);
            loader.requestWeatherIfStale15(59.91, 10.75, 0L);
            loader.requestHourlyWeather(59.91, 10.75, System.currentTimeMillis() / 1000);
            // Advancing the main looper's clock by 11 s runs the loader's ten-second timeouts
            // without real waiting. Each request reports -101.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11)); // the loader's ten seconds pass
            // Real time then passes so that both late replies arrive. The list still holds only
            // the two -101 entries, which shows that late answers are dropped.
            Screen.run(2500); // the late answers have come by now
            assertEquals(List.of("-101", "-101"), answers.got);
        } finally {
            // Restoring the property keeps later tests pointed at WeatherService's own URL, even
            // when an assertion fails.
            System.setProperty("service.url", service);
            slow.stop(0);
        }
    }
}
