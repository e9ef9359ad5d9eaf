/*
 * Lets the user pick a place from the Parse "Place" class, or the header row for their own
 * position, and stores the choice in the "userPreferences" file before opening FirstLevelActivity.
 * onCreate sets up the action bar, the list header and the adapter, then starts LoadPlaceTask.
 * That task fills mPlaces on a worker thread, sorts it and passes it to the adapter in
 * onPostExecute. onItemClick reads mPlaces with a one-row offset for the header, so the list it
 * reads and the rows shown must share the same sorted order.
 */
package it.telsaro.junno.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import it.telsaro.junno.R;
import it.telsaro.junno.adapter.PlaceAdapter;
import it.telsaro.junno.core.Utility;
import it.telsaro.junno.model.Place;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectLocationActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    StickyListHeadersListView mPlacesList;
    ArrayList<Place> mPlaces = new ArrayList<>();
    PlaceAdapter mPlaceAdapter;

    /**
     * The query is answered from the local cache when an entry exists, otherwise from the network;
     * setMaxCacheAge below limits how old a cached answer may be.
     */
    ParseQuery.CachePolicy mCachePolicy = ParseQuery.CachePolicy.CACHE_ELSE_NETWORK;

    /**
     * Request code sent with the fine-location request made in onCreate.
     */
    private static final int LOCATION_REQUEST_PERMISSION = 102;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_location_list);
        LayoutInflater inflater = getLayoutInflater();

        // Runtime permission checks exist only from Android 6 (M). The request does not block, so
        // the list is loaded whether or not the user grants it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_PERMISSION);
            }
        }

        // impostiamo la view per le configurazioni della actionbar
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar_backgroundcolor)));
        getSupportActionBar().setLogo(getResources().getDrawable(R.drawable.ic_launcher_transparent));
        View customNav = inflater.inflate(R.layout.actionbar_titleview, null);
        ((TextView)customNav.findViewById(R.id.title)).setText(getResources().getString(R.string.lbl_select_location));
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setCustomView(customNav);
        // fine configurazioni della actionbar

        mPlacesList = (StickyListHeadersListView) findViewById(R.id.placesList);
        // The header takes position 0, so place rows start at position 1.
        mPlacesList.addHeaderView(inflater.inflate(R.layout.place_list_header, null));
        mPlacesList.setOnItemClickListener(this);

        mPlaceAdapter = new PlaceAdapter(this);
        mPlacesList.setAdapter(mPlaceAdapter);

        // mPlaces is filled on a worker thread and reaches the adapter only in onPostExecute.
        new LoadPlaceTask().execute();

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // SplashActivity reads "firstRun" from this same preferences file to choose its next
        // screen.
        SharedPreferences myPrefs = getSharedPreferences("userPreferences", MODE_MULTI_PROCESS);

        // Position 0 is the header, meaning "use my location": that branch only sets
        // myLocationPreference and leaves the stored centre as it was. For example, tapping
        // position 3 stores mPlaces.get(2).
        if (position > 0) {
            Place place = mPlaces.get(position - 1);

            Double centerLatitude = place.location.getLatitude();
            Double centerLongitude = place.location.getLongitude();
            Double centerRadius = place.radius;

            // Each call opens its own editor and commits it synchronously before the next one.
            myPrefs.edit().putBoolean("myLocationPreference", false).commit();
            myPrefs.edit().putString("mCenterLatitude", String.valueOf(centerLatitude)).commit();
            myPrefs.edit().putString("mCenterLongitude", String.valueOf(centerLongitude)).commit();
            myPrefs.edit().putString("mCenterPointRadius", String.valueOf(centerRadius)).commit();

            myPrefs.edit().putString("mLocationTitle", place.title).commit();

            // The installation's old coordinates are removed and replaced with the chosen centre.
            // saveInBackground keeps the click from waiting on the network.
            ParseInstallation currentInstallation = ParseInstallation.getCurrentInstallation();
            if (currentInstallation.containsKey("latitude")) {
                currentInstallation.remove("latitude");
            }
            if (currentInstallation.containsKey("longitude")) {
                currentInstallation.remove("longitude");
            }
            currentInstallation.put("latitude", centerLatitude);
            currentInstallation.put("longitude", centerLongitude);
            currentInstallation.saveInBackground();
        }
        else {
            myPrefs.edit().putBoolean("myLocationPreference", true).commit();
        }
        // Both branches clear firstRun, so the next launch skips this screen.
        myPrefs.edit().putBoolean("firstRun", false).commit();

        Intent i = new Intent(this, FirstLevelActivity.class);
        startActivity(i);
        // Finishing removes this screen from the back stack, so back from FirstLevelActivity does
        // not return here.
        finish();
    }


    private class LoadPlaceTask extends AsyncTask<Void, Void, Boolean> {

        public LoadPlaceTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // A ParseException makes it false, so onPostExecute tells the user instead of
            // showing an empty list.
            Boolean result = true;
            try {

                ParseQuery<ParseObject> query = new ParseQuery<>("Place");
                query.setCachePolicy(mCachePolicy);
                query.setMaxCacheAge(Utility.mMaxCacheAge);
                List<ParseObject> parseObjects = query.find();

                for (ParseObject placeObject : parseObjects) {
                    // The radius may be stored as a Double or an Integer; an Integer such as 5
                    // goes through "5" to 5.0, and any other type or a missing value leaves it
                    // null.
                    Double radius = null;
                    Object o = placeObject.get("radius");
                    if (o instanceof Double)
                        radius = (Double)o;
                    else if (o instanceof Integer)
                        radius = Double.parseDouble("" + (Integer)o);

                    Place place = Place.newInstance(
                            (String) placeObject.get("title"),
                            (ParseGeoPoint) placeObject.get("location"),
                            radius
                    );
                    mPlaces.add(place);
                }

                // Uses Place's natural ordering; the sort must finish before onPostExecute so that
                // row positions match indexes in mPlaces.
                Collections.sort(mPlaces);
            }
            catch (ParseException e) {
                Utility.log("errore: " + e.getMessage());
                result = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // On failure the adapter is never given places and the list stays empty while the
            // network error message is shown.
            if (result) {
                mPlaceAdapter.setPlaces(mPlaces);
            } else {
                Utility.showMessageForNetworkError(SelectLocationActivity.this);
            }
        }
    }

}
