/*
 * Lets the user pick a saved place or find a new one, and hands the choice back through the
 * activity result. Saved places are read from Preference into a RecyclerView. Text typed in the
 * search box runs a local search, and the search key can also send an online geocoding request
 * whose reply arrives in onSuccess. Both searches fill the same results list, which replaces the
 * saved list on screen while the query is not empty. Picking a result stores it in Preference and
 * in the search history before returning it; picking a saved place returns it directly.
 */
package com.selvovan.liveweatherradar.forecast.accurate.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.adapters.AddressListAdapter;
import com.selvovan.liveweatherradar.forecast.accurate.adapters.SearchLocationAdapter;
import com.selvovan.liveweatherradar.forecast.accurate.database.ApplicationModules;
import com.selvovan.liveweatherradar.forecast.accurate.database.Preference;
import com.selvovan.liveweatherradar.forecast.accurate.fragments.NavigationDrawerFragment;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Address;
import com.selvovan.liveweatherradar.forecast.accurate.models.search.SearchAddress;
import com.selvovan.liveweatherradar.forecast.accurate.models.search.SearchAddressEntity;
import com.selvovan.liveweatherradar.forecast.accurate.network.ApiRequester;
import com.selvovan.liveweatherradar.forecast.accurate.network.RequestType;
import com.selvovan.liveweatherradar.forecast.accurate.network.UrlBuilder;

import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Saved places and place search, opened by MainActivity with request 110. Choosing a place returns
 * RESULT_OK with KEY_FORMATTED_ADDRESS; any change to the saved places adds
 * KEY_ADDRESS_LIST_BE_CHANGED.
 */
public class MyLocationActivity extends BaseActivity {

    private EditText searchText;
    private RecyclerView savedList;
    private ListView resultList;
    private AddressListAdapter savedAdapter;
    private SearchLocationAdapter resultAdapter;
    /**
     * Mirrors Preference.getAddressList and is refilled from it after each change, so a row
     * position here is also the stored position.
     */
    private ArrayList<Address> savedAddresses = new ArrayList<>();
    /**
     * Shared by the local and the online search; whichever reply arrives last replaces the whole
     * content.
     */
    private ArrayList<Address> results = new ArrayList<>();
    /**
     * The latest trimmed search text. Local replies for any other text are dropped, and a saved
     * result is filed in the history under this key.
     */
    private String query = "";
    /**
     * Once set it stays true for this screen, so every later returnAddress also reports that the
     * saved list changed.
     */
    private boolean addressListChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_location);

        searchText = findViewById(R.id.et_search_location);
        savedList = findViewById(R.id.rv_my_location);
        resultList = findViewById(R.id.lv_search_location);
        findViewById(R.id.iv_back_my_location).setOnClickListener(v -> finishOnce());

        // Positions in this list are those of Preference, which the adapter deletes by.
        savedAddresses.addAll(Preference.getAddressList(this));
        // A tap on a saved row returns that place's formatted address; the last callback runs
        // after the adapter has changed the stored list.
        savedAdapter = new AddressListAdapter(this, savedAddresses, false,
                (view, position, b) -> returnAddress(savedAddresses.get(position).getFormatted_address()),
                this::onAddressesChanged);
        savedList.setLayoutManager(new LinearLayoutManager(this));
        savedList.setAdapter(savedAdapter);

        // A tap on a result saves it and then closes the screen with it.
        resultAdapter = new SearchLocationAdapter(this, results, (view, position, b) -> saveAddress(results.get(position)));
        resultList.setAdapter(resultAdapter);

        // Typing searches only the places stored on the device; the search key also asks the
        // service when nothing local matches.
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search(s.toString().trim(), false);
            }
        });
        searchText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                WeatherUtils.toggleKeyboard(this, false);
                search(searchText.getText().toString().trim(), true);
                return true;
            }
            return false;
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // MainActivity locks its drawer closed while this screen is open; leaving unlocks it.
        if (isFinishing() && NavigationDrawerFragment.drawerLayout != null)
            NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    private void search(String text, boolean online) {
        query = text;
        // An empty or all-blank query hides the results and shows the saved places again, and
        // sends no request.
        if (TextUtils.isEmpty(text)) {
            showResults(false);
            return;
        }
        ApplicationModules.getInstance().searchLocal(this, text, (address, addressList) -> {
            // Replies can arrive after newer typing; comparing with the current query drops a
            // stale one, e.g. the reply for "Par" after the text became "Paris".
            if (!address.equals(query)) return;
            results.clear();
            results.addAll(addressList);
            resultAdapter.notifyDataSetChanged();
            showResults(true);
            // The service is asked only on the search key and only when the local search found
            // nothing, so typing alone never sends a request.
            if (online && addressList.isEmpty()) {
                new ApiRequester().requestWithCallback(UrlBuilder.buildAddressGeocodeUrl(address),
                        "SEARCH_ADDRESS", true, this, RequestType.LOCATION_REQUEST);
            }
        });
    }

    private void showResults(boolean show) {
        // The two lists are never visible together.
        resultList.setVisibility(show ? View.VISIBLE : View.GONE);
        savedList.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String url) {
        super.onSuccess(requestType, response, url);
        // Replies to other request types are left to the base class.
        if (requestType != RequestType.LOCATION_REQUEST) return;
        try {
            // Google geocoding reply: results[].formatted_address and geometry.location.lat/lng.
            JsonObject root = new Gson().fromJson(response, JsonObject.class);
            // A reply without a "results" array makes Gson return null here, which leaves the list
            // empty and shows the not-found message; text that is not JSON ends in the catch,
            // which shows the same message.
            List<Address> found = new Gson().fromJson(root.get("results"),
                    new TypeToken<ArrayList<Address>>() {
                    }.getType());
            results.clear();
            if (found != null) results.addAll(found);
            resultAdapter.notifyDataSetChanged();
            showResults(true);
            if (results.isEmpty())
                Toast.makeText(this, R.string.lbl_location_not_found, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            DebugLog.loge(e);
            Toast.makeText(this, R.string.lbl_location_not_found, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onError(RequestType requestType, int statusCode, String response) {
        super.onError(requestType, statusCode, response);
        // The toast shows the raw error response text.
        if (requestType == RequestType.LOCATION_REQUEST) UtilsLib.showToast(this, response);
    }

    private void saveAddress(Address address) {
        // Preference skips a place whose formatted address is already saved, so picking it again
        // does not duplicate it.
        Preference.addAddress(this, address);

        // Kept in the search history, so later searches find the place without the service.
        SearchAddressEntity entity = new SearchAddressEntity();
        entity.address_name = address.getFormatted_address();
        entity.latitude = address.getGeometry().getLocation().getLat();
        entity.longitude = address.getGeometry().getLocation().getLng();
        SearchAddress searchAddress = new SearchAddress();
        // The search text becomes the history key, so typing the same text later finds this place
        // in the local search without asking the service.
        searchAddress.key = query;
        searchAddress.results = new ArrayList<>();
        searchAddress.results.add(entity);
        ApplicationModules.getInstance().saveAddressSearched(this, searchAddress)
                .subscribeOn(Schedulers.io())
                .subscribe(b -> {
                }, e -> DebugLog.loge(e.getMessage()));

        // Set before returnAddress so the returned intent carries the changed-list flag.
        addressListChanged = true;
        returnAddress(address.getFormatted_address());
    }

    private void onAddressesChanged() {
        // Reloads from storage rather than editing in place, so the rows match the stored
        // positions after a removal.
        savedAddresses.clear();
        savedAddresses.addAll(Preference.getAddressList(this));
        savedAdapter.notifyDataSetChanged();
        addressListChanged = true;
        // Leaving with back after a removal still tells MainActivity to reload its pages.
        setResult(RESULT_OK, new Intent().putExtra("KEY_ADDRESS_LIST_BE_CHANGED", true));
    }

    private void returnAddress(String formattedAddress) {
        Intent data = new Intent();
        // A result set earlier by onAddressesChanged is replaced here, so the flag must be copied
        // into this intent or it would be lost.
        if (addressListChanged) data.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", true);
        data.putExtra("KEY_FORMATTED_ADDRESS", formattedAddress);
        setResult(RESULT_OK, data);
        finish();
    }
}
