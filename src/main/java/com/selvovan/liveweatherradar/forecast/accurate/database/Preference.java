package com.selvovan.liveweatherradar.forecast.accurate.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Address;

import java.util.ArrayList;
import java.util.List;

/**
 * The places the user saved, without the current location, kept as one JSON list in shared
 * preferences. Positions are those of getAddressList.
 */
public class Preference {
    /**
     * A separate file from PreferenceHelper's, so keys here never clash with the keys there.
     */
    private static final String PREFS_NAME = "com.selvovan.liveweatherradar.PREFERENCE_ADDRESS";
    private static final String KEY_ADDRESS_LIST = "KEY_ADDRESS_LIST";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Never null; empty when nothing is saved or the stored text cannot be read.
     */
    public static List<Address> getAddressList(Context context) {
        // Every call builds a new list from the stored JSON. Changes to it are kept only through
        // saveAddressList.
        List<Address> addressList = null;
        try {
            String json = getPreferences(context).getString(KEY_ADDRESS_LIST, null);
            if (json != null) {
                addressList = new Gson().fromJson(json, new TypeToken<ArrayList<Address>>() {
                }.getType());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return addressList == null ? new ArrayList<>() : addressList;
    }

    private static void saveAddressList(Context context, List<Address> addressList) {
        // apply() writes to disk later, but the value in memory changes at once, so the next
        // getAddressList already sees it.
        getPreferences(context).edit().putString(KEY_ADDRESS_LIST, new Gson().toJson(addressList)).apply();
    }

    /**
     * Appends a place; a place with the same formatted address is not added twice.
     */
    public static void addAddress(Context context, Address address) {
        List<Address> addressList = getAddressList(context);
        // A stored place with a null formatted address never counts as a match. A new place with a
        // null formatted address is therefore always appended.
        for (Address item : addressList) {
            if (item.getFormatted_address() != null && item.getFormatted_address().equals(address.getFormatted_address()))
                return;
        }
        addressList.add(address);
        saveAddressList(context, addressList);
    }

    /**
     * Removes every saved place with this formatted address.
     */
    public static void removeAddressInDB(Context context, String formattedAddress) {
        List<Address> addressList = getAddressList(context);
        List<Address> kept = new ArrayList<>();
        for (Address item : addressList) {
            // Places with a null formatted address are always kept.
            if (item.getFormatted_address() == null || !item.getFormatted_address().equals(formattedAddress))
                kept.add(item);
        }
        saveAddressList(context, kept);
    }

    /**
     * Removes the saved place at this position; an unknown position changes nothing.
     */
    public static void removeAddressAt(Context context, int position) {
        List<Address> addressList = getAddressList(context);
        // For example, with 3 places, positions 0..2 remove and -1 or 3 return without saving.
        if (position < 0 || position >= addressList.size()) return;
        addressList.remove(position);
        saveAddressList(context, addressList);
    }
}
