/*
 * Persists the app's location and weather caches as JSON text in shared preferences and runs local
 * place searches against them. City lists are stored whole. Addresses the user searched are kept
 * in three linked maps: coordinate key to address record, normalized address name to coordinate
 * key, and normalized query to coordinate key. searchLocal and
 * searchAddressHaveBeenSearchedInLocal read these maps back with a word-prefix match. Weather is
 * cached per address and, for hourly data, per time-plus-address key; clearOldDataOfHourlyWeather
 * prunes entries dated before today. Each cache write reads the stored JSON, changes it in memory
 * and writes the whole string back.
 */
package com.selvovan.liveweatherradar.forecast.accurate.database;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.JsonHelper;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;
import com.selvovan.liveweatherradar.forecast.accurate.models.FamousCity;
import com.selvovan.liveweatherradar.forecast.accurate.models.LocalCity;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Address;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Geometry;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Location;
import com.selvovan.liveweatherradar.forecast.accurate.models.search.SearchAddress;
import com.selvovan.liveweatherradar.forecast.accurate.models.search.SearchAddressEntity;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.WeatherEntity;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationModules {
  /**
   * Created lazily on the first getInstance call and shared after that.
   */
  private static ApplicationModules applicationModules;
  /**
   * Preference keys, one per stored JSON document.
   */
  private static final String LOCAL_CITIES = "LOCAL_CITIES_DATA";
  private static final String FAMOUS_CITIES = "FAMOUS_CITIES_DATA";
  private static final String ADDRESS_SEARCHED = "ADDRESS_SEARCHED";
  private static final String ADDRESS_NAME_SEARCH = "ADDRESS_NAME_SEARCH";
  private static final String ADDRESS_KEY_SEARCH = "ADDRESS_KEY_SEARCH";
  private static final String WEATHER_DATA = "com.selvovan.liveweatherradarWEATHER_DATA";
  private static final String HOURLY_WEATHER_DATA_BY_TIME = "com.selvovan.liveweatherradarHOURLY_WEATHER_DATA_BY_TIME";

  public static ApplicationModules getInstance() {
    if (applicationModules == null) applicationModules = new ApplicationModules();
    return applicationModules;
  }

  /**
   * The current-location entry always maps to "CURRENT_ADDRESS"; any other address uses its
   * formatted address, trimmed. Any exception, for example from a null argument, gives an empty
   * string.
   */
  public static String getAddressId(Address placeLocation) {
    try {
      StringBuilder address = new StringBuilder();
      if (placeLocation.isCurrentAddress) address.append("CURRENT_ADDRESS");
      else
        address.append(placeLocation.getFormatted_address());
      return address.toString().trim();
    } catch (Exception e) {
      DebugLog.loge(e);
    }
    return "";
  }

  /**
   * When the current-location setting is on, that entry comes first; if no usable stored current
   * address exists, a bare placeholder flagged as current stands in so the list keeps its slot.
   * Saved addresses follow. Any exception gives an empty list.
   */
  public static List<Address> getAddressList(Context context) {
    List<Address> addressList;
    try {
      addressList = new ArrayList<>();
      if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context)) {
        Address location = getCurrentAddress(context);
        if (location == null || location.getGeometry() == null) {
          location = new Address();
          location.isCurrentAddress = true;
        }
        addressList.add(location);
      }
      addressList.addAll(Preference.getAddressList(context));
      DebugLog.logd("addressList: " + addressList.size());
    } catch (Exception e) {
      e.printStackTrace();
      addressList = new ArrayList<>();
    }
    return addressList;
  }

  /**
   * Returns the first match in the list order built by getAddressList, or null for null inputs, an
   * empty list or no match.
   */
  public static Address getAddressByName(Context context, String address) {
    if (context == null || address == null) return null;
    List<Address> addressList = getAddressList(context);
    if (addressList == null || addressList.isEmpty()) return null;
    for (Address location : addressList) {
      // The placeholder current address may have a null formatted address, so the name given is
      // the one compared.
      if (address.equals(location.getFormatted_address()) || (location.isCurrentAddress && address.equals("CURRENT_ADDRESS")))
        return location;
    }
    return null;
  }

  /**
   * get address current location
   */
  public static Address getCurrentAddress(Context context) {
    // If the stored lookup yields null or throws, the field assignment or the lookup fails inside
    // the try and null is returned.
    Address address = null;
    try {
      address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", new TypeToken<Address>() {
      }.getType(), context);
      address.isCurrentAddress = true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return address;
  }

  /**
   * Overwrites the whole stored list with the given one; a null context or list leaves storage
   * unchanged.
   */
  public void insertLocalCities(Context context, List<LocalCity> citiesList) {
    if (context == null || citiesList == null) return;
    String data = new Gson().toJson(citiesList);
    SharedPreference.setString(context, LOCAL_CITIES, data);
  }


  /**
   * Like insertLocalCities, this replaces the stored list.
   */
  public void insertFamousCity(Context context, List<FamousCity> citiesList) {
    if (context == null || citiesList == null) return;
    String data = new Gson().toJson(citiesList);
    DebugLog.logd("cities: " + citiesList.size());
    SharedPreference.setString(context, FAMOUS_CITIES, data);
  }


  /**
   * get cities in local search default
   */
  public List<LocalCity> getLocalCities(Context context) {
    // Returns an empty list when the context is null, nothing is stored, or the stored text is not
    // valid JSON for the type.
    List<LocalCity> localCities;
    if (context != null) {
      try {
        String data = SharedPreference.getString(context, LOCAL_CITIES, "");
        if (!data.isEmpty()) {
          localCities = new ArrayList<>();
          if (!data.isEmpty()) {
            Type type = new TypeToken<List<LocalCity>>() {
            }.getType();
            localCities = new Gson().fromJson(data, type);
          }
          return localCities;
        }
      } catch (JsonSyntaxException ignored) {
      }
    }
    localCities = new ArrayList<>();
    return localCities;
  }

  /**
   * get famous cities in local search default
   */
  public List<FamousCity> getFamousCities(Context context) {
    // Unlike getLocalCities, any exception during reading or parsing is caught and gives an empty
    // list.
    List<FamousCity> cities;
    if (context != null) {
      try {
        String data = SharedPreference.getString(context, FAMOUS_CITIES, "");
        if (!data.isEmpty()) {
          cities = new ArrayList<>();
          if (!data.isEmpty()) {
            Type type = new TypeToken<List<FamousCity>>() {
            }.getType();
            cities = new Gson().fromJson(data, type);
          }
          return cities;
        }
      } catch (Exception e) {
        DebugLog.loge(e);
      }
    }
    cities = new ArrayList<>();
    return cities;
  }

  /**
   * Search runs on an IO thread and the result arrives on the main thread. Results come in this
   * order: earlier searches, famous cities, then local cities. The same place can appear from more
   * than one source. On error the listener still gets onSuccess, with an empty list, so callers
   * see one kind of callback.
   */
  public void searchLocal(Context context, String address, SearchLocalListener searchLocalListener) {
    Observable.create((ObservableOnSubscribe<List<Address>>) emitter -> {
      try {
        List<Address> addressList = new ArrayList<>();
        searchAddressHaveBeenSearchedInLocal(context, address, addressList);
        List<FamousCity> famousCities = getFamousCities(context);
        List<LocalCity> cities = getLocalCities(context);
        for (int i = 0; i < famousCities.size(); i++) {
          // The query has its diacritics removed before matching, while the stored search names
          // are compared as they are.
          if (isMatch(famousCities.get(i).search_name, WeatherUtils.removeDiacritics(address))) {
            Address addressSearch = new Address();
            Location location = new Location(famousCities.get(i).latitude, famousCities.get(i).longitude);
            addressSearch.setFormatted_address(famousCities.get(i).address_name);
            addressSearch.setGeometry(new Geometry(location));
            addressList.add(addressSearch);
          }
        }
        for (int i = 0; i < cities.size(); i++) {
          if (isMatch(cities.get(i).search_name, WeatherUtils.removeDiacritics(address))) {
            Address addressSearch = new Address();
            Location location = new Location(cities.get(i).latitude, cities.get(i).longitude);
            addressSearch.setFormatted_address(cities.get(i).address_name);
            addressSearch.setGeometry(new Geometry(location));
            addressList.add(addressSearch);
          }
        }
        emitter.onNext(addressList);
      } catch (Exception e) {
        DebugLog.loge(e);
        emitter.onError(e);
      }
      emitter.onComplete();
    }).subscribeOn(Schedulers.io())//background thread
        .observeOn(AndroidSchedulers.mainThread())//main thread
        .subscribe(addressList -> {
          if (searchLocalListener != null) searchLocalListener.onSuccess(address, addressList);
        }, e -> {
          if (searchLocalListener != null) searchLocalListener.onSuccess(address, new ArrayList<>());
        });
  }

  /**
   * Adds results to the caller's list instead of returning a new one. Matches on stored address
   * names and on earlier query strings are merged in a set, so each coordinate key is looked up
   * once even when both maps point to it. A key missing from the address records throws a
   * JSONException and is skipped; any other failure ends the search quietly with whatever was
   * already added.
   */
  public void searchAddressHaveBeenSearchedInLocal(Context context, String address, List<Address> addressList) {
    try {
      JSONObject addressBeenSearchedData = getAddressSearched(context);
      HashSet<String> hashSet = new HashSet<>();
      String jsonStringNameSearch = SharedPreference.getString(context, ADDRESS_NAME_SEARCH, "{}");
      String jsonStringKeySearch = SharedPreference.getString(context, ADDRESS_KEY_SEARCH, "{}");
      JSONObject mapAddressName = new JSONObject(jsonStringNameSearch);
      JSONObject mapKeySearch = new JSONObject(jsonStringKeySearch);
      Iterator<String> iteratorA = mapAddressName.keys();
      while (iteratorA.hasNext()) {
        String key = iteratorA.next();
        if (isMatch(key, WeatherUtils.removeDiacritics(address))) {
          hashSet.add(mapAddressName.getString(key));
        }
      }

      Iterator<String> iteratorB = mapKeySearch.keys();
      while (iteratorB.hasNext()) {
        String key = iteratorB.next();
        if (isMatch(key, WeatherUtils.removeDiacritics(address))) {
          hashSet.add(mapKeySearch.getString(key));
        }
      }
      DebugLog.loge("hashSet: " + hashSet);

      for (String addressKey : hashSet) {
        try {
          Type type = new TypeToken<SearchAddressEntity>() {
          }.getType();
          SearchAddressEntity addressEntity = new Gson().fromJson(addressBeenSearchedData.getJSONObject(addressKey) + "", type);
          Address addressSearch = new Address();
          Location location = new Location(addressEntity.latitude, addressEntity.longitude);
          addressSearch.setFormatted_address(addressEntity.address_name);
          addressSearch.setGeometry(new Geometry(location));
          addressList.add(addressSearch);
        } catch (JSONException ex) {
          ex.printStackTrace();
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * The leading space forces the query to match from the start of a word. For example item "New
   * York" matches "york" because " new york" contains " york", but not "ork". The comparison
   * ignores case, and only the query is trimmed.
   */
  private boolean isMatch(String item, String address) {
    return (" " + item.toLowerCase()).contains(" " + address.toLowerCase().trim());
  }

  /**
   * Returns a cold Observable, so nothing is stored until it is subscribed. Null inputs give null,
   * not an Observable.
   */
  public Observable<Boolean> saveAddressSearched(Context context, SearchAddress searchAddress) {
    if (context == null || searchAddress == null) return null;
    return Observable.create((ObservableOnSubscribe<Boolean>) emitter -> {
      try {
        if (searchAddress.results != null) {
          String jsonStore = SharedPreference.getString(context, ADDRESS_SEARCHED, "{}");
          String jsonStringNameSearch = SharedPreference.getString(context, ADDRESS_NAME_SEARCH, "{}");
          String jsonStringKeySearch = SharedPreference.getString(context, ADDRESS_KEY_SEARCH, "{}");
          JSONObject rootData = new JSONObject(jsonStore);
          JSONObject mapAddressName = new JSONObject(jsonStringNameSearch);
          JSONObject mapKeySearch = new JSONObject(jsonStringKeySearch);
          for (int i = 0; i < searchAddress.results.size(); i++) {
            String addressData = new Gson().toJson(searchAddress.results.get(i));
            StringBuilder address = new StringBuilder();
            // The coordinate key joins latitude, "ll" and longitude, so 21.03 and 105.85 give
            // "21.03ll105.85". Results at the same coordinates replace each other.
            address.append(searchAddress.results.get(i).latitude).append("ll").append(searchAddress.results.get(i).longitude);
            rootData.put(address.toString().trim(), new JSONObject(addressData));
            mapAddressName.put(WeatherUtils.removeDiacritics(searchAddress.results.get(i).address_name), address.toString().trim());
            // The query string is the same name on each pass, so after the loop it points only to
            // the last result's coordinate key.
            mapKeySearch.put(WeatherUtils.removeDiacritics(searchAddress.key), address.toString().trim());
          }
          DebugLog.logd("rootData: " + rootData);
          DebugLog.logd("mapAddressName: " + mapAddressName);
          DebugLog.logd("mapKeySearch: " + mapKeySearch);
          // All three maps are written only after every result is processed, so a failure midway
          // stores nothing from this call.
          SharedPreference.setString(context, ADDRESS_SEARCHED, rootData.toString());
          SharedPreference.setString(context, ADDRESS_NAME_SEARCH, mapAddressName.toString());
          SharedPreference.setString(context, ADDRESS_KEY_SEARCH, mapKeySearch.toString());
        }
        emitter.onNext(true);
      } catch (Exception e) {
        e.printStackTrace();
        emitter.onError(e);
      }
      emitter.onComplete();
    });
  }

  /**
   * A null context or unparsable stored text gives an empty object, so callers can use the result
   * without null checks.
   */
  public JSONObject getAddressSearched(Context context) {
    if (context != null) {
      try {
        String data = SharedPreference.getString(context, ADDRESS_SEARCHED, "{}");
        return new JSONObject(data);
      } catch (Exception ignored) {
      }
    }
    return new JSONObject();
  }

  /**
   * Stores the entity as a JSON string value, not a nested object, under the address.
   * OutOfMemoryError is caught separately because it is an Error and the Exception clause does not
   * cover it.
   */
  public void saveWeatherData(Context context, String address, WeatherEntity weatherEntity) {
    if (context == null || weatherEntity == null) return;
    try {
      String jsonStore = SharedPreference.getString(context, WEATHER_DATA, "{}");
      JSONObject rootData = new JSONObject(jsonStore);
      DebugLog.loge("saveWeatherData: " + address);
      rootData.put(address, new Gson().toJson(weatherEntity));
      SharedPreference.setString(context, WEATHER_DATA, rootData.toString());
    } catch (Exception e) {
      DebugLog.loge(e);
    } catch (OutOfMemoryError e) {
      DebugLog.loge(e);
    }
  }

  /**
   * Removing an address that is absent still rewrites the same map.
   */
  public void removeWeatherData(Context context, String address) {
    try {
      JSONObject rootData = new JSONObject(SharedPreference.getString(context, WEATHER_DATA, "{}"));
      rootData.remove(address);
      SharedPreference.setString(context, WEATHER_DATA, rootData.toString());
    } catch (Exception e) {
      DebugLog.loge(e);
    }
  }

  /**
   * Returns null when the context is null, the address has no entry, or reading fails. The stored
   * string value is passed to JsonHelper for parsing.
   */
  public WeatherEntity getWeatherData(Context context, String address) {
    if (context != null) {
      try {
        String jsonStore = SharedPreference.getString(context, WEATHER_DATA, "{}");
        JSONObject rootData = new JSONObject(jsonStore);
        if (rootData.has(address)) {
          DebugLog.loge("Exist data for: " + address);
          return JsonHelper.fromJson(rootData.get(address) + "", WeatherEntity.class);
        }
      } catch (Exception e) {
        DebugLog.loge(e);
      } catch (OutOfMemoryError e) {
        DebugLog.loge(e);
      }
    }
    return null;
  }

  /**
   * The key is the time's string form, an underscore and the address; time 1700000000 and address
   * "Hanoi" give "1700000000_Hanoi". Unlike saveWeatherData, the entity is stored as a nested JSON
   * object, which clearOldDataOfHourlyWeather reads back with getJSONObject.
   */
  public void saveHourlyWeatherData(Context context, Object time, String address, WeatherEntity weatherEntity) {
    if (context == null || weatherEntity == null) return;
    try {
      String jsonStore = SharedPreference.getString(context, HOURLY_WEATHER_DATA_BY_TIME, "{}");
      JSONObject rootData = new JSONObject(jsonStore);
      StringBuilder concatenateKey = new StringBuilder();
      concatenateKey.append(time).append("_").append(address);
      DebugLog.logd("saveWeatherData: " + concatenateKey.toString());
      String data = new Gson().toJson(weatherEntity);
      rootData.put(concatenateKey.toString(), new JSONObject(data));
      SharedPreference.setString(context, HOURLY_WEATHER_DATA_BY_TIME, rootData.toString());
    } catch (Exception e) {
      DebugLog.loge(e);
    }
  }

  /**
   * The key must be built the same way as in saveHourlyWeatherData; any failure gives null.
   */
  public WeatherEntity getHourlyWeatherData(Context context, Object time, String address) {
    if (context != null) {
      try {
        String jsonStore = SharedPreference.getString(context, HOURLY_WEATHER_DATA_BY_TIME, "{}");
        JSONObject rootData = new JSONObject(jsonStore);
        StringBuilder concatenateKey = new StringBuilder();
        concatenateKey.append(time).append("_").append(address);
        if (rootData.has(concatenateKey.toString())) {
          DebugLog.logd("Exist data for: " + concatenateKey.toString());
          Type type = new TypeToken<WeatherEntity>() {
          }.getType();
          return new Gson().fromJson(rootData.get(concatenateKey.toString()) + "", type);
        }
      } catch (Exception ignored) {
      }
    }
    return null;
  }

  /**
   * Runs on an IO thread. Only entries whose key prefix is seconds at or after the start of today
   * are copied, so the key prefix must be a count of seconds: "86400_X" becomes 86400000 ms for
   * the comparison. A key whose prefix does not parse, or whose value is not a JSON object, throws
   * inside the loop and is left out of the rewritten map.
   */
  public void clearOldDataOfHourlyWeather(Context context) {
    Observable.create((ObservableOnSubscribe<Boolean>) emitter -> {
      try {
        String jsonStore = SharedPreference.getString(context, HOURLY_WEATHER_DATA_BY_TIME, "{}");
        JSONObject rootData = new JSONObject(jsonStore);
        JSONObject newData = new JSONObject();
        Iterator<?> iterator = rootData.keys();
        long todayUtcMillis = WeatherUtils.getTodayStartUtcMillis();
        while (iterator.hasNext()) {
          try {
            String key = iterator.next().toString();
            String times = key.split("\\_")[0];
            if ((Long.parseLong(times) * 1000) >= todayUtcMillis) {
              newData.put(key, rootData.getJSONObject(key));
            } else {
              DebugLog.loge("Remove old data: " + key);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        SharedPreference.setString(context, HOURLY_WEATHER_DATA_BY_TIME, newData.toString());
        emitter.onNext(true);
      } catch (Exception e) {
        DebugLog.loge(e);
        emitter.onError(e);
      }
      emitter.onComplete();
    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(b -> DebugLog.loge("success: " + b), e -> DebugLog.loge(e.getMessage()));
  }

  /**
   * Receives the original query with its results, so a caller can tell which query a late result
   * belongs to.
   */
  public interface SearchLocalListener {
    void onSuccess(String address, List<Address> addressList);
  }
}
