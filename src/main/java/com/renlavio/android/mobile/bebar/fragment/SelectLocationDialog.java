/*
 * Shows a dialog that lists countries, provinces or cities fetched from the server, and hands the
 * tapped one to a listener before closing. newInstance packs the level and parent id into the
 * arguments, and onCreateView reads them back, sets the title, wires the list and makes the first
 * loadData call. loadData sends the request for the current level with the stored token and
 * appends the parsed items to the adapter. Cities arrive page by page as the user scrolls near the
 * end of the list. The scroll listener and the city callbacks coordinate through pageNum,
 * pagesTotal and canLoad.
 */
package com.renlavio.android.mobile.bebar.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.adapter.LocationAdapter;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.http.HttpClient;
import com.renlavio.android.mobile.bebar.model.Location;
import com.renlavio.android.mobile.bebar.utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectLocationDialog extends DialogFragment {
    /**
     * Set through setListener. While it is null, tapping a row neither reports the row nor
     * dismisses the dialog.
     */
    private OnLocationSelectedListener listener;
    private LocationAdapter adapter;
    private SharedPreferences prefs;
    private LocationType locationType;
    /**
     * Read from the arguments and sent with the province and city requests.
     */
    private long parentId;
    /**
     * pageNum is the last page requested, and loadData raises it before each request. pagesTotal
     * stays -1 until the first city response supplies the page count, so until then only page 1
     * passes the check in loadData.
     */
    private int pageNum = 0, pagesTotal = -1;
    /**
     * Prevents overlapping city page loads: the scroll listener clears it before it calls
     * loadData, and the city callbacks set it again.
     */
    private boolean canLoad = true;

    public void setListener(OnLocationSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * The type is stored as its ordinal and read back by indexing LocationType.values(), so the
     * order of the enum constants has to stay fixed.
     */
    public static SelectLocationDialog newInstance(LocationType type, long currLocationId, long parentId) {
        Bundle args = new Bundle();
        args.putInt("type", type.ordinal());
        args.putLong("currId", currLocationId);
        args.putLong("parentId", parentId);

        SelectLocationDialog fragment = new SelectLocationDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A window feature has to be requested before the dialog's content is set, and
        // onCreateView runs before that happens.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dlg_select_location, container, false);
        // Default title. It stays in place for COUNTRY, because the switch changes it only for
        // PROVINCE and CITY.
        String title = getString(R.string.select_a_country);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // set correct locationType
        locationType = LocationType.values()[getArguments().getInt("type")];
        switch (locationType) {
            case PROVINCE:
                title = getString(R.string.select_a_province);
                break;
            case CITY:
                title = getString(R.string.select_a_city);
                break;
        }

        ((TextView) view.findViewById(R.id.titleTV)).setText(title);
        ListView locationLV = (ListView) view.findViewById(R.id.location_lv);

        // create adapter
        adapter = new LocationAdapter(new ArrayList<Location>(), getActivity());
        locationLV.setAdapter(adapter);
        locationLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if(listener != null) {
                    listener.onLocationSelected(locationType, adapter.getItem(i));
                    dismiss();
                }
            }
        });

        // Only cities are paged, so only the city dialog gets a scroll listener.
        if(locationType == LocationType.CITY) {
            locationLV.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {}

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Fires when the last visible row is within five of the end. For example, with
                    // 20 rows, first 12 and 4 visible, 16 >= 15 triggers a load. firstVisibleItem
                    // > 0 stops the callback made at the top of the list from sending a second
                    // request during the first. canLoad blocks repeat requests while a page is in
                    // flight.
                    if(firstVisibleItem + visibleItemCount >= totalItemCount - 5 && firstVisibleItem > 0 && canLoad) {
                        canLoad = false;
                        loadData();
                    }
                }
            });
        }

        // Must be set before the first loadData below, because the province and city requests send
        // it.
        parentId = getArguments().getLong("parentId");

        loadData();
        return view;
    }

    private void loadData() {
        // Raised for every level, but only the city request uses it. The first call makes it 1.
        pageNum++;
        switch (locationType) {

            case COUNTRY:
                HttpClient.getInstance(getActivity())
                        .getCountries(prefs.getString("token", ""), new AsyncResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                try {
                                    ArrayList<Location> items = new ArrayList<>();
                                    // The country response is a JSON array of objects, each
                                    // holding its own _embedded.items. All of them are flattened
                                    // into one list.
                                    JSONArray tmp = new JSONArray(new String(responseBody));

                                    for(int i = 0; i < tmp.length(); i++) {
                                        JSONArray data = tmp.getJSONObject(i).getJSONObject("_embedded").getJSONArray("items");
                                        for(int j = 0; j < data.length(); j++) {
                                            JSONObject dataTmp = data.getJSONObject(j);

                                            long id = dataTmp.getLong("id");
                                            String name = dataTmp.getString("native_name");
                                            items.add(new Location(id, name));
                                        }
                                    }

                                    // Reached only if the whole body parses. A JSONException drops
                                    // the entire batch.
                                    adapter.addItems(items);
                                    Utils.log(SelectLocationDialog.class.getSimpleName(), new String(responseBody));
                                } catch(JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                // Failures are only logged. The body can be null, so it is checked
                                // first.
                                if(responseBody != null)
                                    Utils.log(SelectLocationDialog.class.getSimpleName(), new String(responseBody));
                            }
                        });
                break;

            case PROVINCE:
                HttpClient.getInstance(getActivity())
                        .getProvince(parentId, prefs.getString("token", ""), new AsyncResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                try {
                                    ArrayList<Location> items = new ArrayList<>();
                                    // The province response is one object with its rows under
                                    // _embedded.items, and it is not paged.
                                    JSONArray tmp = new JSONObject(new String(responseBody)).getJSONObject("_embedded").getJSONArray("items");
                                    for(int i = 0; i < tmp.length(); i++) {
                                        JSONObject dataTmp = tmp.getJSONObject(i);

                                        long id = dataTmp.getLong("id");
                                        String name = dataTmp.getString("native_name");
                                        items.add(new Location(id, name));
                                    }

                                    adapter.addItems(items);
                                    Utils.log(SelectLocationDialog.class.getSimpleName(), new String(responseBody));
                                } catch(JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                if(responseBody != null)
                                    Utils.log(SelectLocationDialog.class.getSimpleName(), new String(responseBody));
                            }
                        });
                break;

            case CITY:
                // Page 1 always goes through, and later pages only while pageNum <= pagesTotal.
                // With 3 pages, the scroll after page 3 raises pageNum to 4, the check fails, no
                // request is sent and canLoad remains false, so scrolling loads nothing more.
                if(pageNum <= pagesTotal || pageNum == 1)
                HttpClient.getInstance(getActivity())
                        .getCity(parentId, pageNum, prefs.getString("token", ""), new AsyncResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                try {
                                    // Every city response refreshes the page count from its
                                    // top-level "pages" field.
                                    pagesTotal = new JSONObject(new String(responseBody)).getInt("pages");
                                    ArrayList<Location> items = new ArrayList<>();
                                    JSONArray tmp = new JSONObject(new String(responseBody)).getJSONObject("_embedded").getJSONArray("items");
                                    for(int i = 0; i < tmp.length(); i++) {
                                        JSONObject dataTmp = tmp.getJSONObject(i);

                                        long id = dataTmp.getLong("id");
                                        String name = dataTmp.getString("native_name");
                                        items.add(new Location(id, name));
                                    }

                                    adapter.addItems(items);
                                    // Set only after this page's rows are appended, which allows
                                    // the next scroll trigger.
                                    canLoad = true;
                                    Utils.log(SelectLocationDialog.class.getSimpleName(), new String(responseBody));
                                } catch(JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                if(responseBody != null)
                                    Utils.log(SelectLocationDialog.class.getSimpleName(), new String(responseBody));
                                canLoad = true;
                                // Undoes the increment so that the next trigger asks for the same
                                // page again.
                                pageNum--;
                            }
                        });
                break;
        }
    }

    /**
     * <p>
     * simple enumeration for location - country/province/city
     *
     * @see Location
     */
    public enum LocationType {
        /**
         * Stored by ordinal in newInstance's arguments, so the order of the constants matters.
         */
        COUNTRY, PROVINCE, CITY;
    }

    /**
     * <p>
     * A callback for getting selected location item
     *
     * @see Location
     */
    public interface OnLocationSelectedListener {
        /**
         * type is the dialog's level, and location is the adapter item at the tapped position.
         */
        void onLocationSelected(LocationType type, Location location);
    }
}
