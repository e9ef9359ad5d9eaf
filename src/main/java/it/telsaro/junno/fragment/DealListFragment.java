/*
 * Shows the deals of nearby dealers for one macro category as a list that can slide away to reveal
 * a map of dealer pins, with a rotating banner strip above. A factory method stores the category
 * and context, and onCreateView wires the views. When the activity's services are connected,
 * loadData picks a center point from preferences or the device location and starts LoadDataTask
 * and LoadBannersTask. LoadDataTask fetches dealers in the background and flattens their visible
 * deals into the adapter, while EventBus view-type events switch between list and map, and each
 * switch to the map recenters it and rebuilds the markers. Banners are filtered by priority and
 * shown through a chain of timer-driven refreshes that onPause cancels, with dealers, deals,
 * mBanners and bannerTimer shared between tasks, timer callbacks and UI handlers.
 */
package it.telsaro.junno.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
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
import com.parse.ParseObject;

import de.greenrobot.event.EventBus;

import it.telsaro.junno.R;
import it.telsaro.junno.activity.BaseActivity;
import it.telsaro.junno.adapter.DealAdapter;
import it.telsaro.junno.analytics.AnalyticsCore;
import it.telsaro.junno.core.Utility;
import it.telsaro.junno.model.Banner;
import it.telsaro.junno.model.Category;
import it.telsaro.junno.model.Deal;
import it.telsaro.junno.model.Dealer;
import it.telsaro.junno.model.MacroCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DealListFragment extends BaseFragment implements AdapterView.OnItemClickListener
{
    /**
     * DATA
     */
    private ArrayList<Deal> deals;
    /**
     * Dealers returned by the last LoadDataTask; assigned on the background thread, then read by
     * the list build and by loadMarkers on the UI thread.
     */
    private ArrayList<Dealer> dealers;

    /**
     * macroCategory drives both the dealer query and the map pin download; in this class mCategory
     * is only read for the analytics call in onCreateView.
     */
    MacroCategory macroCategory;
    Category mCategory;
    boolean mCenterMyLocationFirstTime = true;
    /**
     * Center coordinates and radius filled by loadData, either from the device location or from
     * saved preferences; the point and radius are passed to both the dealer and banner queries.
     */
    double mCenterLatitude;
    double mCenterLongitude;
    double mCenterPointRadius;
    /**
     * The first factory method sets this, but loadData replaces it before any query reads it.
     */
    ParseGeoPoint mCenterPoint;

    /**
     * Set true in LoadDataTask.onPreExecute and false in its onPostExecute; while it is true,
     * loadData returns without starting a second, overlapping load.
     */
    boolean isLoading = false;
    /**
     * Radius used instead of the saved one whenever the center comes from the device location.
     */
    double mDefaultRadius = 100;

    /**
     * UI
     */
    Bundle mBundle;
    String mFragmentTitle;
    Context mContext;
    ListView mDealerList;
    DealAdapter mAdapter;
    GoogleMap mMap;
    RelativeLayout mListOfDealerContainer;
    ProgressBar mProgressBar;
    TextView mTxtNotFound;

    /**
     * Which mode is showing; onResume and onFragmentResume read it to restore the matching menu
     * type.
     */
    boolean isMapOpen = false;
    /**
     * Markers currently on the map, kept so removeAllMarkers can take them off before a reload.
     */
    ArrayList<Marker> mAllMarkers = new ArrayList<>();
    /**
     * Target view for the pin download; the map only uses the bitmap handed to the loading
     * listener.
     */
    ImageView mImgPinMacrocategory;
    MapView mMapView;
    Bitmap mMapPinMacroCategory;
    /**
     * Marker id to dealer, rebuilt by every loadMarkers call and read when an info window is
     * tapped.
     */
    Map<String, Dealer> dealerMarkers;
    BaseActivity mBaseActivity;
    ImageLoader mImageLoader;
    DisplayImageOptions uilOptions;

    RelativeLayout mBannerContainer;
    ImageView mBannerImage;
    /**
     * Banners whose priority lies in the section range, replaced by each LoadBannersTask.
     */
    ArrayList<Banner> mBanners;
    AnimateDisplayListener mAnimateListener;
    /**
     * Banner currently on screen; the banner click handler opens its dealer or URL.
     */
    Banner mInLineBanner;
    /**
     * Null when no rotation is running; each startLoopBanners creates a fresh timer.
     */
    Timer bannerTimer = null;
    /**
     * Inclusive bounds: a banner is shown only if its priorityType is between these two values,
     * both ends included.
     */
    int mMinSectionBannerPriorityType = Banner.PRIORITY_SILVER;
    int mMaxSectionBannerPriorityType = Banner.PRIORITY_GOLD;

    /**
     * Stores the category, title and center point directly on the new instance; the shared image
     * loader and display options are set up here too.
     */
    public static DealListFragment newInstance(Context pContext, String pFragmentTitle, Category pCategory, ParseGeoPoint pCenterPoint)
    {
        DealListFragment fragment = new DealListFragment();

        fragment.mContext = pContext;
        fragment.mFragmentTitle = pFragmentTitle;
        fragment.mCategory = pCategory;
        fragment.mCenterPoint = pCenterPoint;

        fragment.getFragmentActionBar().setTitle(fragment.mFragmentTitle);

        fragment.mImageLoader = ImageLoader.getInstance();
        // Caches in memory and on disk; RGB_565 uses 2 bytes per pixel instead of 4, and EXACTLY
        // scales images to the target view size.
        fragment.uilOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();

        return fragment;
    }

    /**
     * The macro category supplies both the title and the data that LoadDataTask and the map pins
     * depend on.
     */
    public static DealListFragment newInstance(Context pContext, MacroCategory pMacroCategory)
    {
        DealListFragment fragment = new DealListFragment();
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
        // Inflated with a null parent, so the root's layout params from XML are not resolved
        // against the container.
        View view = inflater.inflate(R.layout.dealer_list, null);

        // The factory methods may have stored a context. When none was set, fall back to the
        // application context rather than holding the activity. A fragment the system rebuilt
        // without a factory method has no image loader either.
        if ( mContext == null )
            mContext = getActivity().getApplicationContext();
        if ( mImageLoader == null )
            mImageLoader = ImageLoader.getInstance();


        // Analytics are tracked only on the category path.
        if ( mCategory != null )
            AnalyticsCore.trackCategory(mContext, mCategory.title);

        mBaseActivity = (BaseActivity) getActivity();

        // MENU_DEALER_LIST is the list mode and MENU_DEALER_MAP the map mode. The activity and the action bar must
        // always be set to the same value, as they are everywhere else in this class.
        mBaseActivity.setOptionMenu(BaseActivity.MENU_DEALER_LIST);
        getFragmentActionBar().setMenuType(BaseActivity.MENU_DEALER_LIST);

        // list
        mDealerList = (ListView) view.findViewById(R.id.dealerList);
        mAdapter = new DealAdapter(mContext);
        mDealerList.setAdapter(mAdapter);
        mDealerList.setOnItemClickListener(this);
        mListOfDealerContainer = (RelativeLayout) view.findViewById(R.id.listOfDealerContainer);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mTxtNotFound = (TextView) view.findViewById(R.id.txtNotFound);

        // map
        mMapView = (MapView) view.findViewById(R.id.map);
        // MapView needs its lifecycle calls forwarded; a failing onCreate is printed and the
        // screen is built without stopping.
        try {
            mMapView.onCreate(mBundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setUpMapIfNeeded(view);

        mImgPinMacrocategory = (ImageView) view.findViewById(R.id.imgPinMacrocategory);

        // banner
        mBannerContainer = (RelativeLayout) view.findViewById(R.id.bannerContainer);
        // The opening is deferred 100 ms through a Handler on the UI thread. An empty targetURL
        // means the banner points at a dealer, whose detail page is pushed; otherwise the URL
        // opens through Utility. mInLineBanner is read when the delayed runnable runs, so it is
        // whichever banner is showing at that moment.
        mBannerContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if ( TextUtils.isEmpty(mInLineBanner.targetURL) )
                        {
                            mBaseActivity.addContent(DealerDetailFragment.newInstance(mContext, mInLineBanner.targetDealer.getObjectId()));
                        } else
                            Utility.clickOnWebsite(mContext, mInLineBanner.targetURL);
                    }
                }, 100);
            }
        });
        // Hidden until startLoopBanners finds at least one banner.
        mBannerContainer.setVisibility(View.GONE);

        mBannerImage = (ImageView) view.findViewById(R.id.bannerImage);

        // One listener instance is shared by every banner image load.
        mAnimateListener = new AnimateDisplayListener();


        // Data loads only when the activity reports its services connected; otherwise the list
        // stays as inflated.
        if ( mBaseActivity.servicesConnected() )
            loadData();

        return view;
    }

    @Override
    public void onFragmentResume()
    {
        // Restores the menu type for the current mode when the fragment comes back to the front,
        // matching onResume.
        super.onFragmentResume();

        if ( isMapOpen )
        {
            mBaseActivity.setOptionMenu(BaseActivity.MENU_DEALER_MAP);
            getFragmentActionBar().setMenuType(BaseActivity.MENU_DEALER_MAP);
        } else
        {
            mBaseActivity.setOptionMenu(BaseActivity.MENU_DEALER_LIST);
            getFragmentActionBar().setMenuType(BaseActivity.MENU_DEALER_LIST);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Forwards resume to MapView, then restores title and menu for the current mode.
        mMapView.onResume();

        getFragmentActionBar().setTitle(mFragmentTitle);

        if ( isMapOpen )
        {
            mBaseActivity.setOptionMenu(BaseActivity.MENU_DEALER_MAP);
            getFragmentActionBar().setMenuType(BaseActivity.MENU_DEALER_MAP);
        } else
        {
            mBaseActivity.setOptionMenu(BaseActivity.MENU_DEALER_LIST);
            getFragmentActionBar().setMenuType(BaseActivity.MENU_DEALER_LIST);
        }

        // Registering here and unregistering in onPause means onEvent receives view switches only
        // while resumed.
        EventBus.getDefault().register(this);

        // Each resume loads banners again, restarting the rotation that onPause stopped.
        new LoadBannersTask().execute();
    }

    @Override
    public void onDestroy()
    {
        // MapView is destroyed before the fragment itself.
        mMapView.onDestroy();

        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        mMapView.onPause();

        EventBus.getDefault().unregister(this);

        // Cancelling the timer stops the chain of scheduled banner refreshes. A refresh it already
        // posted sees that its timer is no longer bannerTimer and does nothing.
        stopLoopBanners();
    }

    private void updateMyLocation()
    {
        // The radius is reset to the default because the saved radius belongs to the saved center.
        Location myLocation = mBaseActivity.getMyLocationAndUpdateit();
        mCenterLatitude = myLocation.getLatitude();
        mCenterLongitude = myLocation.getLongitude();
        mCenterPointRadius = mDefaultRadius;
        mCenterPoint = new ParseGeoPoint(mCenterLatitude, mCenterLongitude);
    }

    private void loadData()
    {
        if ( !isLoading )
        {
            // if myLocationPreference = true, update my location and center it
            SharedPreferences prefs = mContext.getSharedPreferences("userPreferences", Context.MODE_MULTI_PROCESS);
            boolean mCenterMyLocation = prefs.getBoolean("myLocationPreference", false);

            if ( mCenterMyLocation )
            {
                updateMyLocation();
            } else
            {
                // Values are stored as strings; the default "0" gives a center at latitude 0,
                // longitude 0 with radius 0 when nothing was saved. Double.valueOf throws
                // NumberFormatException on non-numeric text.
                mCenterLatitude = Double.valueOf(prefs.getString("mCenterLatitude", "0"));
                mCenterLongitude = Double.valueOf(prefs.getString("mCenterLongitude", "0"));
                mCenterPointRadius = Double.valueOf(prefs.getString("mCenterPointRadius", "0"));

                mCenterPoint = new ParseGeoPoint(mCenterLatitude, mCenterLongitude);
            }

            // Both tasks read mCenterPoint and mCenterPointRadius, so these must be assigned above
            // first.
            new LoadBannersTask().execute();
            new LoadDataTask().execute();
        }
    }

    /**
     * Called by EventBus for each posted ChangeDealerViewType: MAP shows the map, LIST the list,
     * and any other value is ignored.
     */
    public void onEvent(BaseActivity.ChangeDealerViewType type)
    {
        switch ( type.dealerViewType )
        {
            case MAP:
                showMap();
                break;
            case LIST:
                showList();
                break;
        }
    }

    public void showMap()
    {
        isMapOpen = true;
        mBaseActivity.setOptionMenu(BaseActivity.MENU_DEALER_MAP);
        getFragmentActionBar().setMenuType(BaseActivity.MENU_DEALER_MAP);

        // translationY needs API 11; the container slides down by its own height over 700 ms,
        // uncovering the map beneath, while older versions just hide it.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
        {
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mListOfDealerContainer, "translationY", 0f, mListOfDealerContainer.getHeight()).setDuration(700);

            objectAnimator.setInterpolator(new DecelerateInterpolator(2f));
            objectAnimator.start();
        } else
        {
            mListOfDealerContainer.setVisibility(View.GONE);
        }

        // Every switch to the map recenters the camera and rebuilds the markers.
        new CenterLocationOnMap().execute();
    }

    public void showList()
    {
        isMapOpen = false;
        mBaseActivity.setOptionMenu(BaseActivity.MENU_DEALER_LIST);
        getFragmentActionBar().setMenuType(BaseActivity.MENU_DEALER_LIST);

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
        {
            // The reverse slide, from the container's height back to 0; an interpolator factor of
            // 3 decelerates more sharply than the 2 used in showMap.
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mListOfDealerContainer, "translationY", mListOfDealerContainer.getHeight(), 0f).setDuration(700);
            objectAnimator.setInterpolator(new DecelerateInterpolator(3f));
            objectAnimator.start();

            // Every callback is empty, so the listener has no effect on the animation.
            objectAnimator.addListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animator)
                {

                }

                @Override
                public void onAnimationEnd(Animator animator)
                {
                }

                @Override
                public void onAnimationCancel(Animator animator)
                {

                }

                @Override
                public void onAnimationRepeat(Animator animator)
                {

                }
            });
        } else
        {
            mListOfDealerContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * ************* MAP ****************
     */
    private void setUpMapIfNeeded(View view)
    {
        // Do a null check to confirm that we have not already instantiated the map.
        if ( mMap == null )
        {
            // Try to obtain the map from the MapView.
            mMap = ((MapView) view.findViewById(R.id.map)).getMap();


            // MapsInitializer.initialize prepares the Maps factories, such as
            // BitmapDescriptorFactory and CameraUpdateFactory, that loadMarkers and
            // CenterLocationOnMap use.
            try
            {
                GoogleMapOptions options = new GoogleMapOptions();
                options.zOrderOnTop(true);
                SupportMapFragment.newInstance(options);

                MapsInitializer.initialize(mContext);
            } catch (Exception e)
            {
                e.printStackTrace();
            }


            // Check if we were successful in obtaining the map.
            if ( mMap != null )
            {
                setUpMap();
            }
        }
    }

    /**
     * Clears the map and sets a normal map type; tapping a marker's info window looks up its
     * dealer in dealerMarkers, which loadMarkers fills, and opens that dealer's detail page.
     */
    private void setUpMap()
    {
        mMap.clear();
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
        {
            // press on marker info window
            @Override
            public void onInfoWindowClick(Marker marker)
            {
                Dealer selectedPlace = dealerMarkers.get(marker.getId());

                mBaseActivity.addContent(DealerDetailFragment.newInstance(mContext, selectedPlace.objectId));
            }
        });

        // The layout listener removes itself on the first layout pass, using the older method name
        // below API 16; it does nothing else.
        if ( mMapView.getViewTreeObserver().isAlive() )
        {
            mMapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @SuppressLint("NewApi")
                // We check which build version we are using. 16 means
                // Jelly bean
                @Override
                public void onGlobalLayout()
                {
                    if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
                    {
                        mMapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else
                    {
                        mMapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }
    }

    /**
     * True once the MapView has supplied a GoogleMap.
     */
    private boolean checkReady()
    {
        if ( mMap == null )
        {
            return false;
        }

        return true;
    }

    /**
     * Each marker is removed from the map, then the list is replaced; dealerMarkers is rebuilt
     * separately by loadMarkers.
     */
    private void removeAllMarkers()
    {
        for (int i = 0; i < mAllMarkers.size(); i++)
        {
            mAllMarkers.get(i).remove();
        }

        mAllMarkers = new ArrayList<>();
    }

    /**
     * Downloads the pin icon into a hidden image view through the image loader. Markers are added
     * only when the loading completes; on failure or cancellation the callbacks just log and no
     * markers appear.
     */
    private void loadMarkersHttp(final MacroCategory pMacroCategory)
    {
        Utility.log("***** Scarico il pin: " + pMacroCategory.macroCategoryFiles.mapPinIcon);

        mImageLoader.displayImage(pMacroCategory.macroCategoryFiles.mapPinIcon, mImgPinMacrocategory, uilOptions, new ImageLoadingListener()
        {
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

    /**
     * One descriptor is built from the pin bitmap and shared by every marker. dealerMarkers is
     * reset before the null check, so ids of markers from an earlier load no longer resolve.
     */
    private void loadMarkers(MacroCategory pMacroCategory, Bitmap pMapPinMacroCategory)
    {
        dealerMarkers = new HashMap<>();
        BitmapDescriptor descriptor;

        descriptor = BitmapDescriptorFactory.fromBitmap(pMapPinMacroCategory);

        // No dealers yet, or a failed search: no markers.
        if ( dealers == null )
            return;

        for (Dealer place : dealers)
        {
            // A dealer without a location gets no marker, though its deals can still be in the
            // list.
            if ( place.location != null )
            {
                String address = Utility.getDealerAddress(place);

                Marker marker = mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(place.location.getLatitude(), place.location.getLongitude()))
                        .title(place.title)
                        .snippet(address)
                        .icon(descriptor));

                // Keyed by marker id, which is what onInfoWindowClick receives.
                dealerMarkers.put(marker.getId(), place);
                mAllMarkers.add(marker);
            }

        }
    }

    /**
     * The background step only checks that the map exists; the camera and marker work is done in
     * onPostExecute, on the UI thread where Maps calls must run.
     */
    class CenterLocationOnMap extends AsyncTask<Void, String, Boolean>
    {
        Boolean result = true;

        public CenterLocationOnMap()
        {
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            try
            {
                if ( !checkReady() )
                {
                    result = false;
                    return result;
                }
            } catch (Exception e)
            {
                result = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            if ( result )
            {
                try
                {
                    // Zoom 13, tilt 0 and bearing 0, centered on the current center point.
                    CameraPosition cameraPosition = new CameraPosition(new LatLng(mCenterPoint.getLatitude(), mCenterPoint.getLongitude()), 13, 0, 0);

                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                    // Old markers are removed first so that repeated switches to the map do not
                    // stack duplicate pins.
                    removeAllMarkers();

                    // The pin icon comes from the macro category's files. Any exception here
                    // silently skips the markers.
                    loadMarkersHttp(macroCategory);
                } catch (Exception e)
                {
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
    {
        // position indexes deals, the same list handed to the adapter; the detail opens through
        // show with the tag "dealDetail".
        DealDetailFragment dealDetailFragment = DealDetailFragment.newInstance(mContext, deals.get(position), true);
        dealDetailFragment.show(mBaseActivity.getSupportFragmentManager(), "dealDetail");
    }

    private class LoadDataTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            isLoading = true;

            // While loading, the container and spinner are visible and both the list and the
            // not-found text are hidden.
            mListOfDealerContainer.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
            mTxtNotFound.setVisibility(View.GONE);
            mDealerList.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            Boolean result = true;

            // Runs off the UI thread and assigns the shared dealers field, which onPostExecute
            // reads next.
            dealers = Utility.getDealerByMacrocategory(macroCategory, mCenterPoint, mCenterPointRadius);

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);

            // doInBackground always returns true here, so this branch always runs.
            if ( result )
            {
                isLoading = false;

                mProgressBar.setVisibility(View.GONE);

                if ( dealers != null && dealers.size() > 0 )
                {
                    // Rebuilt from scratch whenever dealers were found.
                    deals = new ArrayList<>();

                    for (int i = 0; i < dealers.size(); i++)
                    {
                        // Each dealer's deal entries that are null, not ParseObject or flagged
                        // hidden are skipped; for example, a dealer with three deals, one of them
                        // hidden, yields two rows, each linked back to that dealer.
                        if ( dealers != null && dealers.get(i).deals != null && dealers.get(i).deals.size() != 0 )
                        {
                            for (int j = 0; j < dealers.get(i).deals.size(); j++)
                            {
                                if ( dealers.get(i).deals.get(j) != null && dealers.get(i).deals.get(j) instanceof ParseObject )
                                {
                                    if ( dealers.get(i).deals.get(j).getBoolean("hidden") )
                                        continue;

                                    // Fields are read by key from the ParseObject, and the object
                                    // itself is passed along too.
                                    Deal obj = Deal.newInstance(
                                            dealers.get(i).deals.get(j).getObjectId(),
                                            dealers.get(i).deals.get(j).getString("title"),
                                            dealers.get(i).deals.get(j).getString("infos"),
                                            (ArrayList) dealers.get(i).deals.get(j).get("images"),
                                            dealers.get(i).deals.get(j).getString("Locandina"),
                                            dealers.get(i).deals.get(j).getDate("availabilityStartDate"),
                                            dealers.get(i).deals.get(j).getDate("availabilityEndDate"),
                                            dealers.get(i).deals.get(j).getInt("couponAvailabilityNumber"),
                                            dealers.get(i).deals.get(j).getInt("maxCouponsPerUser"),
                                            dealers.get(i).deals.get(j),
                                            dealers.get(i).deals.get(j).getDouble("price"),
                                            dealers.get(i).deals.get(j).getString("paypalURLString")
                                    );

                                    // Back-link that lets each row and its detail show the owning
                                    // dealer.
                                    obj.dealer = dealers.get(i);
                                    deals.add(obj);
                                }
                            }
                        }
                    }

                    mAdapter.setDeals(deals);
                }

                // With no dealers or no visible deals, the not-found text replaces the list.
                if ( deals == null || deals.size() == 0 )
                {
                    mTxtNotFound.setVisibility(View.VISIBLE);
                    mDealerList.setVisibility(View.GONE);
                } else
                {
                    mTxtNotFound.setVisibility(View.GONE);
                    mDealerList.setVisibility(View.VISIBLE);
                }
            }
        }
    }



    /** ******************** *
     * Banner & AD methods
     * ********************* */
    private class LoadBannersTask extends AsyncTask<Void, Void, Boolean>
    {
        // Each task fills a list of its own and publishes it to mBanners on the UI thread, so
        // banners from an earlier or overlapping run do not accumulate.
        ArrayList<Banner> banners = new ArrayList<>();

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        /**
         * Banners are cached on the activity: the first fetch stores them there, and later tasks,
         * including those of other fragments sharing that activity, reuse the cached list without
         * querying again. Only those in the inclusive priority range are kept.
         */
        @Override
        protected Boolean doInBackground(Void... params)
        {
            Boolean result = true;

            ArrayList<Banner> allBanners;

            if ( mBaseActivity.mSavedBanners != null)
                allBanners = mBaseActivity.mSavedBanners;
            else
            {
                allBanners = Utility.getBanners(mCenterPoint, mCenterPointRadius);
                mBaseActivity.mSavedBanners = allBanners;
            }
            for (Banner tmpBanner : allBanners)
            {
                if ( tmpBanner.priorityType >= mMinSectionBannerPriorityType &&
                        tmpBanner.priorityType <= mMaxSectionBannerPriorityType )
                {
                    banners.add(tmpBanner);
                }
            }

            return result;
        }

        /**
         * Runs on the UI thread, so mBanners changes only there.
         */
        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);

            mBanners = banners;
            // A task that ends after onPause starts no timer; the next onResume loads again.
            if ( result && isResumed() )
            {
                startLoopBanners();
            }
        }
    }

    /**
     * A new timer is created on each start, after stopLoopBanners has cancelled the earlier chain.
     */
    public void startLoopBanners()
    {
        // Stopping first ensures only one refresh chain runs; refreshBanner(0) shows the first
        // banner and schedules the next.
        stopLoopBanners();

        if ( mBanners.size() > 0 )
        {
            bannerTimer = new Timer();

            refreshBanner(0);

            mBannerContainer.setVisibility(View.VISIBLE);
        } else
            mBannerContainer.setVisibility(View.GONE);
    }

    public void stopLoopBanners()
    {
        if ( bannerTimer != null )
        {
            // Cancelling discards tasks still scheduled; the null tells refreshBanner and
            // startLoopBanners that no rotation is active.
            bannerTimer.cancel();
            bannerTimer = null;
        }
    }

    /**
     * Shows the banner at position and, if a timer is active, schedules the next one. An
     * out-of-range position wraps to 0; with 3 banners, position 3 shows banner 0.
     */
    public void refreshBanner(final int position)
    {
        if ( mBanners == null )
            return;

        int mBannerPosition = position;

        if ( mBanners.size() <= mBannerPosition )
            mBannerPosition = 0;

        final Banner localBanner = mBanners.get(mBannerPosition);

        // Every refresh runs on the UI thread (the timer posts them there), so this runs at once.
        mBaseActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mImageLoader.displayImage(localBanner.imageFile.getUrl(), mBannerImage, uilOptions, mAnimateListener);

                mInLineBanner = localBanner;
            }
        });

        // Without a timer the banner is shown once and nothing is scheduled.
        if ( bannerTimer == null )
            return;

        final int shownPosition = mBannerPosition;

        // Each refresh schedules exactly one next refresh, forming a chain. The delay is the shown
        // banner's rotationPeriod in seconds; for example, 5 gives 5000 ms. The next refresh runs
        // on the UI thread, and only if this timer is still the current one.
        final Timer timer = bannerTimer;
        bannerTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                mBaseActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if ( timer != bannerTimer )
                            return;

                        // Wraps at the end of the list: with 3 banners, after position 2 the next
                        // is 3, which equals the size, so it becomes 0.
                        int newposition = shownPosition + 1;
                        if ( newposition == mBanners.size() )
                            newposition = 0;

                        refreshBanner(newposition);
                    }
                });
            }
        }, localBanner.rotationPeriod * 1000);
    }

    /**
     * Static, so it holds no reference to the fragment; failures fall through to the default
     * behavior.
     */
    private static class AnimateDisplayListener extends SimpleImageLoadingListener
    {
        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason)
        {
            super.onLoadingFailed(imageUri, view, failReason);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
        {
            // Example for the height step below: a view 1080 wide showing a 540x100 image gets
            // ratio 2.0 and a height of 200.
            ImageView mImageView = (ImageView) view;

            if ( loadedImage != null )
            {
                // Fades the freshly loaded image in over 1000 ms.
                FadeInBitmapDisplayer.animate(mImageView, 1000);
                // scale the view height to keep the image aspect ratio at the current width
                double mRatio = mImageView.getWidth() / (double) loadedImage.getWidth();
                mImageView.getLayoutParams().height = (int) (loadedImage.getHeight() * mRatio);

            }

        }
    }
}
