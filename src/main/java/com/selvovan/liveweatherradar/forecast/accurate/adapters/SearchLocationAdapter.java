/*
 * Feeds address search results to an AdapterView through BaseAdapter. Each row shows an address's
 * formatted text, and a tap passes the row position to the LocationCallback. Row views are reused
 * through a holder kept in the view's tag.
 */
package com.selvovan.liveweatherradar.forecast.accurate.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Address;
import com.selvovan.liveweatherradar.forecast.accurate.weather.listeners.LocationCallback;

import java.util.ArrayList;

public class SearchLocationAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Address> addresses;
    private LocationCallback clickListener;

    public SearchLocationAdapter(Context context, ArrayList<Address> addresses, LocationCallback clickListener) {
        this.context = context;
        this.addresses = addresses;
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int position) {
        return addresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order and change when the list
        // changes.
        return position;
    }

    public class SearchViewHolder {
        TextView addressText;
        LinearLayout itemLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchViewHolder holder;
        // Inflation and view lookups run only for a new row. A recycled row gets its holder back
        // from the tag.
        if (convertView == null) {
            holder = new SearchViewHolder();
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null root, so the layout parameters of the XML root are not resolved
            // against the parent.
            convertView = inflater.inflate(R.layout.item_search_location, null);
            holder.addressText = (TextView) convertView.findViewById(R.id.tv_info_location_search);
            holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.ll_item_search);

            convertView.setTag(holder);
        } else {
            holder = (SearchViewHolder) convertView.getTag();
        }

        Address address = addresses.get(position);
        holder.addressText.setText(address.getFormatted_address());
        // The listener is set again on every call, so a recycled row reports its current position
        // rather than an old one.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onItemClick(view, position, false);
            }
        });
        return convertView;
    }
}
