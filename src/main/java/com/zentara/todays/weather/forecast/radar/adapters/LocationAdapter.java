/*
 * Lists saved addresses in a RecyclerView with two modes. In normal mode each row shows a delete
 * button and a tap reports the row to a ViewSelectListener; in select mode the button is hidden
 * and taps toggle the row's formatted address in a selection list, whose members are highlighted
 * on rebind. Deleting goes through a confirmation dialog that removes either one row or every
 * selected address from the Preference store and then tells the LocationChangeListener. The
 * selection list is state shared by bindHolder, toggleSelection, setSelectMode and deleteSelected.
 */
package com.zentara.todays.weather.forecast.radar.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.database.Preference;
import com.zentara.todays.weather.forecast.radar.models.Location.Address;
import com.zentara.todays.weather.forecast.radar.weather.listener.ViewSelectListener;

import java.util.ArrayList;
import java.util.List;

public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.LocationViewHolder> {
    private Context context;
    private boolean selectMode = false;
    private ViewSelectListener clickListener;
    private LocationChangeListener changeListener;
    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * Holds formatted address strings rather than positions, so two addresses with identical text
     * are selected and highlighted together.
     */
    private List<String> selectedAddresses = new ArrayList<>();

    public LocationAdapter(Context context, ArrayList<Address> addresses, boolean selectMode, ViewSelectListener viewClickListener, LocationChangeListener changeListener) {
        this.context = context;
        this.addresses = addresses;
        this.selectMode = selectMode;
        this.clickListener = viewClickListener;
        this.changeListener = changeListener;
    }

    /**
     * Returns the adapter's own list, so changes made by the caller affect the selection directly.
     */
    public List<String> getSelectedAddresses() {
        return selectedAddresses;
    }

    /**
     * Replaces the list reference; later calls to setSelectMode or deleteSelected clear this
     * caller-supplied list.
     */
    public void setSelectedAddresses(List<String> addresses) {
        this.selectedAddresses = addresses;
    }

    /**
     * Switching mode in either direction empties the selection and rebinds every row so delete
     * buttons and highlights match the new mode.
     */
    public void setSelectMode(boolean mode) {
        this.selectMode = mode;
        this.selectedAddresses.clear();
        notifyDataSetChanged();
    }

    public boolean isSelectionEmpty() {
        return selectedAddresses.isEmpty();
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    @Override
    public LocationAdapter.LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(LocationAdapter.LocationViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    public LocationViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_location, parent, false);
        return new LocationViewHolder(view);
    }

    public void bindHolder(LocationViewHolder holder, int position) {
        // Reset to transparent first because holders are recycled; without it a row once
        // highlighted would keep the color after binding to an unselected address.
        holder.rootLayout.setBackgroundColor(Color.parseColor("#00000000"));
        if (selectMode) {
            holder.deleteButton.setVisibility(View.GONE);
            // Highlighted only in select mode and only when the row's address text is in the
            // selection.
            if (selectedAddresses.contains(addresses.get(position).getFormatted_address()))
                holder.rootLayout.setBackgroundColor(Color.parseColor("#81BEF7"));
        } else {
            holder.deleteButton.setVisibility(View.VISIBLE);
        }
        holder.addressText.setText(addresses.get(position).getFormatted_address());
        // The dialog receives the position captured when this row was bound.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDelete(position);
            }
        });
        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is read when the tap happens, not at bind time, so a mode change
                // governs taps even before the rows rebind.
                if (selectMode) {
                    toggleSelection(addresses.get(position).getFormatted_address());
                } else {
                    clickListener.onViewSelected(v, position, false);
                }

            }
        });
    }

    /**
     * Adds the text if absent and removes it if present, then rebinds all rows so highlights
     * follow the selection.
     */
    private void toggleSelection(String id) {
        if (selectedAddresses.contains(id)) {
            selectedAddresses.remove(id);
        } else {
            selectedAddresses.add(id);
        }
        notifyDataSetChanged();
    }

    /**
     * The negative button only dismisses the dialog. When confirmed in select mode, all selected
     * addresses are deleted and pos is ignored; otherwise only the row at pos is removed.
     */
    public void confirmDelete(int pos) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_delete_address);
        builder.setMessage(R.string.dialog_msg_delete_address);
        builder.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (selectMode) {
                    deleteSelected();
                } else {
                    deleteAt(pos);
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * Each selected address is removed from the store by its text, then the selection is cleared
     * and the change listener is called; the adapter's addresses list is not changed by this
     * method.
     */
    private void deleteSelected() {
        for(int i = 0; i < selectedAddresses.size(); i++) {
            Preference.removeAddressInDB(context, selectedAddresses.get(i));
        }
        selectedAddresses.clear();
        changeListener.onListChanged();
    }

    /**
     * The same index removes the entry from the in-memory list and from the Preference store, so
     * it must point at the same address in both. The range update rebinds rows from the index
     * onward so their click handlers capture the shifted positions. If any step throws, the stack
     * trace is printed and the change listener is not called.
     */
    private void deleteAt(int index) {
        try {
            addresses.remove(index);
            Preference.removeDataBase(context, index);
            notifyItemRemoved(index);
            notifyItemRangeChanged(index, addresses.size());
            this.changeListener.onListChanged();
        } catch (Exception ex) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
        }
    }

    /**
     * Called after a deletion has been applied so the owner can react to the changed list.
     */
    public interface LocationChangeListener {
        void onListChanged();
    }

    /**
     * Static holder caching each row's address text, delete icon and root layout.
     */
    public static class LocationViewHolder extends RecyclerView.ViewHolder {

        private TextView addressText;
        private ImageView deleteButton;
        private LinearLayout rootLayout;

        public LocationViewHolder(View itemView) {
            super(itemView);
            addressText = itemView.findViewById(R.id.tvInfoLocation);
            deleteButton = itemView.findViewById(R.id.ivDelete);
            rootLayout = itemView.findViewById(R.id.ll_my_location);
        }
    }
}
