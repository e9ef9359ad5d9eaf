/*
 * Shows dealers as augmented-reality markers around a center point, filtered by a macro category
 * picked from the action-bar drop-down. When the view is created, UpdateTask picks the center from
 * either the device location or saved preferences, loads the macro categories and fills the
 * drop-down. Picking an item runs DealerTask, which replaces all markers with that category's
 * dealers. Separately, start, zoom and location changes pass the current location to a
 * single-thread executor that downloads markers from each entry in sources. Touching a marker
 * opens the dealer detail screen.
 */
package it.telsaro.junno.ar.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.parse.ParseGeoPoint;

import it.telsaro.junno.activity.BaseActivity;
import it.telsaro.junno.adapter.MacroCategoryAbsAdapter;
import it.telsaro.junno.analytics.AnalyticsCore;
import it.telsaro.junno.ar.data.ARData;
import it.telsaro.junno.ar.data.LocalDataSource;
import it.telsaro.junno.ar.data.NetworkDataSource;
import it.telsaro.junno.ar.ui.Marker;
import it.telsaro.junno.ar.widget.VerticalTextView;
import it.telsaro.junno.core.Utility;
import it.telsaro.junno.fragment.DealerDetailFragment;
import it.telsaro.junno.model.Dealer;
import it.telsaro.junno.model.MacroCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AugmentedRealityFragment extends ArFragment {

	private static VerticalTextView text = null;
	Context mContext;
	private BaseActivity mBaseActivity;

	private static final String TAG = "AugmentedRealityFragment";

	/**
	 * Read once when the class loads; every request URL gets this language code, even if the
	 * device language changes later.
	 */
	private static final String locale = Locale.getDefault().getLanguage();
	// Thread pool
	private static final BlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(
			1);
	/**
	 * One worker thread and a queue of capacity one: at most one download runs and one waits, and
	 * any further updateData call is rejected.
	 */
	private static final ThreadPoolExecutor exeService = new ThreadPoolExecutor(
			1, 1, 20, TimeUnit.SECONDS, queue);
	private static final Map<String, NetworkDataSource> sources = new ConcurrentHashMap<String, NetworkDataSource>();
	ArrayList<MacroCategory> mMacroCategories;
	/**
	 * Configures the action bar before any view exists; onCreateView sets the same values again
	 * once attached.
	 */
	public static AugmentedRealityFragment newInstance() {
		AugmentedRealityFragment mAugmentedRealityFragment = new AugmentedRealityFragment();
		mAugmentedRealityFragment.getFragmentActionBar().setTitle("");
		mAugmentedRealityFragment.getFragmentActionBar().setMenuType(0);
		mAugmentedRealityFragment.getFragmentActionBar().setArActionbar(true);
		
		return mAugmentedRealityFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		
		
		
		View mFragmentView = super.onCreateView(inflater, container,
				savedInstanceState);
		
		
		
		// Kept from the first call and taken as the application context, so it stays valid after
		// the activity is gone.
		if(mContext == null)
		mContext = getActivity().getApplicationContext();
		AnalyticsCore.trackAR(mContext);

		mBaseActivity = (BaseActivity) getActivity();
		getFragmentActionBar().setTitle("");
		getFragmentActionBar().setMenuType(0);
		getFragmentActionBar().setArActionbar(true);

		// Loads the center point and categories off the UI thread; the first dealer load starts
		// only when this task succeeds.
		new UpdateTask().execute();
		
		
		
		return mFragmentView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onStart() {
		super.onStart();

		// Uses the location ARData already holds, so markers refresh without waiting for a new
		// fix.
		Location location = ARData.getCurrentLocation();
		updateData(location.getLatitude(), location.getLongitude(),
				location.getAltitude());
	}

	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);
		updateData(location.getLatitude(), location.getLongitude(),
				location.getAltitude());
	}



	@Override
	protected void markerTouched(Marker marker) {
		// Standard mode hides the category drop-down while the detail screen is shown; onResume
		// and onFragmentResume switch list mode back on.
		mBaseActivity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		mBaseActivity
				.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		mBaseActivity.addContent(DealerDetailFragment.newInstance(mContext, marker.dealer.objectId));
	}

	@Override
	protected void updateDataOnZoom() {
		super.updateDataOnZoom();

		Location location = ARData.getCurrentLocation();
		updateData(location.getLatitude(), location.getLongitude(),
				location.getAltitude());
	}

	/**
	 * The parameters are final so the Runnable can capture them; the sources are downloaded one
	 * after another on the worker thread.
	 */
	private void updateData(final double latitude, final double longitude,
			final double altitude) {
		try {
			exeService.execute(new Runnable() {
				@Override
				public void run() {

					for (NetworkDataSource source : sources.values())
						download(source, latitude, longitude, altitude);
				}
			});

		} catch (RejectedExecutionException rej) {
			// Reached when one download is running and another is already queued; this location
			// update is dropped.
			Log.w(TAG, "Not running new download Runnable, queue is full.");
		} catch (Exception e) {
			Log.e(TAG, "Exception running download Runnable.", e);
		}


	}

	/**
	 * Returns false when the source is null or a NullPointerException occurs while building the
	 * URL or parsing. New markers are added on top of the existing ones, unlike DealerTask, which
	 * clears them first.
	 */
	private static boolean download(NetworkDataSource source, double lat,
			double lon, double alt) {
		if (source == null)
			return false;

        String url;
        List<Marker> markers;

		try {
			url = source.createRequestURL(lat, lon, alt,
					ARData.getRadius(), locale);
		} catch (NullPointerException np) {
			return false;
		}

		try {
			markers = source.parse(url);
		} catch (NullPointerException np) {
			return false;
		}

		ARData.addMarkers(markers);

		return true;
	}

	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		getFragmentActionBar().setTitle("");
		((BaseActivity) getActivity()).setOptionMenu(0);
		getFragmentActionBar().setMenuType(0);
		((BaseActivity) getActivity()).getSupportActionBar()
				.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		getFragmentActionBar().setArActionbar(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getFragmentActionBar().setTitle("");
		mBaseActivity.setOptionMenu(0);
		getFragmentActionBar().setMenuType(0);
		mBaseActivity.getSupportActionBar()
				.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		getFragmentActionBar().setArActionbar(true);
	}


	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	// location variables... select the center point from them
	
	double mCenterLatitude = 40.717366;
	/**
	 * Default center, kept until UpdateTask overwrites it.
	 */
	double mCenterLongitude = -74.003627;
	/**
	 * Also the radius used whenever the device-location preference is on.
	 */
	double mDefaultRadius = 100;

	double mCenterPointRadius = mDefaultRadius;
	ParseGeoPoint mCenterPoint = new ParseGeoPoint(mCenterLatitude,
			mCenterLongitude);
	/**
	 * -1 means no category has been loaded yet, so any first selection differs from it and starts
	 * a load.
	 */
	int mItemSelected = -1;
	List<Dealer> allPins;
	


	/**
	 * Built with no argument, mac stays null and that null is passed on to the dealer query.
	 */
	class DealerTask extends AsyncTask<Void, String, Boolean> {
		Boolean result = true;
		MacroCategory mac = null;
		
		public DealerTask() {
			super();
		}

		public DealerTask (MacroCategory macro)
		{
			super();
			mac = macro;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set on the UI thread before the background work, so each task starts with an empty
			// list.
			allPins = new ArrayList<Dealer>();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				allPins.addAll(Utility.getDealerByMacrocategory(mac, mCenterPoint,
						mCenterPointRadius));
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// Clears all markers first, so only the selected category's dealers stay visible.
				ARData.removeMarkers();
				ARData.addMarkers(new LocalDataSource(
						mContext.getResources(),allPins).getMarkers());
			}
		}

	}

	class UpdateTask extends AsyncTask<Void, String, Boolean> {
		Boolean result = true;

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				SharedPreferences myPreference = mContext.getSharedPreferences(
						"userPreferences", Context.MODE_MULTI_PROCESS);
				// When the flag is on, the center is the device location with the default radius.
				// Otherwise the saved strings are parsed: a missing key gives "0", so 0.0, and a
				// string that isn't a number throws, making the task return false so no drop-down
				// is built.
				if (myPreference.getBoolean("myLocationPreference", false)) {
					Location myLoc = ((BaseActivity) getActivity())
							.getMyLocationAndUpdateit();
					mCenterLatitude = myLoc.getLatitude();
					mCenterLongitude = myLoc.getLongitude();
					mCenterPointRadius = mDefaultRadius;
					mCenterPoint = new ParseGeoPoint(mCenterLatitude,
							mCenterLongitude);

				} else {
					mCenterLatitude = Double.valueOf(myPreference.getString(
							"mCenterLatitude", "0"));
					mCenterLongitude = Double.valueOf(myPreference.getString(
							"mCenterLongitude", "0"));
					mCenterPointRadius = Double.valueOf(myPreference.getString(
							"mCenterPointRadius", "0"));
					mCenterPoint = new ParseGeoPoint(mCenterLatitude,
							mCenterLongitude);

				}

				
				
		
				// Categories cached on the activity are reused, so the query runs only once per
				// activity.
				if (((BaseActivity) getActivity()).mSavedMacroCategories != null) {
					mMacroCategories =  ((BaseActivity) getActivity()).mSavedMacroCategories ;
				} else {

					mMacroCategories =  Utility.getOnlyMacrocategories(mCenterPoint,mCenterPointRadius);
					// save the macro categories in the activity
					((BaseActivity) getActivity()).mSavedMacroCategories = mMacroCategories;
				}

			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				MacroCategoryAbsAdapter categoryAdapter = new MacroCategoryAbsAdapter(mContext);
				categoryAdapter.setCategories(mMacroCategories);
				// choosing another macro category shows its dealers (the drop-down's first
				// selection is the one the first load shows)
				mBaseActivity.getSupportActionBar().setListNavigationCallbacks(categoryAdapter, new ActionBar.OnNavigationListener() {
					@Override
					public boolean onNavigationItemSelected(int item, long itemId) {
						// onPostExecute has already set 0 and loaded category 0, so when the
						// drop-down reports its first selection, item 0, no second load starts;
						// choosing item 2 sets 2 and loads it.
						if (item != mItemSelected) {
							mItemSelected = item;
							new DealerTask(mMacroCategories.get(item)).execute();
						}
						return true;
					}
				});
				
				// at start show the dealers of the first macro category, if there is one
				if (!mMacroCategories.isEmpty()) {
					mItemSelected = 0;
					new DealerTask(mMacroCategories.get(0)).execute();
				}
			}

		}
	}

}
