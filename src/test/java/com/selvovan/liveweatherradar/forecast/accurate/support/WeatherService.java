package com.selvovan.liveweatherradar.forecast.accurate.support;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.Consumer;

import servicestub.WeatherServiceStub;

/** Runs the stand-in of the app's web services once per JVM and points the app's addresses at it. */
public final class WeatherService {

    /**
     * This path is relative to the working directory. Tests must run from the folder holding
     * stubs/, or listFiles below gives null.
     */
    private static final File SAMPLE = new File("stubs/service-data");
    private static File dataDir;

    private WeatherService() {
    }

    /** Starts the stand-in (once) on the sample data folder shipped in stubs/, restoring that data. */
    public static synchronized File start() throws IOException {
        // Only the first call makes the folder and the server; later calls reuse both.
        if (dataDir == null) {
            dataDir = Files.createTempDirectory("service-data").toFile();
            String base = new WeatherServiceStub(dataDir).start();
            System.setProperty("service.url", base + "/api.php");
            System.setProperty("ipfind.url", base + "/me");
            System.setProperty("moreapps.url", base + "/moreapp.php");
        }
        // Copied on every call, so each test begins on the sample data. Files the sample lacks
        // stay from earlier calls.
        for (File f : SAMPLE.listFiles()) {
            Files.copy(f.toPath(), new File(dataDir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return dataDir;
    }

    /**
     * Replaces the stand-in's data with the given places; the first is the one the IP lookup gives.
     * Each place gets the sample forecast with its own current temperature (°F) and summary.
     */
    public static void usePlaces(Place... places) throws IOException {
        // places must hold at least one entry: places[0] below names the place the IP lookup
        // gives.
        File dir = start();
        JsonObject sample = read(new File(SAMPLE, "berlin.json"));
        JsonArray list = new JsonArray();
        for (Place p : places) {
            JsonObject forecast = sample.deepCopy();
            forecast.addProperty("timezone", p.timezone);
            forecast.getAsJsonObject("currently").addProperty("temperature", p.temperature);
            forecast.getAsJsonObject("currently").addProperty("summary", p.summary);
            // Spaces become underscores, e.g. "New York" gives "New_York.json". Names that are
            // equal after that share one file, and the last place wins.
            String file = p.name.replace(' ', '_') + ".json";
            Files.write(new File(dir, file).toPath(), forecast.toString().getBytes(StandardCharsets.UTF_8));
            JsonObject place = new JsonObject();
            place.addProperty("name", p.name);
            // region repeats the name.
            place.addProperty("region", p.name);
            place.addProperty("country", p.country);
            place.addProperty("country_code", p.countryCode);
            place.addProperty("lat", p.lat);
            place.addProperty("lng", p.lng);
            place.addProperty("timezone", p.timezone);
            place.addProperty("forecast", file);
            list.add(place);
        }
        JsonObject data = new JsonObject();
        data.addProperty("here", places[0].name);
        data.addProperty("moreapp", "developer?id=Test+Studio");
        data.add("places", list);
        Files.write(new File(dir, "places.json").toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Changes the forecast that the stand-in serves for a place given to usePlaces (call after it). */
    public static void editForecast(String placeName, Consumer<JsonObject> change) throws IOException {
        // Uses the same name mapping as usePlaces. A name it wasn't given has no file, and read
        // fails.
        File file = new File(dataDir, placeName.replace(' ', '_') + ".json");
        JsonObject forecast = read(file);
        change.accept(forecast);
        Files.write(file.toPath(), forecast.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject read(File f) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public static final class Place {
        final String name, country, countryCode, timezone, summary;
        final double lat, lng, temperature;

        public Place(String name, String country, String countryCode, double lat, double lng, String timezone,
                     double temperature, String summary) {
            this.name = name;
            this.country = country;
            this.countryCode = countryCode;
            this.lat = lat;
            this.lng = lng;
            this.timezone = timezone;
            this.temperature = temperature;
            this.summary = summary;
        }
    }
}
