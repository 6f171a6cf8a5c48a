package com.zentara.todays.weather.forecast.radar.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.adapters.LocationAdapter;
import com.zentara.todays.weather.forecast.radar.adapters.SearchLocationAdapter;
import com.zentara.todays.weather.forecast.radar.database.ApplicationModules;
import com.zentara.todays.weather.forecast.radar.database.Preference;
import com.zentara.todays.weather.forecast.radar.models.Location.Address;
import com.zentara.todays.weather.forecast.radar.models.search.SearchAddress;
import com.zentara.todays.weather.forecast.radar.models.search.SearchAddressEntity;
import com.zentara.todays.weather.forecast.radar.network.HttpRequester;
import com.zentara.todays.weather.forecast.radar.network.RequestType;
import com.zentara.todays.weather.forecast.radar.network.UrlBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The places screen: the saved places (a tap shows that place, the delete button removes it) and
 * a search as the user types, over earlier searches, famous and local cities, then the proxy's
 * geocoding when nothing local matches. A chosen result is saved and shown. MainActivity reads
 * KEY_ADDRESS_LIST_BE_CHANGED and KEY_FORMATTED_ADDRESS from the result.
 */
public class MyLocationActivity extends BaseActivity implements LocationAdapter.LocationChangeListener,
        ApplicationModules.SearchLocalListener {
    private EditText searchText;
    private ProgressBar searchProgress;
    private ListView searchList;
    /**
     * The saved list only, without the current-location slot, so the adapter's delete index is
     * the one Preference.removeDataBase expects.
     */
    private ArrayList<Address> savedAddresses;
    /**
     * This one list backs the search adapter and is refilled in place by showResults.
     */
    private ArrayList<Address> searchResults = new ArrayList<>();
    private SearchLocationAdapter searchAdapter;
    /**
     * One Intent collects every extra, so a deletion followed by a tap returns both the change
     * flag and the chosen address.
     */
    private Intent resultData = new Intent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_location);
        searchText = (EditText) findViewById(R.id.et_search_location);
        searchProgress = (ProgressBar) findViewById(R.id.progress_search);
        searchList = (ListView) findViewById(R.id.lv_search_location);
        RecyclerView locationList = (RecyclerView) findViewById(R.id.rv_my_location);

        savedAddresses = Preference.getAddressList(this);
        locationList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // A tap on a saved place returns its formatted address through showPlace.
        locationList.setAdapter(new LocationAdapter(this, savedAddresses, false,
                (view, position, selected) -> showPlace(savedAddresses.get(position).getFormatted_address()), this));
        // A tap on a search result saves it through addPlace before returning.
        searchAdapter = new SearchLocationAdapter(this, searchResults,
                (view, position, selected) -> addPlace(searchResults.get(position)));
        searchList.setAdapter(searchAdapter);

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit searches at once. Whitespace-only input trims to empty and hides the
                // results.
                search(s.toString().trim());
            }
        });
    }

    private String getQuery() {
        return searchText.getText().toString().trim();
    }

    /**
     * An empty query shows the saved places again.
     */
    private void search(String query) {
        if (query.isEmpty()) {
            searchList.setVisibility(View.GONE);
        } else {
            // The local search answers through onSuccess(String, List).
            ApplicationModules.getInstants().searchLocal(this, query, this);
        }
    }

    /**
     * Results for an older query are dropped.
     */
    @Override
    public void onSuccess(String txtSearch, List<Address> addresses) {
        // Compared with the current trimmed text. If "par" is answered after the user has typed
        // "pari", that answer is dropped.
        if (!txtSearch.equals(getQuery())) return;
        // Only an empty local answer goes to the network.
        if (addresses.isEmpty()) {
            searchProgress.setVisibility(View.VISIBLE);
            // The tag cancels the previous lookup, so only the newest query is answered.
            new HttpRequester().sendRequestWithTag(UrlBuilder.buildAddressUrl(txtSearch), "SEARCH_ADDRESS", true,
                    this, RequestType.ADDRESS_DETAILS, txtSearch);
        } else {
            showResults(addresses);
        }
    }

    /**
     * The geocoding answer: each of its results carries formatted_address and
     * geometry.location.lat/lng, the fields of Address.
     */
    @Override
    public void onSuccess(RequestType requestType, String response, String query) {
        // A network answer for text that has changed since is dropped too, just like a stale local
        // answer.
        if (requestType != RequestType.ADDRESS_DETAILS || !query.equals(getQuery())) return;
        searchProgress.setVisibility(View.GONE);
        ArrayList<Address> found = new ArrayList<>();
        // Any parse failure, including a missing results field, leaves found empty and shows the
        // not-found toast.
        try {
            Gson gson = new Gson();
            JsonObject json = gson.fromJson(response, JsonObject.class);
            found.addAll(Arrays.asList(gson.fromJson(json.get("results"), Address[].class)));
        } catch (Exception ignored) {
        }
        if (found.isEmpty()) {
            Toast.makeText(this, R.string.lbl_location_not_found, Toast.LENGTH_SHORT).show();
        }
        // An empty list still replaces the shown results, so no results from older queries remain.
        showResults(found);
    }

    @Override
    public void onError(RequestType requestType, int errorStatus, String errorMessage) {
        // On error the list is left as it was, so any earlier results stay visible.
        searchProgress.setVisibility(View.GONE);
        Toast.makeText(this, R.string.lbl_location_not_found, Toast.LENGTH_SHORT).show();
    }

    private void showResults(List<Address> addresses) {
        searchResults.clear();
        searchResults.addAll(addresses);
        searchAdapter.notifyDataSetChanged();
        searchList.setVisibility(View.VISIBLE);
    }

    /**
     * Saves the place and files it under the query in the search history, then shows it.
     */
    private void addPlace(Address address) {
        // The address must carry geometry and location. If either getter returns null, the code
        // below throws after the place is already saved.
        Preference.addDataBase(this, address);
        SearchAddressEntity entity = new SearchAddressEntity();
        entity.address_name = address.getFormatted_address();
        entity.latitude = address.getGeometry().getLocation().getLat();
        entity.longitude = address.getGeometry().getLocation().getLng();
        SearchAddress searchAddress = new SearchAddress();
        // The history key is the current query, so the same text later finds this place among
        // earlier searches.
        searchAddress.key = getQuery();
        searchAddress.results = Collections.singletonList(entity);
        ApplicationModules.getInstants().saveAddressSearched(this, searchAddress);
        // The change flag is set before showPlace finishes, so the result carries both extras.
        onListChanged();
        showPlace(address.getFormatted_address());
    }

    private void showPlace(String formattedAddress) {
        resultData.putExtra("KEY_FORMATTED_ADDRESS", formattedAddress);
        setResult(RESULT_OK, resultData);
        finish();
    }

    /**
     * A place was added or deleted: MainActivity rebuilds its pages on return.
     */
    @Override
    public void onListChanged() {
        // The result is set without finishing, so the flag is returned whenever the user leaves.
        resultData.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", true);
        setResult(RESULT_OK, resultData);
    }
}
