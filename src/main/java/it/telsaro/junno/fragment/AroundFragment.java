/*
 * Lists the places stored in the Parse "Place" class and lets the user pick one as the current
 * center, or pick the list header to use the device location instead. onCreateView sets up the
 * sticky-header list and adapter and starts LoadPlaceTask. That task queries in the background and
 * hands the sorted mPlaces to the adapter on the UI thread. onItemClick reads mPlaces, so it
 * depends on the task having filled it. It then stores the chosen center in shared preferences and
 * on the current ParseInstallation, clears the activity's saved categories and banners, and
 * switches to a new HomeFragment.
 */
package it.telsaro.junno.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import it.telsaro.junno.R;
import it.telsaro.junno.activity.BaseActivity;
import it.telsaro.junno.activity.FirstLevelActivity;
import it.telsaro.junno.adapter.PlaceAdapter;
import it.telsaro.junno.analytics.AnalyticsCore;
import it.telsaro.junno.core.Utility;
import it.telsaro.junno.model.Place;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AroundFragment extends BaseFragment implements AdapterView.OnItemClickListener
{
	BaseActivity mBaseActivity;
	Context mContext;
	StickyListHeadersListView mPlacesList;
	PlaceAdapter mPlaceAdapter;
	String mFragmentTitle;

    /**
     * CACHE_ELSE_NETWORK makes the query answer from the local Parse cache when a result is cached
     * and go to the network only otherwise; LoadPlaceTask limits the cache age on each query.
     */
    ParseQuery.CachePolicy mCachePolicy = ParseQuery.CachePolicy.CACHE_ELSE_NETWORK;

    //Builder of Fragment.
    public static AroundFragment newInstance(Context context, String fragmentTitle)
    {
    	// Context and title go straight into fields; if mContext is still null when the view is
    	// created, onCreateView falls back to the application context.
    	AroundFragment f = new AroundFragment();
    	f.mContext = context;
    	f.mFragmentTitle = fragmentTitle;
    	f.getFragmentActionBar().setTitle(f.mFragmentTitle);
        return f;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Load the xml resource template context.
        View v = inflater.inflate(R.layout.around, null);

        if(mContext==null){
        	mContext =  getActivity().getApplicationContext();
        }

        //Track on Cities.
        AnalyticsCore.trackCities(mContext);

        mBaseActivity = (BaseActivity) getActivity();
        
        mPlacesList = (StickyListHeadersListView) v.findViewById(R.id.placesList);
        // The header is row 0, so each place sits one row after its index in mPlaces; onItemClick
        // subtracts 1 and treats position 0 as the header.
        mPlacesList.addHeaderView(inflater.inflate(R.layout.place_list_header, null));
        mPlacesList.setOnItemClickListener(this);
        
        mPlaceAdapter = new PlaceAdapter(mContext);
        mPlacesList.setEmptyView(v.findViewById(R.id.empty));
        mPlacesList.setAdapter(mPlaceAdapter);

        new LoadPlaceTask().execute();

        //Return a view.
        return v;
    }
    
    public void onFragmentResume(){
        super.onFragmentResume();
    }
	
	@Override
    public void onResume() 
	{
		super.onResume();

        // Reapplied on every resume, so returning to this fragment restores its title and menu
        // type 0.
        getFragmentActionBar().setTitle(mFragmentTitle);
		
        //Set optionMenu.
		mBaseActivity.setOptionMenu(0);
		getFragmentActionBar().setMenuType(0);
	}
	
	@Override
    public void onPause() 
	{
		super.onPause();
	}


	/*********************************/
    //METHOD FOR Load Places.
    /*********************************/
    private class LoadPlaceTask extends AsyncTask<Void, Void, Boolean>
    {

		@Override
		protected Boolean doInBackground(Void... params) {

			// bSuccess turns false on a ParseException, so onPostExecute passes mPlaces to the
			// adapter only after a query that worked.
			boolean bSuccess = true;
			
			Utility.log("sto per prelevare le location");

            try{
    			ParseQuery<ParseObject> placesQuery = new ParseQuery<ParseObject>("Place");

                /*********************************/
                //SETTING FOR READ POLICY.
                /*********************************/
                placesQuery.setCachePolicy(mCachePolicy);
                placesQuery.setMaxCacheAge(Utility.mMaxCacheAge);
    			
    			// find() blocks until the cache or the network answers, which is acceptable only
    			// because doInBackground runs on a worker thread.
    			List<ParseObject> places = placesQuery.find();
                
                Utility.log("location prelevate");
    			
    			// mPlaces gets a fresh list rather than being cleared; onPostExecute and
    			// onItemClick later read it on the UI thread.
    			mPlaces = new ArrayList<Place>();
    			// The "radius" field is read as any number and widened to double; a missing radius
    			// gives the fallback radius.
    			for(ParseObject place : places)
    			{
    				// Example: a row with radius 250 gives a Place of radius 250.0, and a row with
    				// no radius gives mDefaultRadius, 100.0; a null title or location is passed
    				// through unchanged.
    				Place p = Place.newInstance((String)place.get("title"), 
    									  (ParseGeoPoint)place.get("location"), 
    									  place.getNumber("radius") != null ? place.getDouble("radius") : mDefaultRadius);
    				mPlaces.add(p);
    			}
    			
    			//Ordino le location.
    			Collections.sort(mPlaces);
            }
            catch (ParseException e) {
                Utility.log("errore: " + e.getMessage());
                bSuccess = false;
            }
			
			Utility.log("location prelevate");
			
			return bSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			
			super.onPostExecute(result);

			Utility.log("location assegno step 1");
			
			// On failure setPlaces is not called, so the adapter keeps the rows it already had.
			if(result)
			{
				Utility.log("location assegno step 2");
				
				mPlaceAdapter.setPlaces(mPlaces);
			}
		}
    }
    
    /**
     * The center coordinate.
     */
    double mCenterLatitude = 40.717366;
    double mCenterLongitude = -74.003627;
    double mDefaultRadius = 100;
    /**
     * Field initializers run in declaration order, so mDefaultRadius and the center coordinates
     * must stay above the fields built from them; mCenterPoint is rebuilt whenever the coordinates
     * change.
     */
    double mCenterPointRadius = mDefaultRadius;
    ParseGeoPoint mCenterPoint = new ParseGeoPoint(mCenterLatitude, mCenterLongitude);
	
	ArrayList<Place> mPlaces = new ArrayList<Place>();
	
	public void onItemClick (AdapterView<?> parent, View view, int position, long id) 
	{
		SharedPreferences userPreferences = mContext.getSharedPreferences("userPreferences", Context.MODE_MULTI_PROCESS);
		
		if(position>0)
		{
			// Example: tapping row 3 picks mPlaces.get(2), the third place in sorted order.
			Place place = mPlaces.get(position - 1); 
			
			mCenterLatitude = place.location.getLatitude();
			mCenterLongitude = place.location.getLongitude();
			mCenterPointRadius = place.radius;
			mCenterPoint = new ParseGeoPoint(mCenterLatitude, mCenterLongitude);

			//Save the selected location.
            userPreferences.edit().putBoolean("myLocationPreference", false).commit();
            // Each value is committed on its own, synchronously; coordinates and radius are stored
            // as strings, so anything reading them must parse them back to double.
            userPreferences.edit().putString("mCenterLatitude", String.valueOf(mCenterLatitude)).commit();
            userPreferences.edit().putString("mCenterLongitude", String.valueOf(mCenterLongitude)).commit();
            userPreferences.edit().putString("mCenterPointRadius", String.valueOf(mCenterPointRadius)).commit();
            userPreferences.edit().putString("mLocationTitle", place.title).commit();
            
            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
            // The old latitude and longitude keys are removed before they are put again; the
            // installation is then saved in the background without waiting for the result.
            if(installation.containsKey("latitude"))
            {
            	installation.remove("latitude");
            }
            if(installation.containsKey("longitude"))
            {
            	installation.remove("longitude");
            }
            installation.put("latitude", mCenterLatitude);
            installation.put("longitude", mCenterLongitude);
            installation.saveInBackground();
		}
		else
		{
			// The preference records the header choice even when no fix is available, in which
			// case updateMyLocation leaves the previous center fields as they were.
			userPreferences.edit().putBoolean("myLocationPreference", true).commit();
			updateMyLocation();
		}

        /**
         * Clean last data.
         */
        mBaseActivity.mSavedMacroCategories = null;
        mBaseActivity.mSavedBanners = null;

		HomeFragment fragment = HomeFragment.newInstance(mContext);
		// The location menu is updated and the HomeFragment swapped in only inside a
		// FirstLevelActivity; in any other activity the fragment created above is never shown.
		if (getActivity() instanceof FirstLevelActivity)
        {
			FirstLevelActivity flac = (FirstLevelActivity) getActivity();
            flac.updateMenuLocation();
            flac.switchContent(fragment);
        }

	}

    /**
     * Takes the location from the activity, which may also refresh it. A non-null fix moves the
     * center there with the default radius and stores it on the installation; a null fix changes
     * nothing.
     */
    private void updateMyLocation() {

        /*********************************/
        //Aggiornamento Della Location.
        /*********************************/
        Location myLocation = mBaseActivity.getMyLocationAndUpdateit();
        if(myLocation!=null)
        {
            mCenterLatitude = myLocation.getLatitude();
            mCenterLongitude = myLocation.getLongitude();
            mCenterPointRadius = mDefaultRadius;
            mCenterPoint = new ParseGeoPoint(mCenterLatitude, mCenterLongitude);

            //Salvataggio Fix GPS ultimo.
            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
            if(installation.containsKey("latitude"))
            {
                installation.remove("latitude");
            }
            if(installation.containsKey("longitude"))
            {
                installation.remove("longitude");
            }
            installation.put("latitude", mCenterLatitude);
            installation.put("longitude", mCenterLongitude);
            installation.saveInBackground();
        }
    }
}
