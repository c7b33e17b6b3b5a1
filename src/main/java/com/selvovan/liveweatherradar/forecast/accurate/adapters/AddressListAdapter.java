/*
 * Shows saved addresses in a RecyclerView in one of two modes. In normal mode each row shows a
 * delete icon, and a row tap is passed to the LocationCallback with its position. In selection
 * mode the delete icon is hidden, and taps add or remove the row's formatted address in a string
 * list, with selected rows highlighted. The confirmation dialog deletes either every selected
 * address, by text, through Preference, or the single row at a position from both the in-memory
 * list and storage. Either path then tells the ChangeListener.
 */
package com.selvovan.liveweatherradar.forecast.accurate.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.database.Preference;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Address;
import com.selvovan.liveweatherradar.forecast.accurate.weather.listeners.LocationCallback;

import java.util.ArrayList;
import java.util.List;

public class AddressListAdapter extends RecyclerView.Adapter<AddressListAdapter.AddressViewHolder> {

    /**
     * Starts false, but the constructor always overwrites it. Later switches go through
     * setSelectionMode, which also empties the selection.
     */
    private boolean selectionMode = false;

    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * Holds formatted address strings, not positions, so rows whose formatted text is equal share
     * one selection state and highlight together.
     */
    private List<String> selectedAddresses = new ArrayList<>();

    private Context context;

    private LocationCallback itemClickListener;
    private ChangeListener changeListener;

    public List<String> getSelectedAddresses() {
        return selectedAddresses;
    }

    /**
     * Stores the caller's list object itself, so later toggles and clears change that same list.
     */
    public void setSelectedAddresses(List<String> selectedAddresses) {
        this.selectedAddresses = selectedAddresses;
    }

    public void setSelectionMode(boolean choiceMode) {
        this.selectionMode = choiceMode;
        // Clearing on every switch means each mode starts with nothing selected. The full rebind
        // then updates every row's delete icon and highlight.
        this.selectedAddresses.clear();
        notifyDataSetChanged();
    }

    public boolean isSelectionEmpty() {
        return selectedAddresses.isEmpty();
    }

    public AddressListAdapter(Context context, ArrayList<Address> addresses, boolean selectionMode,
                              LocationCallback itemClickListener, ChangeListener changeListener) {
        this.context = context;
        this.addresses = addresses;
        this.selectionMode = selectionMode;

        this.itemClickListener = itemClickListener;
        this.changeListener = changeListener;
    }

    public static class AddressViewHolder extends RecyclerView.ViewHolder {
        private TextView addressText;
        private ImageView deleteButton;
        private LinearLayout itemLayout;

        public AddressViewHolder(View v) {
            super(v);
            addressText = (TextView) v.findViewById(R.id.tvInfoLocation);
            deleteButton = (ImageView) v.findViewById(R.id.ivDelete);
            itemLayout = (LinearLayout) v.findViewById(R.id.ll_my_location);
        }
    }

    @Override
    public AddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_location, parent, false);
        return new AddressViewHolder(v);
    }

    // In selection mode a click toggles the item's selection; otherwise it is forwarded to the listener
    @Override
    public void onBindViewHolder(final AddressViewHolder holder, final int position) {
        // Holders are recycled, so the background is reset to transparent first. Without this, a
        // row bound to an unselected address could keep an earlier blue highlight.
        holder.itemLayout.setBackgroundColor(Color.parseColor("#00000000"));
        if (selectionMode) {
            holder.deleteButton.setVisibility(View.GONE);

            if (selectedAddresses.contains(addresses.get(position).getFormatted_address())) {
                holder.itemLayout.setBackgroundColor(Color.parseColor("#81BEF7"));
            }
        } else {
            holder.deleteButton.setVisibility(View.VISIBLE);
        }

        holder.addressText.setText(addresses.get(position).getFormatted_address());

        holder.deleteButton.setOnClickListener(view -> showDeleteDialog(position));

        // The mode is read when the tap happens, not when the row is bound.
        holder.itemLayout.setOnClickListener(view -> {
            if (selectionMode) {
                toggleSelection(addresses.get(position).getFormatted_address());
            } else {
                itemClickListener.onItemClick(view, position, false);
            }
        });
    }

    private void toggleSelection(String address) {
        if (selectedAddresses.contains(address)) {
            selectedAddresses.remove(address);
        } else {
            selectedAddresses.add(address);
        }
        // Rebinding every row lets onBindViewHolder reapply the highlight to all rows showing the
        // same address text.
        notifyDataSetChanged();
    }

    /**
     * The dialog's positive button checks the mode at the moment of the tap. In selection mode the
     * position argument is ignored and all selected addresses are deleted.
     */
    public void showDeleteDialog(int position) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_delete_address);
        builder.setMessage(R.string.dialog_msg_delete_address);
        builder.setPositiveButton(R.string.dialog_button_delete, (dialogInterface, i) -> {
            if (selectionMode) {
                deleteSelectedAddresses();
            } else {
                deleteAddress(position);
            }
        }).setNegativeButton(R.string.dialog_button_cancel, (dialogInterface, i) -> {

        });
        builder.show();
    }

    private void deleteSelectedAddresses() {
        // Deletion is by address text through Preference. The adapter's own addresses list and
        // rows are left unchanged here; only the listener is notified.
        for (int i = 0; i < selectedAddresses.size(); i++) {
            Preference.removeAddressInDB(context, selectedAddresses.get(i));
        }
        selectedAddresses.clear();
        changeListener.onAddressesChanged();
    }

    private void deleteAddress(int position) {
        try {
            // The item is removed from memory first and then from storage at the same index, so
            // both are expected to keep the same order. notifyItemRangeChanged rebinds the rows
            // from that index on, so their click lambdas capture the shifted positions. For
            // example, removing index 1 of 4 leaves 3 rows, and indexes 1 and 2 are rebound.
            addresses.remove(position);
            Preference.removeAddressAt(context, position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, addresses.size());
            changeListener.onAddressesChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    public interface ChangeListener {
        void onAddressesChanged();
    }
}
