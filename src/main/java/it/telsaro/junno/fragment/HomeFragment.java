/*
 * Shows the home screen: a list of macro categories found around a centre point, a map of one
 * category's dealers, and a rotating banner strip. loadData picks the centre from the device
 * location or from saved preferences, then LoadDataTask fetches the categories, one LoadOffersTask
 * runs per category, and the task for the last index starts LoadBannersTask, whose result feeds
 * the startLoopBanners/refreshBanner timer loop. In map mode, each category picked from the action
 * bar list runs CenterLocationOnMap, which fetches that category's dealers once and adds markers
 * when the pin icon image arrives. The centre fields are shared by every task, so they are set
 * before any task starts. EventBus events that switch views or open offers are delivered between
 * onResume and onPause.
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
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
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
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;

import de.greenrobot.event.EventBus;

import it.telsaro.junno.R;
import it.telsaro.junno.activity.BaseActivity;
import it.telsaro.junno.adapter.HomeAdapter;
import it.telsaro.junno.adapter.MacroCategoryAbsAdapter;
import it.telsaro.junno.adapter.OfferPagerAdapter;
import it.telsaro.junno.analytics.AnalyticsCore;
import it.telsaro.junno.components.CustomListView;
import it.telsaro.junno.components.CustomTouchListener;
import it.telsaro.junno.core.Utility;
import it.telsaro.junno.model.Banner;
import it.telsaro.junno.model.Dealer;
import it.telsaro.junno.model.MacroCategory;
import it.telsaro.junno.model.Offer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements CustomTouchListener so that touching the category list pauses the adapter's sliding
 * rows and releasing it resumes them.
 */
public class HomeFragment extends BaseFragment implements CustomTouchListener {
    private CustomListView mCategoryList;
    private HomeAdapter mHomeAdapter;
    private ProgressBar mProgressBar;
    private TextView mTxtNotFound;

    private BaseActivity mBaseActivity;
    private Context mContext;
    private ArrayList<MacroCategory> mMacroCategories;

    /**
     * True from LoadDataTask.onPreExecute until categories arrive; it keeps loadData from starting
     * a second load and tells showMap and showList whether the progress bar must be hidden or
     * shown again.
     */
    private boolean isLoading = false;
    /**
     * Records which view is showing; the resume methods restore the matching menu type from it,
     * and LoadDataTask uses it to decide on the progress bar and on centring the map.
     */
    private boolean isMapOpen = false;


    RelativeLayout mBannerContainer;
    ImageView mBannerImage;
    ArrayList<Banner> mBanners;
    ImageLoader mImageLoader;
    AnimateDisplayListener mAnimateListener ;
    DisplayImageOptions uilOptions;

    ImageView mImgPinMacrocategory;
    Bitmap mMapPinMacroCategory;
    RelativeLayout mListCategoryContainer;
    RelativeLayout mMapContainer;
    MapView mMapView;
    MapView mMapViewSaved;
    GoogleMap mMap;
    /**
     * Default centre and radius, used until loadData replaces them; mCenterPoint mirrors the
     * latitude and longitude and is rebuilt whenever they change, because every query is made with
     * it.
     */
    double mCenterLatitude = 40.717366;
    double mCenterLongitude = -74.003627;
    double mDefaultRadius = 100;
    double mCenterPointRadius = mDefaultRadius;
    ParseGeoPoint mCenterPoint = new ParseGeoPoint(mCenterLatitude, mCenterLongitude);
    /**
     * Markers currently on the map, kept so removeAllMarkers can take them off when another
     * category is chosen.
     */
    ArrayList<Marker> mAllMarkers = new ArrayList<Marker>();
    /**
     * Category chosen for the map: set to the first category by LoadDataTask and to the picked
     * item by the navigation list.
     */
    MacroCategory mMacroCategoryInLine = null;
    /**
     * Category whose markers are drawn; CenterLocationOnMap compares it with mMacroCategoryInLine
     * to decide whether markers are cleared and rebuilt.
     */
    MacroCategory mMacroCategoryMap = null;
    /**
     * Stays true until a load has been started, so only the first CenterPinOnMyLocation event
     * triggers loadData.
     */
    Boolean mCenterMyLocationFirstTime = true;

    /**
     * Maps each marker id to its dealer so the info window click can open that dealer; rebuilt by
     * every loadMarkers call.
     */
    Map<String, Dealer> dealerMarkers;

    /**
     * Banner on screen now; the banner click reads its target when the delayed click runs.
     */
    Banner mInLineBanner;
    Timer bannerTimer = null;

    /**
     * Inclusive priority range: LoadBannersTask keeps a banner whose priorityType lies between
     * these bounds, either bound included.
     */
    int mMinSectionBannerPriorityType = Banner.PRIORITY_BASIC;
    int mMaxSectionBannerPriorityType = Banner.PRIORITY_GOLD;


    /**
     * Fills fields that onCreateView relies on before the fragment is attached; onCreateView falls
     * back to the application context when mContext is null. Images are cached in memory and on
     * disc and decoded as RGB_565, two bytes per pixel instead of four for ARGB_8888, and scaled
     * exactly to the target view.
     */
    public static HomeFragment newInstance(Context context) {
        HomeFragment fragment = new HomeFragment();
        fragment.mContext = context;
        fragment.getFragmentActionBar().setTitle(context.getString(R.string.lbl_home));
        fragment.mImageLoader = ImageLoader.getInstance();

        fragment.uilOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
        return fragment;
    }

    Bundle mBundle;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if(mContext==null)
            mContext = getActivity().getApplicationContext();

        AnalyticsCore.trackHome(mContext);

        View view = inflater.inflate(R.layout.home, null);

        mBaseActivity = (BaseActivity) getActivity();
        // The view starts in list mode, so both the activity and the fragment's action bar get the
        // list menu.
        mBaseActivity.setOptionMenu(BaseActivity.MENU_LIST);
        getFragmentActionBar().setMenuType(BaseActivity.MENU_LIST);

        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mCategoryList = (CustomListView) view.findViewById(R.id.categoryList);

        mHomeAdapter = new HomeAdapter(mContext, mBaseActivity);
        mCategoryList.setAdapter(mHomeAdapter);
        // Touches on the list call back onActionDown and onActionUp.
        mCategoryList.setCustomListViewTouchListener(this);

        mMapView = (MapView) view.findViewById(R.id.map);
        mMapContainer = (RelativeLayout) view.findViewById(R.id.mapContainer);

        // MapView.onCreate must run before the map is used; a failure is only printed so the rest
        // of the view is still built.
        try {
            mMapView.onCreate(mBundle);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after onCreate on the MapView, since it asks that view for its map.
        setUpMapIfNeeded(view);

        mImgPinMacrocategory = (ImageView) view.findViewById(R.id.imgPinMacrocategory);



        mTxtNotFound = (TextView) view.findViewById(R.id.txtNotFound);

        //Banners
        mBannerContainer = (RelativeLayout) view.findViewById(R.id.bannerContainer);

        // The click posts a runnable that runs 100 ms later and reads mInLineBanner only then, so
        // the banner on screen at that moment decides the target.
        mBannerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Delay click events
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A banner with no URL opens the detail of its target dealer; one with a
                        // URL opens the website; each case is tracked under the matching id or
                        // URL.
                        if (TextUtils.isEmpty(mInLineBanner.targetURL)) {
                            mBaseActivity.addContent(DealerDetailFragment.newInstance(mContext, mInLineBanner.targetDealer.getObjectId()));
                            AnalyticsCore.trackBanner(mContext, mInLineBanner.targetDealer.getObjectId());
                        }
                        else {
                            Utility.clickOnWebsite(mContext,  mInLineBanner.targetURL);
                            AnalyticsCore.trackBanner(mContext,  mInLineBanner.targetURL);
                        }
                    }
                }, 100);
            }
        });
        // Hidden until startLoopBanners finds at least one banner.
        mBannerContainer.setVisibility(View.GONE);
        mBannerImage = (ImageView) view.findViewById(R.id.bannerImage);

        mAnimateListener = new AnimateDisplayListener();

        mListCategoryContainer = (RelativeLayout) view.findViewById(R.id.listCategoryContainer);

        // With Google services connected the data loads at once and the first-time flag is
        // cleared, so a later CenterPinOnMyLocation event does not load again; otherwise loading
        // waits for that event.
        if(mBaseActivity
                .servicesConnected()) {
            mCenterMyLocationFirstTime = false;
            loadData();
        }

        return view;
    }

    /**
     * First delivery starts the load; later events are ignored.
     */
    public void onEvent(BaseActivity.CenterPinOnMyLocation event) {
        if(mCenterMyLocationFirstTime) {
            loadData();
            mCenterMyLocationFirstTime = false;
        }
    }

    /**
     * Dealer offers push the dealer detail into the activity content; any other type opens the
     * deal detail as a dialog tagged "dealDetail".
     */
    public void onEvent(OfferPagerAdapter.LoadOfferEvent offerEvent) {

        if(offerEvent.offer.referenceObjectType == Offer.OBJECT_TYPE_DEALER) {
            mBaseActivity.addContent(DealerDetailFragment.newInstance(mContext, offerEvent.offer.referenceObjectId));
        }
        else {
            DealDetailFragment.newInstance(mContext, offerEvent.offer.referenceObjectId, true).show(mBaseActivity.getSupportFragmentManager(), "dealDetail");
        }
    }

    public void onEvent(BaseActivity.ChangeOfferViewType changeOfferEvent) {
        // Switching is ignored until at least one category is loaded, since the map's navigation
        // list is built from mMacroCategories.
        if(mMacroCategories!=null && mMacroCategories.size()>0)
        switch (changeOfferEvent.offerViewType) {
            case MAP:
                showMap();
                break;
            case LIST:
                showList();
                break;
        }
    }

    /**
     * Pauses the sliding rows, switches to the map menu with an empty title, and installs list
     * navigation over the categories; each picked item becomes mMacroCategoryInLine and runs
     * CenterLocationOnMap. Returning false from the callback reports the event as not handled.
     */
    public void showMap() {
        mHomeAdapter.pauseAllSlideList();
        isMapOpen = true;
        mBaseActivity.setOptionMenu(BaseActivity.MENU_MAP);

        this.getFragmentActionBar().setMenuType(BaseActivity.MENU_MAP);
        getFragmentActionBar().setTitle("");
        mBaseActivity.restoreActionBar(getFragmentActionBar());

        MacroCategoryAbsAdapter categories = new MacroCategoryAbsAdapter(mContext);
        categories.setCategories(mMacroCategories);


        mBaseActivity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        mBaseActivity.getSupportActionBar().setListNavigationCallbacks(categories, new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int item, long itemId) {
                mMacroCategoryInLine = mMacroCategories.get(item);

                new CenterLocationOnMap().execute();

                return false;
            }
        });


        // From API 11 the list container slides down by its own height over 700 ms, uncovering the
        // map; older versions simply hide it.
        if (Build.VERSION.SDK_INT >= 11) {
            ObjectAnimator anim;
            anim = ObjectAnimator.ofFloat(mListCategoryContainer, "translationY", 0, mListCategoryContainer.getHeight()).setDuration(700);
            anim.setInterpolator(new DecelerateInterpolator(2));
            anim.start();
        }
        else {
            mListCategoryContainer.setVisibility(View.GONE);
        }

        mMapView.setVisibility(View.VISIBLE);

        // The map covers the list, so a running load's progress bar is hidden; showList shows it
        // again.
        if(isLoading) {
            mProgressBar.setVisibility(View.GONE);
        }

        // Centres the map on the current category as soon as it opens.
        new CenterLocationOnMap().execute();
    }

    /**
     * Reverses showMap: resumes the sliding rows, restores the list menu and title, and turns off
     * list navigation.
     */
    public void showList() {
        mHomeAdapter.resumeAllSlideList();
        isMapOpen = false;
        mBaseActivity.setOptionMenu(BaseActivity.MENU_LIST);
        this.getFragmentActionBar().setMenuType(BaseActivity.MENU_LIST);
        getFragmentActionBar().setTitle(mContext.getString(R.string.lbl_home));
        mBaseActivity.restoreActionBar(getFragmentActionBar());

        mBaseActivity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        if (Build.VERSION.SDK_INT >= 11) {
            ObjectAnimator anim;
            // Slides the list back from its height to zero; the map view is hidden only in
            // onAnimationEnd so it stays visible beneath the moving list.
            anim = ObjectAnimator.ofFloat(mListCategoryContainer, "translationY", mListCategoryContainer.getHeight(), 0).setDuration(700);
            anim.setInterpolator(new DecelerateInterpolator(3));
            anim.start();
            anim.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {

                }

                @Override
                public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
                    mMapView.setVisibility(View.GONE);

                    if(isLoading) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {

                }

                @Override
                public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {

                }
            });
        }
        else {

            mListCategoryContainer.setVisibility(View.VISIBLE);
        }


    }


    /**
     * Does nothing while a load runs. With myLocationPreference set, the centre comes from the
     * device; otherwise it comes from saved preferences. Either way LoadDataTask then queries with
     * the resulting centre.
     */
    private void loadData() {
        if(!isLoading) {
            SharedPreferences prefs = mContext.getSharedPreferences("userPreferences", Context.MODE_MULTI_PROCESS);
            if(prefs.getBoolean("myLocationPreference", false)){
                updateMyLocation();
            } else {
                // Saved coordinates are stored as strings; a missing key keeps the default centre
                // and gives the default radius of 100.
                mCenterLatitude =  Double.valueOf(prefs.getString("mCenterLatitude", String.valueOf(mCenterLatitude)));
                mCenterLongitude = Double.valueOf(prefs.getString("mCenterLongitude", String.valueOf(mCenterLongitude)));
                mCenterPointRadius = Double.valueOf(prefs.getString("mCenterPointRadius", String.valueOf(mDefaultRadius)) );
                mCenterPoint = new ParseGeoPoint(mCenterLatitude, mCenterLongitude);
            }

            new LoadDataTask().execute();
        }
    }

    /**
     * When the activity returns no location, the previous centre and radius stay. Otherwise the
     * radius goes back to the default and the coordinates are also stored on the current Parse
     * installation, saved in the background.
     */
    private void updateMyLocation() {
        Location loc = mBaseActivity
                .getMyLocationAndUpdateit();

        if (loc != null) {
            mCenterLatitude = loc.getLatitude();
            mCenterLongitude = loc.getLongitude();
            mCenterPointRadius = mDefaultRadius;
            mCenterPoint = new ParseGeoPoint(mCenterLatitude, mCenterLongitude);

            ParseInstallation mInstallation = ParseInstallation.getCurrentInstallation();

            if (mInstallation.containsKey("latitude"))
                mInstallation.remove("latitude");

            if (mInstallation.containsKey("longitude"))
                mInstallation.remove("longitude");

            mInstallation.put("latitude", mCenterLatitude);
            mInstallation.put("longitude", mCenterLongitude);
            mInstallation.saveInBackground();
        }
    }

    /**
     * Unregisters from EventBus so no view-switch or offer event arrives while paused, and stops
     * the banner timer so no rotation runs in the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
        EventBus.getDefault().unregister(this);
        mHomeAdapter.pauseAllSlideList();
        stopLoopBanners();
    }

    /**
     * Registers for EventBus events again and restores the menu type for whichever view was open.
     */
    @Override
    public void onResume() {
        super.onResume();
        Utility.log("ON RESUME DI OFFERS");
        mMapView.onResume();
        EventBus.getDefault().register(this);
        if(isMapOpen){
            mBaseActivity.setOptionMenu(BaseActivity.MENU_MAP);
            this.getFragmentActionBar().setMenuType(BaseActivity.MENU_MAP);
        }else{
            mBaseActivity.setOptionMenu(BaseActivity.MENU_LIST);
            this.getFragmentActionBar().setMenuType(BaseActivity.MENU_LIST);
        }
        if(mHomeAdapter!=null)
            mHomeAdapter.resumeAllSlideList();
        // onPause stopped the rotation; the banners already loaded rotate again.
        if(mBanners!=null)
            startLoopBanners();
    }

    /**
     * Pauses nothing, only resumes: restarts the sliding rows and the MapView and restores the
     * menu type. On pre-11 devices a MapView held in mMapViewSaved is put back into the map
     * container and the reference cleared.
     */
    @Override
    public void onFragmentResume() {
        super.onFragmentResume();

        mHomeAdapter.resumeAllSlideList();
        if(Build.VERSION.SDK_INT<11 && mMapViewSaved != null) {
            mMapView = mMapViewSaved;
            mMapContainer.addView(mMapView);
            mMapViewSaved = null;
        }
        mMapView.onResume();

        if(isMapOpen) {
            mBaseActivity.setOptionMenu(BaseActivity.MENU_MAP);
            this.getFragmentActionBar().setMenuType(BaseActivity.MENU_MAP);
        } else {
            mBaseActivity.setOptionMenu(BaseActivity.MENU_LIST);
            this.getFragmentActionBar().setMenuType(BaseActivity.MENU_LIST);
        }

    }

    /**
     * MapView.onDestroy is forwarded before the sliding rows are stopped and the fragment is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        mMapView.onDestroy();

        mHomeAdapter.stopAllSlideList();
        super.onDestroy();
    }

    /**
     * A fresh Timer is created on each start, after the previous one is cancelled, so only one
     * timer rotates.
     */
    public void startLoopBanners() {
        // Cancelling first means a restart always begins again at banner 0.
        stopLoopBanners();
        if(mBanners !=null && mBanners.size() > 0) {
            bannerTimer = new Timer();
            // bannerTimer is already set here, so refreshBanner both shows banner 0 and schedules
            // the next one.
            refreshBanner(0);
            mBannerContainer.setVisibility(View.VISIBLE);
        } else
            mBannerContainer.setVisibility(View.GONE);
    }

    /**
     * Setting bannerTimer to null also makes a pending rotation fail its timer check and keeps
     * refreshBanner from scheduling more.
     */
    public void stopLoopBanners() {
        if(bannerTimer !=null){
            bannerTimer.cancel();
            bannerTimer = null;
        }
    }

    /**
     * Returns without effect for a null list or a position outside it; otherwise shows the banner
     * at position and, while a timer exists, schedules the next.
     */
    public void refreshBanner(final int position) {
        if(mBanners ==null)
            return;

        if(mBanners.size()==0 || position >=mBanners.size())
            return;

        final Banner banner =  mBanners.get(position);

        // Runs on the UI thread (the timer posts each rotation there), so this shows the banner at once.
        mBaseActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("DEV_BANNER","url: " + banner.imageFile.getUrl());

                mImageLoader.displayImage(banner.imageFile.getUrl(), mBannerImage, uilOptions,mAnimateListener);
                mInLineBanner = banner;
            }
        });

        if(bannerTimer == null) return;

        // Each pass schedules only the next one-shot task, so the loop runs only while bannerTimer
        // is set; rotationPeriod is in seconds, e.g. 5 becomes a 5000 ms delay. The next banner is
        // shown on the UI thread, and only if this timer was not stopped or replaced meanwhile.
        final Timer timer = bannerTimer;
        bannerTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mBaseActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(timer != bannerTimer)
                            return;
                        // Wraps around: with 3 banners, position 2 gives i = 3, which equals the
                        // size, so rotation restarts at 0.
                        int i = position + 1;
                        if(i==mBanners.size())
                            i=0;

                        refreshBanner(i);
                    }
                });
            }
        }, banner.rotationPeriod * 1000);
    }

    /**
     * Fades each loaded banner in over 1000 ms and sets the view's height to keep the image's
     * aspect ratio at the view's current width; load failures only reach the superclass.
     */
    private static class AnimateDisplayListener extends SimpleImageLoadingListener {

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            super.onLoadingFailed(imageUri, view, failReason);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            ImageView imageView = (ImageView) view;
            if (loadedImage != null) {
                FadeInBitmapDisplayer.animate(imageView, 1000);

                // Example: a view 720 px wide and an image 360 x 100 give ratio 2.0 and a height
                // of 200 px.
                double ratio = (double) imageView.getWidth() / (double) loadedImage.getWidth();
                imageView.getLayoutParams().height = (int) (ratio * loadedImage.getHeight());

            }
        }
    }

    /**
     * Runs only while mMap is null. MapsInitializer.initialize prepares the Maps factories such as
     * BitmapDescriptorFactory and CameraUpdateFactory; setUpMap runs only when a map was obtained.
     */
    private void setUpMapIfNeeded(View view) {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the MapView.
            mMap = ((MapView) view.findViewById(R.id.map))
                    .getMap();

            try {
                GoogleMapOptions options = new GoogleMapOptions();
                options.zOrderOnTop(true);

                SupportMapFragment.newInstance(options);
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

    /**
     * Clears the map, sets the normal map type, and makes an info window click open the dealer
     * found for that marker's id in dealerMarkers.
     */
    private void setUpMap() {
        mMap.clear();

        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        mMap.setOnInfoWindowClickListener(
                new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        Dealer dealer = dealerMarkers.get(marker.getId());
                        mBaseActivity.addContent(DealerDetailFragment.newInstance(mContext, dealer.objectId));
                    }
                }
        );

        // The layout listener removes itself on its first call; from Jelly Bean the method is
        // removeOnGlobalLayoutListener, while older versions have only
        // removeGlobalOnLayoutListener.
        if (mMapView.getViewTreeObserver().isAlive()) {
            mMapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                @SuppressLint("NewApi")
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mMapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        mMapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }
    }

    /**
     * True only when a map was obtained; camera moves, dealer queries and markers are skipped
     * otherwise.
     */
    private boolean checkReady() {
        if (mMap == null) {
            return false;
        }
        return true;
    }

    /**
     * Takes every marker off the map, then starts an empty list.
     */
    private void removeAllMarkers() {
        for(int i=0;i<mAllMarkers.size();i++) {
            mAllMarkers.get(i).remove();
        }
        mAllMarkers = new ArrayList<Marker>();
    }

    /**
     * Loads the category's pin icon into the hidden image view; markers are added only when
     * loading completes, so a failed or cancelled load leaves the map without markers.
     */
    private void loadMarkersHttp(final MacroCategory pMacroCategory) {
        mImageLoader.displayImage(pMacroCategory.macroCategoryFiles.mapPinIcon, mImgPinMacrocategory, uilOptions,
                new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        mMapPinMacroCategory = loadedImage;
                        loadMarkers(pMacroCategory, mMapPinMacroCategory);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
    }

    /**
     * Dealers are read from mMacroCategoryInLine as it stands when the icon finishes loading.
     * dealerMarkers is replaced before the null check, so even an early return empties the lookup
     * used by info window clicks.
     */
    private void loadMarkers(MacroCategory pMacroCategory, Bitmap loadedImage) {


        dealerMarkers = new HashMap<String, Dealer>();
        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(loadedImage);

        // The dealers are null when their query failed.
        if(mMacroCategoryInLine==null || mMacroCategoryInLine.dealers==null)
            return;

        for(Dealer dealer : mMacroCategoryInLine.dealers) {
            // Dealers without a location get no marker.
            if(dealer.location!=null) {
                String address = Utility.getDealerAddress(dealer);

                Marker dealerMarker = mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(dealer.location.getLatitude(), dealer.location.getLongitude()))
                        .title(dealer.title)
                        .snippet(address)
                        .icon(icon));

                dealerMarkers.put(dealerMarker.getId(),dealer);
                mAllMarkers.add(dealerMarker);
            }
        }



    }

    /**
     * Pressing the list stops the rows from sliding on their own while the user scrolls.
     */
    @Override
    public void onActionDown() {
        Log.d("MotionEvent - Lista", "Action Down");
        mHomeAdapter.pauseAllSlideList();
    }

    @Override
    public void onActionUp() {
        Log.d("MotionEvent - Lista", "Action Up");
        mHomeAdapter.resumeAllSlideList();
    }



    /**
     * Moves the camera to the centre and shows the current category's dealers. The UI-thread steps
     * clear markers when the category changed; the background step fetches dealers once; the
     * result step loads the pin icon and markers.
     */
    class CenterLocationOnMap extends AsyncTask<Void, String, Boolean> {
        Boolean result = true;

        public CenterLocationOnMap() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(mMacroCategoryMap== null || !mMacroCategoryMap.equals(mMacroCategoryInLine)){
                removeAllMarkers();
            }

            // CameraPosition takes target, zoom, tilt and bearing: zoom 13 with no tilt and no
            // rotation.
            CameraPosition position = new CameraPosition(new LatLng(mCenterLatitude, mCenterLongitude), 13, 0, 0);
            if(checkReady())
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Dealers are fetched only while the category's list is null; the fetched list
                // stays on the category, so picking it again reuses it. Any exception turns the
                // result false.
                if(checkReady() && mMacroCategoryInLine.dealers==null ) {
                    mMacroCategoryInLine.dealers = Utility.getDealerByMacrocategory(mMacroCategoryInLine, mCenterPoint, mCenterPointRadius);
                }

            } catch (Exception e) {
                result = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if(result && checkReady()){
                try{

                    // mMacroCategoryMap is set right after the icon load starts, so a later task
                    // for the same category neither clears nor rebuilds its markers.
                    if(mMacroCategoryMap== null || !mMacroCategoryMap.equals(mMacroCategoryInLine)){
                        loadMarkersHttp(mMacroCategoryInLine);
                        mMacroCategoryMap = mMacroCategoryInLine;
                    }

                } catch(Exception e){}


            }

        }
    }


    /**
     * Fetches the categories and shows them, then starts one offers task per category. The list
     * and not-found text are hidden during the load; the progress bar appears only in list mode.
     */
    private class LoadDataTask extends AsyncTask<Void, Void, Boolean> {
        public LoadDataTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Utility.log(LoadDataTask.class.getSimpleName() + " onPreExecute 1");

            isLoading = true;
            mCategoryList.setVisibility(View.GONE);
            mTxtNotFound.setVisibility(View.GONE);

            if(!isMapOpen)
                mProgressBar.setVisibility(View.VISIBLE);

            Utility.log(LoadDataTask.class.getSimpleName() + " onPreExecute 2");

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result = true;
            Utility.log(LoadDataTask.class.getSimpleName() + " doInBackground 1");


            // Categories cached on the activity are reused as they are, whatever the current
            // centre.
            if(mBaseActivity.mSavedMacroCategories!=null)
                mMacroCategories = mBaseActivity.mSavedMacroCategories;
            else {
                mMacroCategories = Utility.getOnlyMacrocategories(mCenterPoint, mCenterPointRadius);
                mBaseActivity.mSavedMacroCategories= mMacroCategories;
            }

            Utility.log(LoadDataTask.class.getSimpleName() + " doInBackground 2");

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            Utility.log(LoadDataTask.class.getSimpleName() + " onPostExecute 1");

            if(result) {
                if (mMacroCategories != null && mMacroCategories.size() > 0) {
                    Utility.log(LoadDataTask.class.getSimpleName() + " onPostExecute 2");

                    // The first category becomes the map's category, and an open map is centred on
                    // it at once.
                    mMacroCategoryInLine = mMacroCategories.get(0);
                    mHomeAdapter.setCategories(mMacroCategories);
                    mCategoryList.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                    isLoading = false;
                    if(isMapOpen)
                        new CenterLocationOnMap().execute();

                } else {
                    // A null or empty result shows the not-found text instead of the list.
                    mTxtNotFound.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                    isLoading = false;
                }

            }

            Utility.log(LoadDataTask.class.getSimpleName() + " onPostExecute 3");

            // One LoadOffersTask per index; none when the category query returned null.
            if (mMacroCategories != null) {
                for(int i=0;i< mMacroCategories.size(); i++) {
                    new LoadOffersTask(i).execute();
                }
            }
        }
    }

    /**
     * Fetches offers for the category at mIndex and, on the UI thread, puts the returned category
     * in its place and refreshes the adapter. The task with the last index starts LoadBannersTask
     * when it finishes, whether or not the others have.
     */
    private class LoadOffersTask extends AsyncTask<Void, Void, Boolean> {
        int mIndex=0;
        MacroCategory macroCategoryTemp;

        /**
         * Leaves mIndex at 0, so this task handles the first category.
         */
        public LoadOffersTask() {

        }

        public LoadOffersTask(int pIndex) {
            mIndex = pIndex;
        }


        @Override
        protected Boolean doInBackground(Void... params) {
            Utility.log(LoadOffersTask.class.getSimpleName() + " doInBackground 1");

            Boolean result = true;
            macroCategoryTemp = Utility.getOffersByMacroCategory(mCenterPoint, mCenterPointRadius, mMacroCategories.get(mIndex));
            Utility.log(LoadOffersTask.class.getSimpleName() + " doInBackground 2");

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Utility.log(LoadOffersTask.class.getSimpleName() + " onPostExecute 1");

            if(result) {
                mMacroCategories.set(mIndex,macroCategoryTemp);
                mHomeAdapter.setCategories(mMacroCategories);

                // With 4 categories, the task for index 3 starts the banner load.
                if(mIndex==mMacroCategories.size()-1) {
                    new LoadBannersTask().execute();
                }
            }
        }
    }

    /**
     * Gets all banners, from the activity cache when present or by query, which then fills the
     * cache, and keeps only those inside the section's priority range.
     */
    private class LoadBannersTask extends AsyncTask<Void, Void, Boolean> {
        // Each task fills a list of its own, published to mBanners on the UI thread when it ends,
        // so startLoopBanners sees only the banners that passed the filter.
        ArrayList<Banner> banners = new ArrayList<Banner>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result = true;

            ArrayList<Banner> allBanners;
            if(mBaseActivity.mSavedBanners!=null) {
                allBanners = mBaseActivity.mSavedBanners;
            }
            else {
                allBanners = Utility.getBanners(mCenterPoint, mCenterPointRadius);
                mBaseActivity.mSavedBanners = allBanners;
            }


            for(Banner sponsorizedLink : allBanners) {
                if(sponsorizedLink.priorityType >= mMinSectionBannerPriorityType && sponsorizedLink.priorityType <= mMaxSectionBannerPriorityType) {
                    banners.add(sponsorizedLink);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Published whatever the result, so a resume that starts the loop afterwards uses this
            // list.
            mBanners = banners;
            // A task that ends after the fragment was paused starts no timer; onResume starts it.
            if(result && isResumed()) {
                startLoopBanners();
            }

        }
    }

}
