/*
 * Runs the augmented-reality screen and feeds markers into the shared ARData store from two paths.
 * On creation it builds a vertical toast for marker names and starts UpdateTask, which picks a
 * center and radius from saved preferences or the last GPS fix, fetches macro categories, then
 * chains DealerTask to load dealers of the first category and add them as markers. Separately,
 * start, location changes and zoom call updateData, which downloads from every registered network
 * source on a single worker thread. The center fields are written by UpdateTask and read by
 * DealerTask.
 */
package it.telsaro.junno.ar.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Toast;

import com.parse.ParseGeoPoint;

import it.telsaro.junno.adapter.MacroCategoryAbsAdapter;
import it.telsaro.junno.ar.data.ARData;
import it.telsaro.junno.ar.data.LocalDataSource;
import it.telsaro.junno.ar.data.NetworkDataSource;
import it.telsaro.junno.ar.ui.Marker;
import it.telsaro.junno.ar.widget.VerticalTextView;
import it.telsaro.junno.core.Utility;
import it.telsaro.junno.model.Dealer;
import it.telsaro.junno.model.MacroCategory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AugmentedRealityActivity extends AugmentedReality
{
	private static final String TAG = "AugmentedRealityAtivity";
	/**
	 * Captured once when the class loads and passed to every request URL, so a later change of
	 * device language is not picked up.
	 */
	private static final String locale = Locale.getDefault().getLanguage();
	
	/**
	 * Static, so each onCreate replaces the toast and its text view, and markerTouched shows
	 * whichever was built last.
	 */
	private static Toast myToast;
	private static VerticalTextView text;
	
	/**
	 * With one worker and a queue of one, at most one download runs and one waits; a third
	 * submission is rejected and logged in updateData.
	 */
	private static final BlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(1);
	private static final ThreadPoolExecutor exeService = new ThreadPoolExecutor(1, 1, 20, TimeUnit.SECONDS, queue);
	/**
	 * download runs over these values; when the map is empty a queued run does nothing.
	 */
	private static final Map<String, NetworkDataSource> sources = new ConcurrentHashMap<String, NetworkDataSource>();

	int mItemSelected = -1;
	/**
	 * These defaults hold until UpdateTask overwrites them in the background; the center point is
	 * built from them at construction.
	 */
	double mCenterLatitude	= 40.717366;
	double mCenterLongitude	= -74.003627;
	double mDefaultRadius		= 100;
	double mCenterPointRadius	= mDefaultRadius;
	ParseGeoPoint mCenterPoint		= new ParseGeoPoint(mCenterLatitude, mCenterLongitude);
	
	List<Dealer> allPins;
	Context mContext;
	ArrayList<MacroCategory> mMacroCategories;

	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

		myToast = new Toast( getApplicationContext() );
		myToast.setGravity(Gravity.CENTER, 0, 0);
		text = new VerticalTextView(getApplicationContext());
		final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		text.setLayoutParams(layoutParams);
		text.setBackgroundResource(android.R.drawable.toast_frame);
		text.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Small);
		text.setShadowLayer(2.75f, 0, 0, Color.parseColor("#BB000000"));
		myToast.setView(text);
		myToast.setDuration(Toast.LENGTH_SHORT);
		
		// Kept so the tasks can reach resources and preferences from their background and UI
		// callbacks.
		mContext = this;
		new UpdateTask().execute();
    }

	@Override
	public void onStart()
	{
		super.onStart();
		final Location location = ARData.getCurrentLocation();
		// Each start queues a fresh download for the current ARData location.
		updateData( location.getLatitude(), location.getLongitude(), location.getAltitude() );
	}

	@Override
	public void onLocationChanged(Location location)
	{
		super.onLocationChanged(location);
		updateData( location.getLatitude(), location.getLongitude(), location.getAltitude() );
	}

	@Override
	protected void markerTouched(Marker marker)
	{
		text.setText(marker.getName());
		myToast.show();
	}

	@Override
	protected void updateDataOnZoom()
	{
		super.updateDataOnZoom();
		final Location location = ARData.getCurrentLocation();
		updateData(location.getLatitude(), location.getLongitude(), location.getAltitude());
	}

	/**
	 * Begins the asynchronous download of the current data set from all currently
	 * registered sources.
	 * 
	 * @param lat 
	 * 			the current latitude in WGS84 representation
	 * @param lon 
	 * 			the current longitude in WGS84 representation
	 * @param alt 
	 * 			the current altitude in meters
	 */
	private void updateData(final double lat, final double lon, final double alt)
	{
		try
		{
			// The Runnable captures the coordinates of this call, so a waiting run uses the
			// location from when it was queued, not the newest one.
			exeService.execute( new Runnable()
			{
				@Override
				public void run()
				{
					for ( NetworkDataSource source : sources.values() )
							download( source, lat, lon, alt );
				}
			} );
		}
		catch ( RejectedExecutionException rej )
		{
			Log.w( TAG, "Not running new download Runnable, queue is full." );
		}
		catch ( Exception e )
		{
			Log.e( TAG, "Exception running download Runnable.", e );
		}
	}
	
	private static boolean download( NetworkDataSource source, double lat, double lon, double alt )
	{
		// Returns false without touching ARData when the source is null, when building the URL
		// throws NullPointerException, or when parsing throws it; other exceptions are not caught
		// here.
		if ( source == null ) return false;

		String url = null;
		try
		{
			// The radius is read from ARData at download time, so a zoom change is reflected in
			// the next request.
			url = source.createRequestURL( lat, lon, alt, ARData.getRadius(), locale );
		}
		catch ( NullPointerException e )
		{
			return false;
		}
		
		List<Marker> markers = null;
		try
		{
			markers = source.parse( url );
		}
		catch ( NullPointerException e )
		{
			return false;
		}
		
		// Markers from each source are added as they arrive, one source after another.
		ARData.addMarkers( markers );
		return true;
	}

	/**
	 * Loads the dealers of one macro category around the current center and turns them into
	 * markers; the no-argument constructor leaves the category null.
	 */
	class DealerTask extends AsyncTask<Void, String, Boolean> {

        Boolean result = true;
        MacroCategory macroCategory;

        public DealerTask() {

        }

        public DealerTask(MacroCategory aMacroCategory) {
            macroCategory = aMacroCategory;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // Reset on the UI thread before the background fill, so pins from an earlier run are
            // dropped.
            allPins = new ArrayList<Dealer>();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {

                Utility.log("CARICO I DEALER");
                // If the fetch throws, the result becomes false, but the loop below still logs
                // whatever was collected.
                allPins.addAll(Utility.getDealerByMacrocategory(macroCategory, mCenterPoint,
                        mCenterPointRadius));

            } catch (Exception ex) {

                ex.printStackTrace();
                result = false;
            }
            Iterator<Dealer> iterator = allPins.iterator();
            while (iterator.hasNext()){
                Utility.log("pin: " + iterator.next().title);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean aResult) {

            // Markers are added only on success and on the UI thread, after LocalDataSource
            // converts the dealers.
            if (aResult)
                ARData.addMarkers(new LocalDataSource(mContext.getResources(), allPins)
                        .getMarkers());
        }
    }

    /**
     * Decides the search center and radius, fetches the macro categories for them, and on success
     * starts DealerTask.
     */
    class UpdateTask extends AsyncTask<Void, String, Boolean> {

        Boolean result = true;

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                // Opened in multi-process mode so values written by another process are read
                // fresh.
                SharedPreferences sp = mContext.getSharedPreferences(
                        "userPreferences", Context.MODE_MULTI_PROCESS);
                boolean mylocationBool = sp.getBoolean("myLocationPreference",
                        false);

                // Preference values are strings. A missing key yields 0, so the center becomes 0,0
                // with radius 0. A non-numeric value throws, is caught, and the task reports
                // false. When the device location is preferred, its last known position is the
                // center, with the default radius.
                if (!mylocationBool) {
                    mCenterLatitude = Double.valueOf(sp.getString(
                            "mCenterLatitude", "0"));
                    mCenterLongitude = Double.valueOf(sp.getString(
                            "mCenterLongitude", "0"));
                    mCenterPointRadius = Double.valueOf(sp.getString(
                            "mCenterPointRadius", "0"));
                    mCenterPoint = new ParseGeoPoint(mCenterLatitude,
                            mCenterLongitude);

                } else {
                    // getLastKnownLocation returns null when GPS has no fix; the resulting
                    // NullPointerException is caught and the task reports false.
                    Location myLoc = ((LocationManager) getSystemService(Context.LOCATION_SERVICE))
                            .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    mCenterLatitude = myLoc.getLatitude();
                    mCenterLongitude = myLoc.getLongitude();
                    mCenterPoint = new ParseGeoPoint(mCenterLatitude,
                            mCenterLongitude);
                }
                // Reached only when the center was set without error, using the radius chosen
                // above.
                mMacroCategories = Utility.getMacrocategoriesAndOffers(mCenterPoint,
                        mCenterPointRadius);

            } catch (Exception ex) {
                ex.printStackTrace();
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean aResult) {

            // The order of the test matters: on failure mMacroCategories can still be null, and
            // the short-circuit keeps isEmpty from being called.
            if (aResult && !mMacroCategories.isEmpty()) {

                MacroCategoryAbsAdapter categoryAdapter = new MacroCategoryAbsAdapter(mContext);
                categoryAdapter.setCategories(mMacroCategories);
                // Only the dealers of the first macro category are loaded; with three categories,
                // the second and third add no markers here.
                new DealerTask(mMacroCategories.get(0)).execute();
            }
        }
    }
}
