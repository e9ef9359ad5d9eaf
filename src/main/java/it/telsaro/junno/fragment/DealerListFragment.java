/*
 * Shows the dealers of one category or macro category as a list that can slide away to uncover a
 * map with a pin for each located dealer, above a rotating banner strip. Each newInstance factory
 * sets either mCategory or macroCategory, and LoadDataTask and CenterLocationOnMap choose their
 * data source by whether mCategory is null. onCreateView wires the views and the map, then
 * loadData picks a search centre from the device location or saved preferences and starts
 * LoadBannersTask and LoadDataTask. The dealers list they fill is shared by the adapter, item
 * clicks and map markers. EventBus ChangeDealerViewType events switch between showMap and
 * showList, and banners rotate through a chain of Timer tasks that startLoopBanners begins and
 * onPause ends through stopLoopBanners.
 */
package it.telsaro.junno.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.parse.ParseGeoPoint;

import de.greenrobot.event.EventBus;

import it.telsaro.junno.R;
import it.telsaro.junno.activity.BaseActivity;
import it.telsaro.junno.adapter.DealerAdapter;
import it.telsaro.junno.analytics.AnalyticsCore;
import it.telsaro.junno.core.Utility;
import it.telsaro.junno.model.Banner;
import it.telsaro.junno.model.Category;
import it.telsaro.junno.model.Dealer;
import it.telsaro.junno.model.MacroCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered in onCreateView as the list's item click listener, so onItemClick receives taps on
 * dealer rows.
 */
public class DealerListFragment extends BaseFragment implements AdapterView.OnItemClickListener 
{
	Context mContext;
	String mFragmentTitle;
	Category mCategory;
	MacroCategory macroCategory;
	BaseActivity mBaseActivity;
	MapView mMapView;
	GoogleMap mMap;
	Bundle mBundle;
	/**
	 * Search centre for dealers and banners; the category factory may set it, but loadData
	 * overwrites it in both of its branches.
	 */
	ParseGeoPoint mCenterPoint;
	/**
	 * Dealers from the last finished load, or null before one ends; adapter rows, item click
	 * positions and map markers all read this same list.
	 */
	private ArrayList<Dealer> dealers;
	ListView mDealerList;
	RelativeLayout mListOfDealerContainer;
	ProgressBar mProgressBar;
	TextView mTxtNotFound;
	boolean mCenterMyLocationFirstTime = true;
	/**
	 * True from LoadDataTask.onPreExecute until its onPostExecute; loadData starts nothing while
	 * it is set.
	 */
	boolean isLoading = false;
	double mCenterLatitude;
	double mCenterLongitude;
	/**
	 * Radius passed to the dealer and banner lookups: mDefaultRadius when the device location is
	 * used, else the saved value, which is 0 when nothing was saved.
	 */
	double mCenterPointRadius;
	double mDefaultRadius = 100;
	ImageLoader mImageLoader;
	DisplayImageOptions uilOptions;
	boolean isMapOpen = false;
	/**
	 * Marker id to dealer, so an info window click can open that dealer; loadMarkers replaces it
	 * on every call.
	 */
	Map<String,Dealer> dealerMarkers;
	Bitmap mMapPinMacroCategory;
	DealerAdapter mAdapter;
	/**
	 * Markers currently on the map, kept so removeAllMarkers can take them off before a new set is
	 * drawn.
	 */
	ArrayList<Marker> mAllMarkers = new ArrayList<Marker>();
	RelativeLayout mBannerContainer;
	ImageView mBannerImage;
	/**
	 * Banners within the section priority range; each LoadBannersTask replaces the whole list, and
	 * the rotation reads it by index.
	 */
	ArrayList<Banner> mBanners;
	AnimateDisplayListener mAnimateListener;
	/**
	 * Banner currently on screen; the banner container's click handler opens its URL or its target
	 * dealer.
	 */
	Banner mInLineBanner;
	/**
	 * Timer of the running rotation, or null when none runs; pending ticks compare their own Timer
	 * with this field before acting.
	 */
	Timer bannerTimer = null;
	ImageView mImgPinMacrocategory;
	
	/**
	 * A banner is kept only if its priorityType lies between these two values, both ends included.
	 */
	int mMinSectionBannerPriorityType = Banner.PRIORITY_SILVER;
	int mMaxSectionBannerPriorityType = Banner.PRIORITY_GOLD;
	
	public DealerListFragment() {}
	
	/**
	 * Builds the fragment for a category whose dealers are already attached, so LoadDataTask uses
	 * mCategory.dealers without a lookup. Banner and pin images are cached in memory and on disc,
	 * decoded as RGB_565 and scaled exactly to the view.
	 */
	public static DealerListFragment newInstance(Context pContext, String pFragmentTitle, Category pCategory, ParseGeoPoint pCenterPoint)
	{
		DealerListFragment fragment = new DealerListFragment();
		fragment.mContext = pContext;
		fragment.mFragmentTitle = pFragmentTitle;
		fragment.mCategory = pCategory;
		fragment.mCenterPoint = pCenterPoint;
		// The title is set here and again in every onResume, so it is restored whenever the
		// fragment comes back to the front.
		fragment.getFragmentActionBar().setTitle(fragment.mFragmentTitle);
		
		fragment.mImageLoader = ImageLoader.getInstance();
		fragment.uilOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.EXACTLY)
			.build();
		return fragment;
	}
	
	/**
	 * Builds the fragment for a macro category; with mCategory left null, LoadDataTask fetches
	 * dealers through Utility.getDealerByMacrocategory around the current centre and radius.
	 */
	public static DealerListFragment newInstance(Context pContext, MacroCategory pMacroCategory)
	{
		DealerListFragment fragment = new DealerListFragment();
		fragment.mContext = pContext;
		fragment.macroCategory = pMacroCategory;
		fragment.mFragmentTitle = pMacroCategory.title;
		fragment.getFragmentActionBar().setTitle(fragment.mFragmentTitle);
		
		fragment.mImageLoader = ImageLoader.getInstance();
		fragment.uilOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.EXACTLY)
			.build();
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.dealer_list, null);
		
		// newInstance may not set the context, so the application context is used here. A fragment
		// the system rebuilt without newInstance has no image loader either.
		if (mContext == null) { mContext = getActivity().getApplicationContext(); } 
		if (mImageLoader == null) { mImageLoader = ImageLoader.getInstance(); }
		
		if (mCategory != null) 
		{
			// Track category opening
			AnalyticsCore.trackCategory(mContext, mCategory.title);
		}
		
		// The host must be a BaseActivity, because menus, navigation, the device location and the
		// banner cache are all reached through it.
		mBaseActivity = (BaseActivity) getActivity();
		
		mBaseActivity.setOptionMenu(BaseActivity.MENU_DEALER_LIST);
		getFragmentActionBar().setMenuType(BaseActivity.MENU_DEALER_LIST);
		mDealerList = (ListView) view.findViewById(R.id.dealerList);
		mAdapter = new DealerAdapter(mContext);
		mDealerList.setAdapter(mAdapter);
		mDealerList.setOnItemClickListener(this);
		mListOfDealerContainer = (RelativeLayout) view.findViewById(R.id.listOfDealerContainer);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		mTxtNotFound = (TextView) view.findViewById(R.id.txtNotFound);
		
		mMapView = (MapView) view.findViewById(R.id.map);
		// mBundle is passed as the map's saved state; an exception here is printed and view
		// creation goes on.
		try 
		{ 
			mMapView.onCreate(mBundle); 
		} catch (Exception e) { e.printStackTrace(); }
		
		setUpMapIfNeeded(view);
		
		mImgPinMacrocategory = (ImageView) view.findViewById(R.id.imgPinMacrocategory);
		
		mBannerContainer = (RelativeLayout) view.findViewById(R.id.bannerContainer);
		mBannerContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 100 ms di ritardo per far percepire l'effetto click
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						// TextUtils.isEmpty covers both null and empty, and in either case the
						// banner must carry a targetDealer, whose id opens the detail page.
						if (TextUtils.isEmpty(mInLineBanner.targetURL))
						{
							mBaseActivity.addContent(DealerDetailFragment.newInstance(mContext, mInLineBanner.targetDealer.getObjectId()));
						} 
						else 
						{
							Utility.clickOnWebsite(mContext, mInLineBanner.targetURL);
						}
					}
				}, 100);
				
			}
		});
		// Stays hidden until startLoopBanners finds at least one banner.
		mBannerContainer.setVisibility(View.GONE);
		mBannerImage = (ImageView) view.findViewById(R.id.bannerImage);
		// One listener instance serves every banner image load.
		mAnimateListener = new AnimateDisplayListener();
		// When the activity reports its services are not connected, the view is returned without
		// starting any load.
		if (mBaseActivity.servicesConnected())
		{
			loadData();
		}
		return view;
	}
	
	@Override
	public void onFragmentResume() 
	{
		super.onFragmentResume();
		// MENU_DEALER_MAP is used while the map is open and MENU_DEALER_LIST for the list. This must match isMapOpen,
		// which showMap and showList set.
		if (isMapOpen) 
		{
			mBaseActivity.setOptionMenu(BaseActivity.MENU_DEALER_MAP);
			getFragmentActionBar().setMenuType(BaseActivity.MENU_DEALER_MAP);
		}
		else
		{
			mBaseActivity.setOptionMenu(BaseActivity.MENU_DEALER_LIST);
			getFragmentActionBar().setMenuType(BaseActivity.MENU_DEALER_LIST);
		}
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		// The MapView needs each lifecycle call forwarded to it; onPause and onDestroy do the
		// same.
		mMapView.onResume();
		getFragmentActionBar().setTitle(mFragmentTitle);
		if (isMapOpen)
		{
			mBaseActivity.setOptionMenu(BaseActivity.MENU_DEALER_MAP);
			getFragmentActionBar().setMenuType(BaseActivity.MENU_DEALER_MAP);
		} 
		else 
		{
			mBaseActivity.setOptionMenu(BaseActivity.MENU_DEALER_LIST);
			getFragmentActionBar().setMenuType(BaseActivity.MENU_DEALER_LIST);
		}
		// Registered on each resume and unregistered on each pause, so ChangeDealerViewType events
		// reach onEvent only while the fragment is resumed.
		EventBus.getDefault().register(this);
		// The first resume after onCreateView can run this next to the task from loadData;
		// startLoopBanners cancels any earlier rotation, so the last task to finish decides what
		// rotates.
		new LoadBannersTask().execute();
	}

	@Override
	public void onDestroy() 
	{
		mMapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		mMapView.onPause();
		EventBus.getDefault().unregister(this);
		// Cancelling the timer ends the tick chain, so banners do not change while paused.
		stopLoopBanners();
	}
	
	/**
	 * Centres the search on the location the activity returns, with radius mDefaultRadius (100);
	 * the result is used directly, so it must not be null.
	 */
	private void updateMyLocation()
	{
		// Recupero la latitudine e longitudine relativa alla mia posizione
		Location mCurrentLocation = mBaseActivity.getMyLocationAndUpdateit();
		mCenterLatitude 		= mCurrentLocation.getLatitude();
		mCenterLongitude 		= mCurrentLocation.getLongitude();
		mCenterPointRadius		= mDefaultRadius;
		mCenterPoint			= new ParseGeoPoint(mCenterLatitude, mCenterLongitude);
	}
	
	private void loadData() 
	{
		if (!this.isLoading)
		{
			SharedPreferences sp = mContext.getSharedPreferences("userPreferences", Context.MODE_MULTI_PROCESS);
			boolean myLocationPreference = sp.getBoolean("myLocationPreference", false);
			// With the preference on, the device location sets the centre; otherwise the last
			// place, stored as strings, is parsed with Double.valueOf, each missing key giving 0,
			// so with nothing saved the search runs at 0,0 with radius 0.
			if (myLocationPreference)
			{
				// Recupero la latitudine e longitudine relativa alla mia posizione
				updateMyLocation();
			}
			else
			{
				// Leggo i valori di ultima localita
				mCenterLatitude		= Double.valueOf(sp.getString("mCenterLatitude", "0"));
				mCenterLongitude		= Double.valueOf(sp.getString("mCenterLongitude", "0"));
				mCenterPointRadius		= Double.valueOf(sp.getString("mCenterPointRadius", "0"));
				mCenterPoint = new ParseGeoPoint(mCenterLatitude, mCenterLongitude);
			}
			
			// Both tasks read mCenterPoint and mCenterPointRadius, so they start only after the
			// branch above has set them.
			new LoadBannersTask().execute();
			new LoadDataTask().execute();
		}
	}
	
	// Called by EventBus when a ChangeDealerViewType event is posted
    public void onEvent(BaseActivity.ChangeDealerViewType event)
    {
	    // Any other view type is ignored.
	    switch (event.dealerViewType) 
	    {
			case MAP:
				showMap();
				break;

			case LIST:
				showList();
				break;
	
			default:
				break;
		}
    }
	
	public void showMap()
	{
		isMapOpen = true;
		mBaseActivity.setOptionMenu(BaseActivity.MENU_DEALER_MAP);
		getFragmentActionBar().setMenuType(BaseActivity.MENU_DEALER_MAP);
		// From Honeycomb on, the list container slides down by its own height over 700 ms to
		// uncover the map; older versions simply hide it.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			ObjectAnimator listOfDealerContainerAnimator = ObjectAnimator.ofFloat(mListOfDealerContainer, 
				    "translationY", new float[]{0f, mListOfDealerContainer.getHeight()}).setDuration(700);
			listOfDealerContainerAnimator.setInterpolator(new DecelerateInterpolator(2));
			listOfDealerContainerAnimator.start();
		}
		// Android pre HONEYCOMB
		else
		{
			mListOfDealerContainer.setVisibility(View.GONE);
		}
		// The camera and markers are refreshed each time the map is shown, from whatever the
		// dealers list holds at that moment.
		new CenterLocationOnMap().execute();
	}
	
	public void showList()
	{
		isMapOpen = false;
		mBaseActivity.setOptionMenu(BaseActivity.MENU_DEALER_LIST);
		getFragmentActionBar().setMenuType(BaseActivity.MENU_DEALER_LIST);
		// The reverse of showMap: the container slides from its own height back to 0, and older
		// versions make it visible again.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			ObjectAnimator listOfDealerContainerAnimator = ObjectAnimator.ofFloat(mListOfDealerContainer, 
				    "translationY", new float[]{mListOfDealerContainer.getHeight(), 0f}).setDuration(700);
			listOfDealerContainerAnimator.setInterpolator(new DecelerateInterpolator(3));
			listOfDealerContainerAnimator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {}
				
				@Override
				public void onAnimationRepeat(Animator animation) {}
				
				@Override
				public void onAnimationEnd(Animator animation) 
				{
					
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {}
			});
			listOfDealerContainerAnimator.start();
		}
		// Android pre HONEYCOMB
		else
		{
			mListOfDealerContainer.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * Checks in the background that the map exists, then on the UI thread centres the camera on
	 * mCenterPoint at zoom 13 and redraws the markers. An exception in onPostExecute is swallowed,
	 * so any steps after it are silently skipped.
	 */
	class CenterLocationOnMap extends AsyncTask<Void, String, Boolean> 
	{
		Boolean result = true;
		public CenterLocationOnMap() {}
		
		@Override
		protected Boolean doInBackground(Void... params)
		{
			try 
			{
				if  (!checkReady()) { result = false; return false; }
			} catch (Exception e) { result = false; }
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			if (result) 
			{
				try 
				{
					CameraPosition pos = new CameraPosition(new LatLng(mCenterPoint.getLatitude(), mCenterPoint.getLongitude()), 13.0f, 0, 0);
					mMap.animateCamera(CameraUpdateFactory.newCameraPosition(pos));
					removeAllMarkers();
					// A category is turned into a MacroCategory from its macro category title and
					// files, so both kinds reach the pin icon the same way.
					loadMarkersHttp(mCategory != null ? MacroCategory.newInstance(mCategory.macroCategoryTitle, mCategory.macroCategoryFiles) : macroCategory);
				} catch (Exception e) {}
			}
		}
	}
	
	/**
	 * Gets the GoogleMap from the MapView once and configures it. MapsInitializer.initialize is
	 * called so factories such as BitmapDescriptorFactory and CameraUpdateFactory can be used; a
	 * failure there is printed and ignored.
	 */
	private void setUpMapIfNeeded(View inflatedView) 
    {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) 
        {
            // Try to obtain the map from the MapView.
        	mMap = ((MapView) inflatedView.findViewById(R.id.map)).getMap();
    		try 
    		{ 
    			GoogleMapOptions options = new GoogleMapOptions();
    			options.zOrderOnTop(true);
    			SupportMapFragment.newInstance(options);
    			MapsInitializer.initialize(mContext); 
    		} catch (Exception e) { e.printStackTrace(); }
            // Check if we were successful in obtaining the map.
            if (mMap != null) 
            {
                setUpMap();
            }
        }
    }

    /**
     * Clears the map, sets its type and adds the info window click listener.
     * <p>
     * This should only be called once and when we are sure that {@link #mMap} is not null.
     */
    private void setUpMap() 
    {
    	
        mMap.clear();
    	mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    	mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
    		
    		@Override
    		public void onInfoWindowClick(Marker pMarker) 
    		{
    			// Resolves the dealer through the marker id that loadMarkers stored.
    			Dealer selectedDealer = dealerMarkers.get(pMarker.getId());
    			mBaseActivity.addContent(DealerDetailFragment.newInstance(mContext, selectedDealer.objectId));
    		}
    	});
		if (mMapView.getViewTreeObserver().isAlive()) 
		{
			// The listener removes itself on the first layout pass, with the removal method that
			// the running API level provides, since it was renamed in Jelly Bean.
			mMapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressLint("NewApi")
				// We check which build version we are using.
				@Override
				public void onGlobalLayout() 
				{
					if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) 
					{
						mMapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					} 
					else 
					{
						mMapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				}
			});
		}
    }
	
    private boolean checkReady() 
    {
		if (mMap == null) 
		{
			return false;
		}
		return true;
	}
    
    /**
     * Removes each tracked marker from the map and starts an empty list; dealerMarkers is rebuilt
     * separately by loadMarkers.
     */
    private void removeAllMarkers()
    {
    	for (int i=0;i<mAllMarkers.size();i++) 
    	{
    		mAllMarkers.get(i).remove();
		}
    	mAllMarkers = new ArrayList<Marker>();
    }
    
    /**
     * Loads the macro category's pin icon into mImgPinMacrocategory and draws the dealer markers
     * with that bitmap only when loading completes. The callback runs later, so markers appear
     * after the camera starts moving, and a failed or cancelled load draws none.
     */
    private void loadMarkersHttp(final MacroCategory pMacroCategory)
    {
    	Utility.log("***** Scarico il pin: "+pMacroCategory.macroCategoryFiles.mapPinIcon);
    	mImageLoader.displayImage(pMacroCategory.macroCategoryFiles.mapPinIcon, mImgPinMacrocategory, uilOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) 
            {
            	Utility.log("***** immagine onLoadingStarted");
            }
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) 
            {
            	Utility.log("***** immagine onLoadingFailed");
            }
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) 
            {
            	Utility.log("***** immagine onLoadingComplete");
            	mMapPinMacroCategory = loadedImage;
            	loadMarkers(pMacroCategory, mMapPinMacroCategory);
            }
            @Override
            public void onLoadingCancelled(String imageUri, View view) 
            {
            	Utility.log("***** immagine onLoadingCancelled");
            }
        });
    }
    
    private void loadMarkers(MacroCategory pMacroCategory, Bitmap mapPinIcon)
    {
    	// Replaced even when there are no dealers, so ids of earlier markers no longer resolve to
    	// a dealer.
    	dealerMarkers = new HashMap<String, Dealer>();
    	BitmapDescriptor pinDescriptor = BitmapDescriptorFactory.fromBitmap(mapPinIcon);
    	// No dealers yet, or a failed search: no markers.
    	if (dealers == null) return;
    	// Add Markers in mMap
    	for (Dealer dealer : dealers) 
    	{
			// Dealers without a location are left off the map but still appear in the list.
			if (dealer.location!=null) 
			{
				String dealerAddress = Utility.getDealerAddress(dealer);
				// Each marker's info window shows the dealer title, with the address from
				// Utility.getDealerAddress as snippet.
				Marker currentMarker = mMap.addMarker(new MarkerOptions()
						.position(new LatLng(dealer.location.getLatitude(), dealer.location.getLongitude()))
						.title(dealer.title).snippet(dealerAddress)
						.icon(pinDescriptor));
				
				dealerMarkers.put(currentMarker.getId(), dealer);
				mAllMarkers.add(currentMarker);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) 
	{
		// position indexes dealers directly, which holds while the adapter shows that same list.
		mBaseActivity.addContent(DealerDetailFragment.newInstance(mContext, dealers.get(position).objectId));
	}
	
	/**
	 * Loads dealers off the UI thread while the list area shows a spinner, then shows either the
	 * list or the not-found text.
	 */
	private class LoadDataTask extends AsyncTask<Void, Void, Boolean> 
	{
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			isLoading = true;
			mListOfDealerContainer.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
			mTxtNotFound.setVisibility(View.GONE);
			mDealerList.setVisibility(View.GONE);
		}
		@Override
		protected Boolean doInBackground(Void... params) 
		{
			Boolean result = true;
			// Takes the dealers the caller attached to the category, else runs off the UI thread
			// and replaces the dealers list. onItemClick and loadMarkers read that list by
			// position and iteration, so it must match the adapter contents.
			dealers = mCategory != null ? mCategory.dealers : Utility.getDealerByMacrocategory(macroCategory, mCenterPoint, mCenterPointRadius);
			return result;
		}
		@Override
		protected void onPostExecute(Boolean result) 
		{
			super.onPostExecute(result);
			// doInBackground always returns true, so this branch always runs, and it is where
			// isLoading is cleared.
			if (result) 
			{
				isLoading = false;
				mProgressBar.setVisibility(View.GONE);
				// A null or empty result shows the not-found text and does not update the adapter,
				// which keeps whatever dealers it had.
				if (dealers != null && dealers.size() > 0)
				{
					mTxtNotFound.setVisibility(View.GONE);
					mDealerList.setVisibility(View.VISIBLE);
					mAdapter.setDealers(dealers);
				} else {
					mTxtNotFound.setVisibility(View.VISIBLE);
					mDealerList.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Needs mBanners to be non-null and must run on the UI thread; LoadBannersTask.onPostExecute
	 * calls it right after assigning mBanners.
	 */
	public void startLoopBanners()
	{
		// The previous timer is cancelled first. An empty banner list hides the container and
		// creates no timer, so no rotation is scheduled.
		stopLoopBanners();
		if (mBanners.size() > 0)
		{
			bannerTimer = new Timer();
	        // Position 0 shows the first banner at once and schedules the next.
	        refreshBanner(0);
	        mBannerContainer.setVisibility(View.VISIBLE);
		}
		else
		{
			mBannerContainer.setVisibility(View.GONE);
		}
	}
	
	public void stopLoopBanners()
	{
		if (bannerTimer != null)
		{
			// cancel drops any task still scheduled on this Timer, and clearing the field lets
			// pending ticks see that their Timer is stale.
			bannerTimer.cancel();
			bannerTimer = null;
		}
	}
	
	/**
	 * Shows the banner at position and schedules the next after that banner's rotationPeriod
	 * seconds. Example: three banners with periods 5, 10 and 5 show banner 0 for 5 s, banner 1 for
	 * 10 s and banner 2 for 5 s, then position 3 wraps to 0.
	 */
	public void refreshBanner(final int position) 
	{
		// position must be within mBanners; the callers pass 0 or a value already wrapped below
		// its size.
		if (mBanners == null) return;
        final Banner banner = mBanners.get(position);
		// refreshBanner runs on the UI thread (the Timer posts each tick there), so this runs at once.
		mBaseActivity.runOnUiThread(new Runnable() {  
            public void run() 
            {  
    			// The image fades in and is resized through mAnimateListener.
    			mImageLoader.displayImage(banner.imageFile.getUrl(), mBannerImage, uilOptions, mAnimateListener);
            	mInLineBanner = banner;
            }  
        });  
        
        // Configure Timer
        if (bannerTimer == null) return;
        // Each tick schedules only the next one on the same Timer, so there is one pending task at
        // a time. Cancelling the Timer in stopLoopBanners ends the chain, and the null check above
        // stops a rotation from starting once the timer is cleared. The tick runs on the UI thread,
        // and only while this Timer is still bannerTimer.
        final Timer timer = bannerTimer;
        // rotationPeriod is in seconds, so a period of 8 gives a delay of 8000 ms.
        bannerTimer.schedule(new TimerTask() { public void run() { mBaseActivity.runOnUiThread(new Runnable() { public void run() {
        	if (timer != bannerTimer) return;
        	int nextPosition = position+1;
        	// Past the last banner the rotation restarts at 0; with a single banner, position 0
        	// reschedules itself.
        	if (nextPosition==mBanners.size()) nextPosition = 0;
            refreshBanner(nextPosition);
        }}); }}, (banner.rotationPeriod*1000));
	}
	
	/**
	 * When a banner image loads, fades it in over 1000 ms and sets the view height so the image
	 * keeps its aspect ratio at the view's current width. Example: a 600x200 bitmap in a 300 px
	 * wide view gives factor 0.5 and height 100.
	 */
	private static class AnimateDisplayListener extends SimpleImageLoadingListener 
	{
	    @Override
	    public void onLoadingFailed(String imageUri, View view, FailReason failReason) { super.onLoadingFailed(imageUri, view, failReason); }
	    @Override
	    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
	    {
	        ImageView imageView = (ImageView) view;
	        if (loadedImage != null) {
                FadeInBitmapDisplayer.animate(imageView, 1000);
                double bitmapWidth 	= (double) loadedImage.getWidth();
                double factor 		= (double)imageView.getWidth()/bitmapWidth;
                double newHeight 	= factor*loadedImage.getHeight();
                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                params.height 		= (int) newHeight;
	        }
	    }
	}
	
	/**
	 * Takes the banners cached on the activity, or fetches them for the current centre and radius
	 * and caches them there, then keeps those in the section priority range.
	 */
	private class LoadBannersTask extends AsyncTask<Void, Void, Boolean> 
	{
		// Each task fills a list of its own, assigned to mBanners on the UI thread once filled.
		// This way a rotation already running never reads a list that is half filled.
		ArrayList<Banner> banners = new ArrayList<Banner>();
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}
		@Override
		protected Boolean doInBackground(Void... params) 
		{
			Boolean result = true;
			ArrayList<Banner> currentBanners;
			if (mBaseActivity.mSavedBanners != null)
			{
				currentBanners = mBaseActivity.mSavedBanners;
			}
			else
			{
				currentBanners = Utility.getBanners(mCenterPoint, mCenterPointRadius);
				// Cached on the activity so later tasks skip the fetch.
				mBaseActivity.mSavedBanners = currentBanners;
			}
			// Keep only the banners whose priority type is in the section range
			for (Banner banner : currentBanners) 
			{
				int currentPriorityType = banner.priorityType;
				if (currentPriorityType >= mMinSectionBannerPriorityType && currentPriorityType <= mMaxSectionBannerPriorityType)
				{
					banners.add(banner);
				}
			}
			return result;
		}
		@Override
		protected void onPostExecute(Boolean result) 
		{
			super.onPostExecute(result);
			// mBanners is replaced even when the fragment is no longer resumed, so the next
			// startLoopBanners reads this list.
			mBanners = banners;
			// A task that ends after onPause starts no timer; onResume loads the banners again.
			if (result && isResumed())
			{
				startLoopBanners();	
			}
		}
	}
}
