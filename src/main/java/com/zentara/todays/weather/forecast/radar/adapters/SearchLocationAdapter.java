/*
 * Backs a ListView of address search results: getView reuses convert views through a tag holding
 * the row's views, shows each address's formatted text and reports taps with the row position to a
 * ViewSelectListener.
 */
package com.zentara.todays.weather.forecast.radar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.models.Location.Address;
import com.zentara.todays.weather.forecast.radar.weather.listener.ViewSelectListener;

import java.util.ArrayList;

public class SearchLocationAdapter extends BaseAdapter {
    private ArrayList<Address> addresses;
    private Context context;
    private ViewSelectListener clickListener;

    public SearchLocationAdapter(Context context, ArrayList<Address> addresses, ViewSelectListener viewClickListener) {
        this.context = context;
        this.addresses = addresses;
        this.clickListener = viewClickListener;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int i)
    {
        return addresses.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        // The position doubles as the item id, so ids refer to places in the list rather than to
        // particular addresses.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        SearchViewHolder holder;
        // A new row is inflated only when there is no view to reuse; the holder stored as its tag
        // lets later calls skip the view lookups.
        if (view == null) {
            holder = new SearchViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so layout_ attributes on the row's root in XML are not
            // applied against the list.
            view = inflater.inflate(R.layout.item_search_location, null);
            holder.addressText = view.findViewById(R.id.tv_info_location_search);
            holder.itemLayout = view.findViewById(R.id.ll_item_search);
            view.setTag(holder);
        } else {
            holder = (SearchViewHolder) view.getTag();
        }
        final Address address = addresses.get(position);
        holder.addressText.setText(address.getFormatted_address());

        // The listener is replaced on every call, so a recycled row reports the position it now
        // shows rather than the one it was created for.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onViewSelected(v, position, false);
            }
        });
        return view;
    }

    /**
     * Plain holder kept in the row's tag; it has no behavior of its own.
     */
    public class SearchViewHolder {
        LinearLayout itemLayout;
        TextView addressText;
    }
}
