/*
 * Shows nearby offers as two linked, looping lists: a category list that drives a list of offer
 * pagers, one per category. It also shows a map of the current category's dealers, a rotating
 * banner and a sliding panel of places to search around. onCreateView wires the views and calls
 * loadData, which takes a centre from preferences or the device location and runs LoadDataTask.
 * That task fills the categories and starts one LoadOffersTask per category, and the task for the
 * last index starts LoadPlaceTask and LoadBannersTask. The centre point and radius are shared
 * fields read by every background query, and two Timer chains (list slideshow and banner rotation)
 * are stopped in onPause and restarted on resume, list mode, reloads or user scrolls.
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
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;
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
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import de.greenrobot.event.EventBus;

import it.telsaro.junno.R;
import it.telsaro.junno.activity.BaseActivity;
import it.telsaro.junno.adapter.MacroCategoryAdapter;
import it.telsaro.junno.adapter.OfferPagerAdapter;
import it.telsaro.junno.adapter.PagerAdapter;
import it.telsaro.junno.adapter.PlaceAdapter;
import it.telsaro.junno.analytics.AnalyticsCore;
import it.telsaro.junno.core.Utility;
import it.telsaro.junno.model.Banner;
import it.telsaro.junno.model.Dealer;
import it.telsaro.junno.model.MacroCategory;
import it.telsaro.junno.model.Offer;
import it.telsaro.junno.model.Place;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the item click listener of both the category list and the places list; onItemClick
 * tells them apart by the parent it receives.
 */
public class OffersFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Activity that extend BaseActivity corresponding with this fragment
     * Context
     */
    BaseActivity mBaseActivity;
    /**
     * Set by newInstance; when it is still null, onCreateView falls back to the activity's
     * application context.
     */
    Context mContext;

    /**
     * Filled by LoadPlaceTask. Row i+1 of mPlacesList shows mPlaces.get(i), because the header
     * view takes row 0.
     */
    ArrayList<Place> mPlaces = new ArrayList<Place>();
    StickyListHeadersListView mPlacesList;
    PlaceAdapter mPlaceAdapter;

    MacroCategoryAdapter mCategoryAdapter;
    ListView mCategoryList;
    TextView mTxtMacroCategory;

    PagerAdapter mPagerAdapter;
    /**
     * Holds one row per category with a ViewPager of its offers, and is kept one row behind
     * mCategoryList by the category scroll listener.
     */
    ListView mPagerList;
    ProgressBar mProgressBar;

    /**
     * Once loaded, this is the same list object as the activity's mSavedMacroCategories, so
     * entries replaced by LoadOffersTask also change that cache.
     */
    ArrayList<MacroCategory> mMacroCategories;
    /**
     * Category under the current position of the looping list; CenterLocationOnMap fetches and
     * draws the dealers of this category.
     */
    MacroCategory mMacroCategoryInLine = null;
    /**
     * Category whose markers are on the map now; it is compared with mMacroCategoryInLine to
     * decide whether the markers must be rebuilt.
     */
    MacroCategory mMacroCategoryMap = null;
    /**
     * Maps a marker id to its dealer; loadMarkers rebuilds it and the info window click listener
     * reads it.
     */
    Map<String, Dealer> dealerMarkers;

    RelativeLayout mMapContainer;
    MapView mMapView;
    /**
     * On API levels below 11, holds the MapView detached from mMapContainer while the search
     * screen is open, until onFragmentResume puts it back.
     */
    MapView mMapViewSaved;
    GoogleMap mMap;
    ImageView mImgPinMacrocategory;
    /**
     * Pin image of the current category, as loaded by loadMarkersHttp and used as the icon of
     * every marker.
     */
    Bitmap mMapPinMacroCategory;
    DisplayImageOptions uilOptions;
    ImageLoader mImageLoader;

    SlidingUpPanelLayout mSlidingUpPanelLayout;
    RelativeLayout mListCategoryContainer;
    /**
     * Cache policy for the places query: a cached result is used when present, and the network is
     * used otherwise.
     */
    ParseQuery.CachePolicy mCachePolicy = ParseQuery.CachePolicy.CACHE_ELSE_NETWORK;

    /**
     * Set by LoadDataTask.onPreExecute and cleared in its onPostExecute; loadData does nothing
     * while it is true.
     */
    boolean isLoading = false;
    /**
     * Chooses the menu type on resume, and whether the progress bar may show while loading.
     */
    boolean isMapOpen = false;
    boolean mCenterMyLocationFirstTime = true;

    TextView mLocationTitle;
    /**
     * Default centre, used until loadData or onItemClick replaces it with a saved place or the
     * device location.
     */
    double mCenterLatitude = 40.717366;
    double mCenterLongitude = -74.003627;
    double mDefaultRadius = 100;
    /**
     * Radius passed to every category, offer, dealer and banner query. A chosen place sets its own
     * radius, and the device location resets it to mDefaultRadius.
     */
    double mCenterPointRadius = mDefaultRadius;
    ParseGeoPoint mCenterPoint = new ParseGeoPoint(mCenterLatitude,
            mCenterLongitude);

    /**
     * Every marker on the map, kept so that removeAllMarkers can take them off.
     */
    ArrayList<Marker> mAllMarkers = new ArrayList<Marker>();

    /**
     * Saved instance state from onCreate, handed to MapView.onCreate in onCreateView.
     */
    Bundle mBundle;

    TextView mTxtNotFound;

    RelativeLayout mBannerContainer;
    ImageView mBannerImage;
    ArrayList<Banner> mBanners;
    AnimateDisplayListener mAnimateListener;
    /**
     * Banner currently on screen; the banner click handler opens its dealer or website.
     */
    Banner mInLineBanner;

    Timer slideshowTimer = null;
    /**
     * Index of the offer page the slideshow shows in the current category row. It is reset to 0
     * when the slideshow moves to another row or stops, and it is set by ChangePageEvent when the
     * user swipes.
     */
    int savedPagerPosition = 0;
    Timer bannerTimer = null;

    /**
     * Only banners whose priorityType lies in this inclusive range are rotated by this fragment.
     */
    int mMinSectionBannerPriorityType = Banner.PRIORITY_BASIC;
    int mMaxSectionBannerPriorityType = Banner.PRIORITY_GOLD;


    private enum PanelState {
        OPEN, CLOSED
    }
    /**
     * Lets onPanelExpanded record the cities view once per open, instead of on every expanded
     * callback.
     */
    PanelState panelState = PanelState.CLOSED;


    /**
     * Fills fields directly instead of through arguments. The image options cache in memory and on
     * disc, decode as RGB_565, scale exactly and show a stub tile while loading.
     */
    public static OffersFragment newInstance(Context context) {
        OffersFragment fragment = new OffersFragment();
        fragment.mContext = context;

        fragment.getFragmentActionBar().setTitle(
                context.getString(R.string.lbl_offers));

        fragment.mImageLoader = ImageLoader.getInstance();
        fragment.uilOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .showStubImage(R.drawable.bkg_tile_fake).build();

        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // A fragment built without newInstance has no context yet, so the application context is
        // used.
        if (mContext == null) {
            mContext = getActivity().getApplicationContext();
        }

        AnalyticsCore.trackHome(mContext);

        View rootView = inflater.inflate(R.layout.offers, null);

        // Indico alla classe che gestisce il menu il tipo di menu da mostrare
        mBaseActivity = (BaseActivity) getActivity();
        mBaseActivity.setOptionMenu(BaseActivity.MENU_LIST);
        getFragmentActionBar().setMenuType(BaseActivity.MENU_LIST);

        mSlidingUpPanelLayout = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout);
        mSlidingUpPanelLayout.setShadowDrawable(getResources().getDrawable(R.drawable.above_shadow));

        RelativeLayout dragView = (RelativeLayout) rootView.findViewById(R.id.dragArea);
        mSlidingUpPanelLayout.setDragView(dragView);

        // The collapsed panel keeps a 48 dp strip visible, converted to pixels for the device's
        // density.
        mSlidingUpPanelLayout.setPanelHeight(Utility.ConvertDpToPx(mContext, 48));

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        mPagerList = (ListView) rootView.findViewById(R.id.pagerList);

        // Consumes every touch on the pager list itself, so it cannot be dragged; it moves only
        // through the category scroll listener and the slideshow.
        mPagerList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });


        mCategoryList = (ListView) rootView.findViewById(R.id.categoryList);
        mCategoryAdapter = new MacroCategoryAdapter(mContext);
        mCategoryList.setAdapter(mCategoryAdapter);
        mCategoryList.setOnItemClickListener(this);

        mPagerAdapter = new PagerAdapter(mContext);
        mPagerList.setAdapter(mPagerAdapter);

        mTxtMacroCategory = (TextView) rootView.findViewById(R.id.txtMacroCategory);

        // Keeps both lists in step with the category list, makes the category list loop, and snaps
        // it into place after a user drag.
        mCategoryList.setOnScrollListener(new AbsListView.OnScrollListener() {
            // First visible row after any wrap jump; the delayed snap scrolls back to it.
            int currentVisibleElement;
            int visibleItemTop = 0;
            Timer autoScrollTimer = null;
            // Set by a finger drag and cleared when the snap is scheduled, so a scroll started by
            // code never triggers a snap.
            boolean enableAutoScroll = false;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                int currentFirstVisibleItem = firstVisibleItem;

                if (mCategoryList == null) {
                    return;
                }
                // No rows are laid out yet, for example before the adapter has data, so there is
                // nothing to sync.
                if (mCategoryList.getChildAt(0) == null) {
                    return;
                }

                View topChild = view.getChildAt(0);
                visibleItemTop = (topChild == null) ? 0 : topChild.getTop();

                // Wraps the loop. Near either end, the list jumps to row 140 and keeps the pixel
                // offset, so it looks endless in both directions; for example, the slideshow
                // stepping upward from row 8 to row 7 is moved to row 140.
                if (currentFirstVisibleItem <= 7 || currentFirstVisibleItem >= 210) {
                    currentFirstVisibleItem = 140;
                    mCategoryList.setSelectionFromTop(currentFirstVisibleItem, visibleItemTop);
                }

                currentVisibleElement = currentFirstVisibleItem;

                // The pager row is one behind the category row, and its offset is three times the
                // category row's top, so both lists move together.
                mPagerList.setSelectionFromTop(
                        currentFirstVisibleItem - 1, visibleItemTop * 3);

                // Maps the row to a category index. For example, with 4 categories and first
                // visible row 77, (77 - 1) % 4 = 0, which is the first category, the same one
                // LoadDataTask picks.
                int mIndex = (currentFirstVisibleItem - 1) % mMacroCategories.size();
                mTxtMacroCategory.setText(mMacroCategories.get(mIndex).title);

                mMacroCategoryInLine = mMacroCategories.get(mIndex);
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // When a drag comes to rest, a snap to currentVisibleElement runs 300 ms later and
                // the slideshow restarts.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (enableAutoScroll) {
                        autoScrollTimer = new Timer();
                        autoScrollTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // The Timer thread hands both branches to the UI thread through
                                // runOnUiThread.
                                if (Build.VERSION.SDK_INT >= 11) {
                                    mBaseActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mCategoryList.smoothScrollToPosition(currentVisibleElement);
                                        }
                                    });
                                } else {
                                    mBaseActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mPagerList.setSelection(currentVisibleElement - 1);
                                            mCategoryList.setSelection(currentVisibleElement);
                                        }
                                    });
                                }
                            }
                        }, 300);

                        // Cleared here, so each drag schedules at most one snap.
                        enableAutoScroll = false;
                        startSlideList();
                    }
                }
                // A finger drag pauses the slideshow and cancels a pending snap, so neither fights
                // the user's scroll.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    enableAutoScroll = true;
                    stopSlideList();
                    if (autoScrollTimer != null) {
                        autoScrollTimer.cancel();
                        autoScrollTimer = null;
                    }
                }
            }
        });

        // Added before the adapter is set, the header becomes position 0, which onItemClick treats
        // as the user's own position.
        mPlacesList = (StickyListHeadersListView) rootView.findViewById(R.id.placesList);
        mPlacesList.addHeaderView(inflater.inflate(R.layout.place_list_header, null));
        mPlacesList.setOnItemClickListener(this);
        mPlaceAdapter = new PlaceAdapter(mContext);
        mPlacesList.setEmptyView(rootView.findViewById(R.id.empty));
        mPlacesList.setAdapter(mPlaceAdapter);

        mLocationTitle = (TextView) rootView.findViewById(R.id.locationTitle);

        /* MAPPA */
        mMapView = (MapView) rootView.findViewById(R.id.map);
        mMapContainer = (RelativeLayout) rootView.findViewById(R.id.mapContainer);
        // Map errors are printed and ignored, so the rest of the screen still builds.
        try {
            mMapView.onCreate(mBundle);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after MapView.onCreate, because the map is taken from that view.
        setUpMapIfNeeded(rootView);
        mImgPinMacrocategory = (ImageView) rootView
                .findViewById(R.id.imgPinMacrocategory);

        mTxtNotFound = (TextView) rootView.findViewById(R.id.txtNotFound);

        mBannerContainer = (RelativeLayout) rootView
                .findViewById(R.id.bannerContainer);
        mBannerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap is handled 100 ms later on the main thread. A banner with no target URL
                // opens its target dealer's detail, and any other opens the website; both are
                // tracked.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (TextUtils.isEmpty(mInLineBanner.targetURL)) {
                            mBaseActivity.addContent(DealerDetailFragment
                                    .newInstance(mContext,
                                            mInLineBanner.targetDealer
                                                    .getObjectId()));
                            AnalyticsCore.trackBanner(mContext, mInLineBanner.targetDealer.getObjectId());
                        } else {
                            Utility.clickOnWebsite(mContext, mInLineBanner.targetURL);
                            AnalyticsCore.trackBanner(mContext, mInLineBanner.targetURL);
                        }
                    }
                }, 100);
            }
        });

        // Stays hidden until startLoopBanners finds at least one banner.
        mBannerContainer.setVisibility(View.GONE);

        mBannerImage = (ImageView) rootView.findViewById(R.id.bannerImage);
        mAnimateListener = new AnimateDisplayListener();

        mListCategoryContainer = (RelativeLayout) rootView.findViewById(R.id.listCategoryContainer);

        mSlidingUpPanelLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View view, float v) {
            }

            @Override
            public void onPanelExpanded(View view) {
                // Paired with onPanelCollapsed, so trackCities runs once for each expand and
                // collapse cycle.
                if (panelState == PanelState.CLOSED) {
                    panelState = PanelState.OPEN;
                    AnalyticsCore.trackCities(mContext);
                }
            }

            @Override
            public void onPanelCollapsed(View view) {
                if (panelState == PanelState.OPEN) {
                    panelState = PanelState.CLOSED;
                }
            }
        });


        // Data loads only when servicesConnected returns true; a later CenterPinOnMyLocation event
        // also calls loadData.
        if (mBaseActivity.servicesConnected())
            loadData();

        return rootView;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Forwards the lifecycle to the MapView, stops receiving events and stops both timers, so
        // no slideshow or banner task runs while paused.
        mMapView.onPause();
        EventBus.getDefault().unregister(this);

        stopSlideList();
        stopLoopBanners();
    }

    @Override
    public void onResume() {

        super.onResume();
        Utility.log("ON RESUME DI OFFERS");
        // Registers for events again and forwards the resume to the MapView.
        mMapView.onResume();
        EventBus.getDefault().register(this);
        // onPause stopped the banner rotation; the banners already loaded rotate again.
        if (mBanners != null)
            startLoopBanners();

        // Restores the menu of whichever mode, map or list, was open before the pause.
        if (isMapOpen) {
            mBaseActivity.setOptionMenu(BaseActivity.MENU_MAP);
            getFragmentActionBar().setMenuType(BaseActivity.MENU_MAP);
        } else {
            mBaseActivity.setOptionMenu(BaseActivity.MENU_LIST);
            getFragmentActionBar().setMenuType(BaseActivity.MENU_LIST);
        }

    }

    @Override
    public void onFragmentResume() {

        super.onFragmentResume();

        // Puts back the MapView that onItemClick detached on these API levels before opening the
        // search screen.
        if (Build.VERSION.SDK_INT < 11) {
            if (mMapViewSaved != null) {
                mMapView = mMapViewSaved;
                mMapContainer.addView(mMapView);
                mMapViewSaved = null;
            }
        }

        // The MapView is resumed here as well, since it was paused when the fragment was hidden.
        mMapView.onResume();
        if (isMapOpen) {
            mBaseActivity.setOptionMenu(BaseActivity.MENU_MAP);
            getFragmentActionBar().setMenuType(BaseActivity.MENU_MAP);
        } else {
            mBaseActivity.setOptionMenu(BaseActivity.MENU_LIST);
            getFragmentActionBar().setMenuType(BaseActivity.MENU_LIST);
        }
    }

    @Override
    public void onDestroy() {
        // The MapView is destroyed before the fragment's own teardown.
        mMapView.onDestroy();
        super.onDestroy();
    }

    public void onEvent(BaseActivity.ChangeOfferViewType _changeOfferViewType) {
        // Mode changes are ignored until categories are loaded, since both modes read
        // mMacroCategories.
        if (mMacroCategories == null || mMacroCategories.size() <= 0) {
            return;
        }
        switch (_changeOfferViewType.offerViewType) {
            case MAP:
                showMap();
                break;
            case LIST:
                showList();
                break;
        }
    }

    /**
     * Pauses the slideshow. Over 200 ms the pager list slides up by its own height and the
     * category container slides down by its height, uncovering the map; older APIs just hide both.
     */
    public void showMap() {

        stopSlideList();

        isMapOpen = true;

        mBaseActivity.setOptionMenu(BaseActivity.MENU_MAP);
        getFragmentActionBar().setMenuType(BaseActivity.MENU_MAP);

        if (Build.VERSION.SDK_INT >= 11) {
            ObjectAnimator moveUpPager = ObjectAnimator
                    .ofFloat(mPagerList, "translationY", 0, -1
                            * mPagerList.getHeight()).setDuration(200);
            moveUpPager.setInterpolator(new DecelerateInterpolator(0.6f));
            moveUpPager.start();

            ObjectAnimator moveDownCategoryList = ObjectAnimator
                    .ofFloat(mListCategoryContainer, "translationY", 0,
                            mListCategoryContainer.getHeight()).setDuration(200);
            moveDownCategoryList.setInterpolator(new DecelerateInterpolator(0.6f));
            moveDownCategoryList.start();
        } else {
            mPagerList.setVisibility(View.GONE);
            mListCategoryContainer.setVisibility(View.GONE);
        }

        mMapView.setVisibility(View.VISIBLE);
        // While data loads in map mode, the progress bar is hidden; showList shows it again.
        if (isLoading) {
            mProgressBar.setVisibility(View.GONE);
        }

        // Carico i marker sulla mappa
        new CenterLocationOnMap().execute();
    }

    /**
     * Reverses showMap: it restarts the slideshow and slides the pager down and the category
     * container up over 200 ms.
     */
    public void showList() {

        startSlideList();

        isMapOpen = false;

        mBaseActivity.setOptionMenu(BaseActivity.MENU_LIST);
        getFragmentActionBar().setMenuType(BaseActivity.MENU_LIST);

        if (Build.VERSION.SDK_INT >= 11) {
            ObjectAnimator moveDownPager = ObjectAnimator
                    .ofFloat(mPagerList, "translationY", -1
                            * mPagerList.getHeight(), 0).setDuration(200);
            moveDownPager.setInterpolator(new DecelerateInterpolator(0.6f));
            moveDownPager.start();

            final ObjectAnimator moveUpCategoryList = ObjectAnimator
                    .ofFloat(mListCategoryContainer, "translationY",
                            mListCategoryContainer.getHeight(), 0).setDuration(200);
            moveUpCategoryList.setInterpolator(new DecelerateInterpolator(0.6f));
            moveUpCategoryList.start();

            moveUpCategoryList.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }
                @Override
                public void onAnimationRepeat(Animator animation) {
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The map is hidden only when the category container has slid back, so it
                    // stays visible behind the moving views.
                    mMapView.setVisibility(View.GONE);
                    if (isLoading) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                }
                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });

        } else {
            mPagerList.setVisibility(View.VISIBLE);
            mListCategoryContainer.setVisibility(View.VISIBLE);
        }


    }








    @Override
    public void onCreate(Bundle _savedInstanceState) {

        super.onCreate(_savedInstanceState);

        // onCreate runs before onCreateView, so the bundle is ready for mMapView.onCreate.
        mBundle = _savedInstanceState;
    }








    /**
     * Does work only on the first call. If getMap returns null, mMap stays null and this runs
     * again on the next call.
     */
    private void setUpMapIfNeeded(View inflatedView) {
        // Do a null check to confirm that we have not already instantiated the map.

        if (mMap == null) {
            // Try to obtain the map from the MapView.
            MapView mapView = (MapView) inflatedView .findViewById(R.id.map);

            // getMap may return null when the map is not ready. In that case setUpMap is skipped,
            // and later code uses mMap only when checkReady finds it.
            mMap = mapView.getMap();

            try {
                GoogleMapOptions options = new GoogleMapOptions();
                options.zOrderOnTop(true);

                SupportMapFragment.newInstance(options);
                // Prepares the Maps factories, such as BitmapDescriptorFactory used by
                // loadMarkers; errors are printed and ignored.
                MapsInitializer.initialize(mContext);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                setUpMap();
            }
        }
    }






    private void setUpMap() {

        // Starts from an empty map of normal type.
        mMap.clear();
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // Tapping a marker's info window finds its dealer by marker id in dealerMarkers and opens
        // the dealer detail.
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                Dealer dealer = dealerMarkers.get(marker.getId());
                mBaseActivity.addContent(DealerDetailFragment.newInstance(
                        mContext, dealer.objectId));
            }
        });

        // Adds a layout listener that removes itself on the first global layout. It uses
        // removeGlobalOnLayoutListener below API 16, where the newer name does not exist.
        if (mMapView.getViewTreeObserver().isAlive()) {
            mMapView.getViewTreeObserver() .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {

                            @SuppressLint("NewApi")
                            @SuppressWarnings("deprecation")
                            @Override
                            public void onGlobalLayout() {

                                if (Build.VERSION.SDK_INT < 16) {
                                    mMapView.getViewTreeObserver()
                                            .removeGlobalOnLayoutListener(this);
                                } else {
                                    mMapView.getViewTreeObserver()
                                            .removeOnGlobalLayoutListener(this);
                                }
                            }
                        });
        }

    }

    // *** MARKERS ***

    private boolean checkReady() {
        // Every map call in this class is guarded by this check, since mMap is null until the map
        // could be obtained.
        if (mMap == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Removes each marker from the map and starts a new list. dealerMarkers is left as is until
     * loadMarkers replaces it.
     */
    private void removeAllMarkers() {

        for (int i = 0; i < mAllMarkers.size(); i++) {
            mAllMarkers.get(i).remove();
        }
        mAllMarkers = new ArrayList<Marker>();
    }

    private void loadMarkersHttp(final MacroCategory pMacroCategory) {

        // Markers are added only once the pin image has loaded, so a failed or cancelled load
        // leaves the map without markers.
        mImageLoader.displayImage(pMacroCategory.macroCategoryFiles.mapPinIcon,
                mImgPinMacrocategory, uilOptions, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        // The bitmap is kept for the markers of this category.
                        mMapPinMacroCategory = loadedImage;

                        loadMarkers(pMacroCategory, mMapPinMacroCategory);

                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });

    }

    private void loadMarkers(MacroCategory pMacroCategory,
                             Bitmap pMapPinMacroCategory) {
        // Resets the id-to-dealer map before any marker is added. Markers are made for
        // mMacroCategoryInLine's dealers, and all of them share one icon.
        dealerMarkers = new HashMap<String, Dealer>();

        final BitmapDescriptor markerIcon = BitmapDescriptorFactory
                .fromBitmap(pMapPinMacroCategory);

        // The icon descriptor is built before this check, so a null pin bitmap fails before the
        // early return. The dealers are null when their query failed.
        if (mMacroCategoryInLine == null || mMacroCategoryInLine.dealers == null) {
            return;
        }

        for (Dealer dealer : mMacroCategoryInLine.dealers) {
            // Dealers without a location get no marker.
            if (dealer.location != null) {
                String address = Utility.getDealerAddress(dealer);
                Marker marker = mMap.addMarker(new MarkerOptions()
                        .position(
                                new LatLng(dealer.location.getLatitude(),
                                        dealer.location.getLongitude()))
                        .title(dealer.title).snippet(address).icon(markerIcon));

                // The marker id is the key that the info window listener uses to find the dealer.
                dealerMarkers.put(marker.getId(), dealer);
                mAllMarkers.add(marker);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // A category row opens the search screen for that category; any other parent is the places
        // list.
        if (parent == mCategoryList) {

            // On these API levels the MapView is detached and kept in mMapViewSaved before the
            // search screen opens, and onFragmentResume reattaches it.
            if (Build.VERSION.SDK_INT < 11) {
                mMapViewSaved = mMapView;
                mMapContainer.removeView(mMapView);
            }

            // Reduces the looping row to a category index; for example, with 4 categories, row 77
            // gives 77 % 4 = 1, the second category.
            int mIndex = position % mMacroCategories.size();
            MacroCategory macroCategorySelected = mMacroCategories.get(mIndex);

            mBaseActivity.addContent(SearchFragment.newInstance(mContext, macroCategorySelected.title, macroCategorySelected));

        } else {

            // loadData reads back these preference keys. Every value is committed on its own
            // editor.
            SharedPreferences pref = mContext.getSharedPreferences("userPreferences", Context.MODE_MULTI_PROCESS);
            if (position > 0) {

                // Subtracts 1 because position 0 is the header.
                Place place = mPlaces.get(position - 1);

                mCenterLatitude = place.location.getLatitude();
                mCenterLongitude = place.location.getLongitude();
                mCenterPointRadius = place.radius;
                mCenterPoint = new ParseGeoPoint(mCenterLatitude, mCenterLongitude);

                // Turning off myLocationPreference makes later loadData calls read this saved
                // centre, radius and title.
                pref.edit().putBoolean("myLocationPreference", false).commit();
                pref.edit().putString("mCenterLatitude", String.valueOf(mCenterLatitude)).commit();
                pref.edit().putString("mCenterLongitude", String.valueOf(mCenterLongitude)).commit();
                pref.edit().putString("mCenterPointRadius", String.valueOf(mCenterPointRadius)).commit();
                pref.edit().putString("mLocationTitle", place.title).commit();

                ParseInstallation currentInstallation = ParseInstallation.getCurrentInstallation();

                // Replaces the installation's stored coordinates with the new centre and saves
                // them in the background.
                if (currentInstallation.containsKey("latitude")) {
                    currentInstallation.remove("latitude");
                }

                if (currentInstallation.containsKey("longitude")) {
                    currentInstallation.remove("longitude");
                }


                currentInstallation.put("latitude", mCenterLatitude);
                currentInstallation.put("longitude", mCenterLongitude);

                currentInstallation.saveInBackground();

                mLocationTitle.setText(place.title);

                mSlidingUpPanelLayout.collapsePane();

            } else {

                // The header row switches to the device location; without a fix, updateMyLocation
                // keeps the previous centre.
                pref.edit().putBoolean("myLocationPreference", true).commit();
                updateMyLocation();
                mLocationTitle.setText(mContext.getResources().getString(R.string.lbl_my_position));

                mSlidingUpPanelLayout.collapsePane();
            }

            // Moves the camera to the new centre at zoom 13, only if the map exists.
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(mCenterLatitude, mCenterLongitude))
                    .zoom(13)
                    .build();

            if (checkReady()) {
                mMap.animateCamera(CameraUpdateFactory
                        .newCameraPosition(cameraPosition));
            }

            // Clearing both activity caches makes LoadDataTask and LoadBannersTask query again
            // around the new centre.
            mBaseActivity.mSavedMacroCategories = null;
            mBaseActivity.mSavedBanners = null;

            // Timers stop and the page index resets before the reload, so nothing slides through
            // the old rows.
            stopSlideList();
            stopLoopBanners();

            savedPagerPosition = 0;

            new LoadBannersTask().execute();
            // Passes the current row, although onPostExecute computes the row again from the
            // category count.
            new LoadDataTask(mCategoryList.getFirstVisiblePosition()).execute();
        }
    }

    /**
     * Pre-execute removes the markers when the category changed and moves the camera. Background
     * work fetches the category's dealers once, and post-execute loads the pin and markers only
     * for a changed category.
     */
    class CenterLocationOnMap extends AsyncTask<Void, String, Boolean> {
        Boolean result = true;

        public CenterLocationOnMap() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // When the same category is already drawn, its markers are kept and only the camera
            // moves.
            if (mMacroCategoryMap == null || !mMacroCategoryMap.equals(mMacroCategoryInLine)) {
                removeAllMarkers();
            }
            CameraPosition cameraPosition = new CameraPosition.Builder().target(
                    new LatLng(mCenterLatitude, mCenterLongitude)).zoom(13).build();
            if (checkReady()) {
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }

        @Override
        protected Boolean doInBackground(Void... _nothing) {

            try {
                if (checkReady()) {
                    // Dealers are cached on the category object, so each category is fetched once.
                    // An exception makes the result false and leaves the markers as they are.
                    if (mMacroCategoryInLine.dealers == null) {
                        mMacroCategoryInLine.dealers = Utility.getDealerByMacrocategory(
                                mMacroCategoryInLine, mCenterPoint, mCenterPointRadius);
                    }
                }

            } catch (Exception e) {
                result = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // mMacroCategoryMap is updated right after the image load starts, so a second run for
            // the same category draws nothing again; exceptions here are ignored.
            if (result && checkReady()) {
                try {
                    if (mMacroCategoryMap == null
                            || !mMacroCategoryMap.equals(mMacroCategoryInLine)) {
                        loadMarkersHttp(mMacroCategoryInLine);
                        mMacroCategoryMap = mMacroCategoryInLine;
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    private void updateMyLocation() {
        final Location location = mBaseActivity.getMyLocationAndUpdateit();
        // With no fix yet the centre keeps its previous value.
        if (location == null) {
            return;
        }
        // The device fix becomes the new centre with the default radius.
        mCenterLatitude = location.getLatitude();
        mCenterLongitude = location.getLongitude();
        mCenterPointRadius = mDefaultRadius;
        mCenterPoint = new ParseGeoPoint(mCenterLatitude, mCenterLongitude);

        ParseInstallation currentInstallation = ParseInstallation
                .getCurrentInstallation();

        if (currentInstallation.containsKey("latitude")) {
            currentInstallation.remove("latitude");
        }

        if (currentInstallation.containsKey("longitude")) {
            currentInstallation.remove("longitude");
        }

        currentInstallation.put("latitude", mCenterLatitude);
        currentInstallation.put("longitude", mCenterLongitude);

        currentInstallation.saveInBackground();
    }

    // ###### CARICAMENTO DEI DATI ######

    public void onEvent(BaseActivity.CenterPinOnMyLocation event) {
        // Reloads around the current centre; it does nothing while a load is running.
        loadData();
    }

    private void loadData() {

        // A call while LoadDataTask runs does nothing, since isLoading stays true until that
        // task's onPostExecute.
        if (!isLoading) {
            SharedPreferences pref = mContext.getSharedPreferences("userPreferences", Context.MODE_MULTI_PROCESS);

            // Uses either the device location or the last chosen place saved in preferences. With
            // nothing saved, the centre keeps its default and the radius is the default one.
            if (pref.getBoolean("myLocationPreference", false)) {
                mLocationTitle.setText(mContext.getResources().getString(R.string.lbl_my_position));
                updateMyLocation();
            } else {
                // Values were stored with String.valueOf, so Double.valueOf reads them back
                // exactly; the defaults are the current fields.
                mCenterLatitude = Double.valueOf(pref.getString("mCenterLatitude", String.valueOf(mCenterLatitude)));
                mCenterLongitude = Double.valueOf(pref.getString("mCenterLongitude", String.valueOf(mCenterLongitude)));
                mCenterPointRadius = Double.valueOf(pref.getString("mCenterPointRadius", String.valueOf(mDefaultRadius)));
                mCenterPoint = new ParseGeoPoint(mCenterLatitude, mCenterLongitude);

                mLocationTitle.setText(pref.getString("mLocationTitle", ""));
            }

            // Resets the page index before the lists refill.
            savedPagerPosition = 0;

            new LoadDataTask().execute();
        }
    }

    /**
     * Loads the category list, lays out both looping lists around it, and starts the offer loads.
     */
    private class LoadDataTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Starting row, which onPostExecute recomputes from the number of categories.
         */
        int mReselectListAtPosition = 140;

        public LoadDataTask() {
        }

        public LoadDataTask(int _reselectListAtPosition) {
            mReselectListAtPosition = _reselectListAtPosition;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Utility.log("onPreExecute 1");

            // isLoading blocks a second loadData while this task runs. It is cleared when the
            // task ends, whether categories were found or not.
            isLoading = true;
            mPagerList.setVisibility(View.INVISIBLE);
            mCategoryList.setVisibility(View.GONE);
            mTxtNotFound.setVisibility(View.GONE);

            if (!isMapOpen) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
            Utility.log("onPreExecute 2");
        }

        @Override
        protected Boolean doInBackground(Void... _nothing) {
            Utility.log("INIZIO");
            boolean result = true;

            // The activity's cached list is reused, so only the first load, or one after a place
            // change, queries the server.
            if (mBaseActivity.mSavedMacroCategories != null) {
                mMacroCategories = mBaseActivity.mSavedMacroCategories;
            } else {
                mMacroCategories = Utility.getOnlyMacrocategories(
                        mCenterPoint, mCenterPointRadius);
                mBaseActivity.mSavedMacroCategories = mMacroCategories;
            }

            Utility.log("FINE");
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            Utility.log("onPostExecute 1");
            if (result) {

                if (mMacroCategories != null && mMacroCategories.size() > 0) {

                    Utility.log("onPostExecute 2");
                    mMacroCategoryInLine = mMacroCategories.get(0);

                    mCategoryAdapter.setCategories(mMacroCategories);
                    mPagerAdapter.setCategories(mMacroCategories);

                    // Starts deep inside the loop, at a row that maps to the first category. For
                    // example, with 4 categories, 4 * 20 - 4 + 1 = 77, and the scroll listener
                    // maps row 77 to (77 - 1) % 4 = 0.
                    mReselectListAtPosition = mMacroCategories.size()
                            * 20
                            - mMacroCategories.size() + 1;
                    mCategoryList.setSelection(mReselectListAtPosition);

                    mPagerList.setVisibility(View.VISIBLE);
                    mCategoryList.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                    // Clears the load guard on this path; the else branch below does the same.
                    isLoading = false;

                    // Controllo se si trova in modalità mappa
                    if (isMapOpen) {
                        new CenterLocationOnMap().execute();
                    }

                    startSlideList();

                } else {
                    mTxtNotFound.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                    isLoading = false;
                }
            }

            Utility.log("onPostExecute 3");

            // Runs one offer load per category; none when no categories were found.
            // mMacroCategories is null when a place choice cleared the activity's cache while
            // doInBackground read it.
            if (mMacroCategories != null) {
                // Each task gets the index of the category whose offers it fetches.
                for (int i = 0; i < mMacroCategories.size(); i++) {
                    new LoadOffersTask(i).execute();
                }
            }

        }
    }

    /**
     * Fetches the offers of one category and puts the result back at its index.
     */
    private class LoadOffersTask extends AsyncTask<Void, Void, Boolean> {

        int mIndex = 0;
        MacroCategory macroCategoryTemp;
        // The list this task loads for; a later load replaces mMacroCategories with a new list.
        ArrayList<MacroCategory> mCategories = mMacroCategories;

        public LoadOffersTask() {
        }

        public LoadOffersTask(int _index) {
            mIndex = _index;
        }

        @Override
        protected Boolean doInBackground(Void... _nothing) {
            boolean result = true;

            // Queries with the shared centre and radius as they are when the task runs. The
            // returned category replaces the entry at mIndex.
            macroCategoryTemp = Utility.getOffersByMacroCategory(mCenterPoint,
                    mCenterPointRadius, mCategories.get(mIndex));

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Replaces the category in place by index, only while the list on screen is still the
            // one this task started for. A task of an earlier load leaves the new list alone.
            if (result && mCategories == mMacroCategories) {
                // Each finished category refreshes both adapters, so offers appear one category at
                // a time.
                mMacroCategories.set(mIndex, macroCategoryTemp);
                mCategoryAdapter.setCategories(mMacroCategories);

                mPagerAdapter.setCategories(mMacroCategories);

                // The task for the last index starts the places and banner loads.
                if (mIndex == (mMacroCategories.size() - 1)) {
                    new LoadPlaceTask().execute();
                    new LoadBannersTask().execute();
                }
            }

        }
    }

    /**
     * Reads every Place object, builds Place models and hands them to the places adapter.
     */
    private class LoadPlaceTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... _nothing) {

            boolean result = true;

            Utility.log("sto per prelevare le location");

            try {
                ParseQuery<ParseObject> placeQuery = new ParseQuery<>("Place");
                placeQuery.setCachePolicy(mCachePolicy);
                placeQuery.setMaxCacheAge(Utility.mMaxCacheAge);

                // Policy and maximum age decide whether the cached result or the network answers.
                List<ParseObject> placeArray = placeQuery.find();
                Utility.log("location prelevate");
                mPlaces = new ArrayList<>();
                for (ParseObject place : placeArray) {

                    // A place without a radius uses mDefaultRadius.
                    Place newPlace = Place.newInstance((String) place.get("title"), (ParseGeoPoint) place.get("location"), place.getNumber("radius") != null ? place.getDouble("radius") : mDefaultRadius);

                    mPlaces.add(newPlace);

                }
                // Sorted by Place's own ordering before display.
                Collections.sort(mPlaces);

            } catch (ParseException e) {
                Utility.log("errore: " + e.getMessage());
            }

            Utility.log("location prelevate");
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Utility.log("location assegno step 1");
            if (result) {
                Utility.log("location assegno step 2");
                mPlaceAdapter.setPlaces(mPlaces);
            }
        }
    }

    /**
     * An offer that refers to a dealer opens the dealer detail, and any other offer opens the deal
     * detail as a dialog.
     */
    public void onEvent(OfferPagerAdapter.LoadOfferEvent event) {
        if (event.offer.referenceObjectType == Offer.OBJECT_TYPE_DEALER) {
            mBaseActivity.addContent(DealerDetailFragment.newInstance(
                    mContext, event.offer.referenceObjectId));
        } else {
            DealDetailFragment dealDetailFragment = DealDetailFragment
                    .newInstance(mContext, event.offer.referenceObjectId, true);
            dealDetailFragment
                    .show(mBaseActivity.getSupportFragmentManager(), "dealDetail");
        }
    }

    /**
     * Starts a fresh Timer, and slideList schedules its first tick.
     */
    public void startSlideList() {
        // Cancels any previous Timer before the new one, so calling this twice leaves one
        // slideshow chain running.
        stopSlideList();
        slideshowTimer = new Timer();
        slideList();
    }

    /**
     * Also resets the page index, so the next slideshow starts at page 0.
     */
    public void stopSlideList() {
        savedPagerPosition = 0;
        if (slideshowTimer != null) {
            slideshowTimer.cancel();
            slideshowTimer = null;
        }
    }

    /**
     * Each tick schedules the next one by calling slideList again, so one chain runs until
     * stopSlideList nulls the timer. The delay is 3500 ms, or 7000 ms below API 11.
     */
    public void slideList() {

        int interval = 3500;
        if (Build.VERSION.SDK_INT < 11) {
            interval = 7000;
        }

        if (slideshowTimer == null)
            return;

        slideshowTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread; for example, with row 77 first visible,
                // currentListPosition is 76.
                int currentListPosition = mCategoryList
                        .getFirstVisiblePosition() - 1;

                MacroCategory macroCategory = (MacroCategory) mCategoryAdapter
                        .getItem(currentListPosition);
                if (macroCategory == null)
                    return;

                // A category without offers moves the list on at once.
                if (macroCategory.offers == null
                        || (macroCategory.offers != null && macroCategory.offers
                        .size() == 0)) {
                    savedPagerPosition = 0;
                    moveList(currentListPosition);
                } else {
                    // For example, with 3 offers, the next ticks show pages 1 and 2, and the third
                    // resets to 0 and moves the list.
                    savedPagerPosition++;
                    if (savedPagerPosition < macroCategory.offers.size())
                        movePager(savedPagerPosition);
                    else {
                        savedPagerPosition = 0;
                        moveList(currentListPosition);
                    }
                }

                // Chains the next tick; this returns at once if the timer was stopped.
                slideList();
            }
        }, interval);
    }

    /**
     * Posted to the list, so the scroll runs on the main thread. It brings _position to the top
     * over 2000 ms, or jumps there below API 11.
     */
    public void moveList(final int _position) {
        mCategoryList.post(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {

                if (Build.VERSION.SDK_INT >= 11) {
                    // via newer framework API
                    mCategoryList.smoothScrollToPositionFromTop(_position, 0,
                            2000);
                } else {
                    // via compatibility
                    mCategoryList.setSelection(_position);
                }
            }
        });
    }

    /**
     * Posted to the main thread. It turns the pager of the lowest visible pager-list row to
     * _position with animation.
     */
    public void movePager(final int _position) {

        mCategoryList.post(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {

                // Subtracting the first visible position turns the adapter position of the last
                // visible row into its child index.
                View view = mPagerList.getChildAt(mPagerList
                        .getLastVisiblePosition() - mPagerList.getFirstVisiblePosition());

                ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager);

                viewPager.setCurrentItem(_position, true);
            }
        });
    }

    // *** BANNER ***

    public void startLoopBanners() {
        // Requires mBanners to be set, which LoadBannersTask does before calling this. The
        // previous timer is cancelled first.
        stopLoopBanners();
        // With no banners, the container stays hidden and no timer is made.
        if (mBanners.size() > 0) {
            bannerTimer = new Timer();
            // Shows the first banner now; refreshBanner chains the rest.
            refreshBanner(0);
            mBannerContainer.setVisibility(View.VISIBLE);
        } else {
            mBannerContainer.setVisibility(View.GONE);
        }
    }

    public void stopLoopBanners() {
        if (bannerTimer != null) {
            bannerTimer.cancel();
            bannerTimer = null;
        }
    }

    /**
     * Shows the banner at position and schedules the next one. Positions out of range do nothing.
     */
    public void refreshBanner(final int position) {

        if (mBanners == null)
            return;

        if (mBanners.size() == 0 || position >= mBanners.size())
            return;

        final Banner banner = mBanners.get(position);
        mBaseActivity.runOnUiThread(new Runnable() {
            public void run() {
                mImageLoader.displayImage(banner.imageFile.getUrl(), mBannerImage, uilOptions, mAnimateListener);
                mInLineBanner = banner;
            }
        });

        // Without a running timer, the banner is shown once and no rotation follows.
        if (bannerTimer == null) return;

        // rotationPeriod is in seconds. For example, a value of 5 gives a 5000 ms delay before the
        // next banner, shown on the UI thread only if this timer is still the current one.
        final Timer timer = bannerTimer;
        bannerTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mBaseActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Timer.cancel does not stop a task already running or a runnable already
                        // posted, so a stale chain ends here.
                        if (timer != bannerTimer)
                            return;

                        int nextPos = position + 1;
                        // Wraps to the first banner; with one banner, the same banner is reloaded
                        // every period.
                        if (nextPos == mBanners.size())
                            nextPos = 0;

                        refreshBanner(nextPos);
                    }
                });
            }
        }, 1000 * banner.rotationPeriod);
    }

    /**
     * A page the user swiped to becomes the slideshow position, so the next tick continues from
     * it.
     */
    public void onEvent(PagerAdapter.ChangePageEvent event) {
        savedPagerPosition = event.pageSelected;
    }

    /**
     * Static, so it holds no reference to the fragment. The same instance serves every banner
     * load.
     */
    private static class AnimateDisplayListener extends SimpleImageLoadingListener {

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason reason) {
            super.onLoadingFailed(imageUri, view, reason);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            ImageView mImgView = (ImageView) view;
            if (loadedImage != null) {
                // Fades the loaded image in over one second.
                FadeInBitmapDisplayer.animate(mImgView,
                        1000);

                // Sets the view height so the image keeps its aspect ratio at the view's width;
                // for example, a 720 px wide view and a 600 x 150 image give ratio 1.2 and height
                // 180.
                double viewWidth = mImgView.getWidth();
                double imageHeight = loadedImage.getHeight();
                double imageWidth = loadedImage.getWidth();
                double ratio = viewWidth / imageWidth;
                double height = imageHeight * ratio;

                ViewGroup.LayoutParams lp = mImgView.getLayoutParams();
                lp.height = (int) height;

            }
        }

    }

    /**
     * Loads banners around the centre, keeps those in the section's priority range and starts the
     * rotation.
     */
    private class LoadBannersTask extends AsyncTask<Void, Void, Boolean> {
        // Filled in the background and set as mBanners on the UI thread once complete, so no
        // rotation reads a growing list.
        ArrayList<Banner> sectionBanners = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... _nothing) {
            boolean result = true;
            ArrayList<Banner> banners;
            // Reuses the activity's cache unless a place change cleared it.
            if (mBaseActivity.mSavedBanners != null) {
                banners = mBaseActivity.mSavedBanners;
            } else {
                banners = Utility.getBanners(mCenterPoint, mCenterPointRadius);
                mBaseActivity.mSavedBanners = banners;
            }

            for (Banner banner : banners) {

                // Both bounds are inclusive.
                if (banner.priorityType >= mMinSectionBannerPriorityType
                        && banner.priorityType <= mMaxSectionBannerPriorityType) {
                    sectionBanners.add(banner);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // mBanners is assigned even when the fragment is paused, so onResume can start the
            // rotation from it.
            mBanners = sectionBanners;
            // A task that ends after onPause starts no timer; onResume starts it.
            if (result && isResumed()) {
                startLoopBanners();
            }

        }
    }
}
