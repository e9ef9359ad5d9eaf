/*
 * Shows one dealer's detail screen: an image pager and info text in a list header, a sticky-header
 * list of deal and contact rows, and a rotating banner strip. onCreateView reads either a dealer
 * object id or a serialized dealer and category from the arguments and builds the views. If the
 * activity reports services connected, it then calls loadData, which runs LoadDataTask to fetch
 * the dealer and its deals in the background and fill the list, pager and title on the UI thread.
 * Banners come from LoadBannersTask, started on each resume and after each data load, and rotate
 * on a Timer whose ticks all post back to the UI thread. EventBus registration is bound to
 * onResume and onPause, so push refreshes reach onEvent only while the fragment is resumed.
 */
package it.telsaro.junno.fragment;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.parse.ParseGeoPoint;
import com.viewpagerindicator.UnderlinePageIndicator;

import de.greenrobot.event.EventBus;

import it.telsaro.junno.R;
import it.telsaro.junno.activity.BaseActivity;
import it.telsaro.junno.adapter.DealerDetailAdapter;
import it.telsaro.junno.adapter.DealerImagesPagerAdapter;
import it.telsaro.junno.analytics.AnalyticsCore;
import it.telsaro.junno.core.Utility;
import it.telsaro.junno.model.Banner;
import it.telsaro.junno.model.Category;
import it.telsaro.junno.model.Deal;
import it.telsaro.junno.model.Dealer;
import it.telsaro.junno.model.DealerDetailInfo;
import it.telsaro.junno.model.OfferDealer;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives taps on the detail list and maps them to deals or contact actions. It shares
 * mDealerDetailInfo with the adapter, so row indexes here and in the adapter must stay in step.
 */
public class DealerDetailFragment extends BaseFragment implements AdapterView.OnItemClickListener{

    /**
     * Argument key for the dealer object id. When it is set, LoadDataTask fetches the dealer and
     * category by that id and replaces whatever was shown.
     */
    private static final String P_OBJECT_ID = "pObjectId";

    /**
     * Keys for a serialized Dealer and Category. They are read only when both are present in the
     * arguments.
     */
    private static final String DEALER_KEY = "dealer_key";
    private static final String CATEGORY_KEY = "category_key";


    DealerDetailAdapter mAdapter;
    DisplayImageOptions uilOptions;

    RelativeLayout mBannerContainer;
    ImageLoader mImageLoader;
    ImageView mBannerImage;
    AnimateDisplayListener mAnimateListener;
    Timer bannerTimer = null;
    /**
     * Rows shown by mAdapter. List position p maps to index p - 1 here, because the header view
     * occupies position 0.
     */
    ArrayList<DealerDetailInfo> mDealerDetailInfo;

    BaseActivity mBaseActivity;

    Dealer mDealer;
    Category mCategory;

    /**
     * Banner currently on screen, assigned in refreshBanner and read by the banner container's
     * click handler.
     */
    Banner mInLineBanner;

    /**
     * Center point and radius are passed to Utility.getBanners when the activity has no cached
     * banners yet.
     */
    ParseGeoPoint mCenterPoint;
    double mCenterLatitude;
    double mCenterLongitude;
    double mCenterPointRadius;

    String mFragmentTitle;

    /**
     * A non-empty id makes LoadDataTask fetch by id and set the title and share text after the
     * load.
     */
    String mDealerObjectId;

    /**
     * Banners that pass the priority filter, replaced as a whole by each LoadBannersTask when it
     * finishes.
     */
    ArrayList<Banner> mBanners;

    /**
     * Both bounds are gold, and the filter is inclusive, so only banners with priorityType equal
     * to PRIORITY_GOLD are kept.
     */
    int mMinSectionBannerPriorityType = Banner.PRIORITY_GOLD;
    int mMaxSectionBannerPriorityType = Banner.PRIORITY_GOLD;
    boolean mCenterMyLocationFirstTime = true;
    Context mContext;
    StickyListHeadersListView mDealerDetailList;
    TextView mDealerInfos;
    ImageView mDealerPlaceholderMacrocategory;
    ViewPager mPager;
    UnderlinePageIndicator mPagerIndicator;
    DealerImagesPagerAdapter mDealerImagesPagerAdapter;
    LoadDataTask mLoadDataTask;
    /**
     * Guards loadData against starting a second LoadDataTask while one is running.
     */
    boolean isLoading = false;
    ProgressBar mProgressBar;
    /**
     * Radius used with the device location. Stored preferences supply their own radius instead.
     */
    double mDefaultRadius = 100;

    /**
     * The context goes into a plain field, not the arguments, so it is lost when the system
     * re-creates the fragment; onCreateView then falls back to the application context.
     */
    public static DealerDetailFragment newInstance(Context context, String pObjectId) {
        DealerDetailFragment fragment = new DealerDetailFragment();
        fragment.mContext = context;

        Bundle args = new Bundle();
        args.putString(P_OBJECT_ID, pObjectId);

        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View v = inflater.inflate(R.layout.dealer_detail, null);

        if(mContext == null)
            mContext = getActivity().getApplicationContext();

        // If both the id and the serialized keys are present, the second block sets the dealer and
        // title. mDealerObjectId stays set, though, so the load still fetches by id and replaces
        // them.
        if (getArguments() != null) {

            if (getArguments().containsKey(P_OBJECT_ID)) {
                mDealerObjectId = getArguments().getString(P_OBJECT_ID);
                // Dealer and category stay null until LoadDataTask fetches them, which is why the
                // title starts empty.
                mDealer = null;
                mCategory = null;
                mDealerDetailInfo = new ArrayList<DealerDetailInfo>();

                mFragmentTitle = "";
                getFragmentActionBar().setTitle(mFragmentTitle);
            }

            if (getArguments().containsKey(DEALER_KEY) && getArguments().containsKey(CATEGORY_KEY)) {
                mDealer = (Dealer) getArguments().getSerializable(DEALER_KEY);
                mCategory = (Category) getArguments().getSerializable(CATEGORY_KEY);
                mDealerDetailInfo = new ArrayList<DealerDetailInfo>();

                if (mDealer != null) {
                    mFragmentTitle = TextUtils.isEmpty(mDealer.title) ? "" : mDealer.title;
                } else {
                    mFragmentTitle = "";
                }

                getFragmentActionBar().setTitle(mFragmentTitle);
            }

        }
        mBaseActivity = (BaseActivity)getActivity();

        refreshOptionMenu();

        mImageLoader = ImageLoader.getInstance();

        // RGB_565 uses two bytes per pixel, EXACTLY scales to the target view size, and images are
        // not cached on disc.
        uilOptions = new DisplayImageOptions.Builder()
                .cacheOnDisc(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();

        mAnimateListener = new AnimateDisplayListener();
        mDealerDetailList = (StickyListHeadersListView)v.findViewById(R.id.dealerDetailList);
        // The header shifts every item position by one, which onItemClick undoes. The footer
        // follows the last row.
        mDealerDetailList.addHeaderView(inflater.inflate(R.layout.dealer_detail_header, null));
        mDealerDetailList.addFooterView(inflater.inflate(R.layout.dealer_detail_footer, null));
        mDealerDetailList.setOnItemClickListener(this);
        mAdapter = new DealerDetailAdapter(mContext);
        mDealerDetailList.setAdapter(mAdapter);

        mDealerInfos = (TextView)v.findViewById(R.id.dealerInfos);
        mDealerPlaceholderMacrocategory = (ImageView)v.findViewById(R.id.dealerPlaceholderMacrocategory);
        mPager = (ViewPager)v.findViewById(R.id.pager);
        mPagerIndicator = (UnderlinePageIndicator)v.findViewById(R.id.indicator);
        mDealerImagesPagerAdapter = new DealerImagesPagerAdapter(mContext);
        mPager.setAdapter(mDealerImagesPagerAdapter);
        mPagerIndicator.setViewPager(mPager);

        mBannerContainer = (RelativeLayout)v.findViewById(R.id.bannerContainer);
        mBannerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The 100 ms delayed runnable reads mInLineBanner when it runs. An empty targetURL
                // opens a new instance of this fragment for the target dealer; otherwise the URL
                // is opened.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (TextUtils.isEmpty(mInLineBanner.targetURL)) {
                            if (mInLineBanner.targetDealer != null) {
                                mBaseActivity.addContent(newInstance(mContext, mInLineBanner.targetDealer.getObjectId()));
                            }
                        } else {
                            Utility.clickOnWebsite(mContext, mInLineBanner.targetURL);
                        }

                    }
                }, 100);
            }
        });
        // Stays hidden until startLoopBanners finds at least one banner.
        mBannerContainer.setVisibility(View.GONE);
        mBannerImage = (ImageView)v.findViewById(R.id.bannerImage);
        mAnimateListener = new AnimateDisplayListener();
        mProgressBar = (ProgressBar)v.findViewById(R.id.progressBar);

        // Without connected services no load starts here. A push event through onEvent is the
        // other way into loadData.
        if(mBaseActivity.servicesConnected())
            loadData();

        return v;
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // MENU_SHARE is applied here, in onResume and in refreshOptionMenu, so the dealer menu
        // survives every path back to this screen.
        mBaseActivity.setOptionMenu(BaseActivity.MENU_SHARE);
        getFragmentActionBar().setMenuType(BaseActivity.MENU_SHARE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so onEvent is delivered only while the fragment
        // is resumed.
        EventBus.getDefault().register(this);

        // Restores the stored title, which is still empty for id-based loads until LoadDataTask
        // sets it.
        getFragmentActionBar().setTitle(mFragmentTitle);
        mBaseActivity.setOptionMenu(BaseActivity.MENU_SHARE);
        getFragmentActionBar().setMenuType(BaseActivity.MENU_SHARE);

        // Banners are requested on every resume and again after the data load finishes. Each call
        // rebuilds mBanners, and startLoopBanners replaces the Timer with a new one.
        new LoadBannersTask().execute();
    }
    /**
     * Centers on the device location returned by the activity and uses mDefaultRadius (100) as the
     * radius.
     */
    private void updateMyLocation() {
        Location mLocation = mBaseActivity.getMyLocationAndUpdateit();
        mCenterLatitude = mLocation.getLatitude();
        mCenterLongitude = mLocation.getLongitude();
        mCenterPointRadius = mDefaultRadius;
        mCenterPoint = new ParseGeoPoint(mCenterLatitude, mCenterLongitude);
    }

    private void loadData() {
        if(isLoading == false) {
            // Coordinates are stored as strings and parsed with Double.valueOf. A missing key
            // yields center 0,0 and radius 0, while a non-numeric value throws
            // NumberFormatException.
            SharedPreferences prefs = mContext.getSharedPreferences("userPreferences", Context.MODE_MULTI_PROCESS);
            boolean mUsingMyLocation = prefs.getBoolean("myLocationPreference", false);

            if (mUsingMyLocation)
                updateMyLocation();
            else {
                mCenterLatitude = Double.valueOf(prefs.getString("mCenterLatitude", "0" ));
                mCenterLongitude = Double.valueOf(prefs.getString("mCenterLongitude", "0"));
                mCenterPointRadius = Double.valueOf(prefs.getString("mCenterPointRadius", "0"));
                mCenterPoint = new ParseGeoPoint(mCenterLatitude, mCenterLongitude);
            }

            // isLoading is set in onPreExecute, so a second loadData before the first finishes is
            // skipped. It is cleared in onPostExecute unless the load was cancelled.
            mLoadDataTask = new LoadDataTask();
            // The center fields are set before the task runs, so LoadBannersTask instances started
            // later use them.
            mLoadDataTask.execute();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // position 0 is the list header view
        if(position > 0 && position <= mDealerDetailInfo.size()) {
            // Position 3, for example, reads index 2. The upper bound excludes the footer at
            // position size + 1.
            DealerDetailInfo mInfo = mDealerDetailInfo.get(position - 1);
            // Deal rows open a DealDetailFragment dialog with the current category and dealer.
            if (mInfo.key == DealerDetailInfo.KeyTypeEnum.DEAL) {
                DealDetailFragment.newInstance(mContext, mCategory, mDealer, mInfo.deal, false).show(mBaseActivity.getSupportFragmentManager(), "dealDetail");
            } else {
                switch (mInfo.key) {
                    case ADDRESS:
                        Utility.clickOnAddress(mContext, mDealer.location.getLatitude(), mDealer.location.getLongitude());
                        break;

                    case EMAIL:
                        Utility.clickOnMail(mContext, mDealer.email);
                        break;

                    case PHONE:
                        boolean permission = true;
                        // On API 23 and higher, a missing CALL_PHONE grant sends a request with
                        // BaseActivity.PHONE_PERMISSION_REQUEST and places no call here. The call
                        // only happens when startCall is invoked.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.CALL_PHONE},
                                        BaseActivity.PHONE_PERMISSION_REQUEST);
                                permission = false;
                            }
                        }
                        if (permission) {
                            startCall();
                        }
                        break;

                    case WEB:
                        String mWebSite = mDealer.webSite;
                        if (!mWebSite.contains("http://") && !mWebSite.contains("https://")) {
                            mWebSite = "http://" + mWebSite;
                        }
                        Utility.clickOnWebsite(mContext, mWebSite);
                        break;
                }
            }
        }
    }



    /**
     * Replaces the placeholders #1# to #4# in the share template with the dealer title, its
     * address and the two store strings. This happens only when a dealer is known, but the share
     * menu type is set on every call.
     */
    private void refreshOptionMenu() {
        if(mDealer!=null) {
            String mShareString = mContext.getString(R.string.share_string_dealer);
            mShareString = mShareString.replace("#1#", mDealer.title);
            mShareString = mShareString.replace("#2#", Utility.getDealerAddress(mDealer));
            mShareString = mShareString.replace("#3#", mContext.getString(R.string.wut_on_playstore));
            mShareString = mShareString.replace("#4#", mContext.getString(R.string.wut_on_appstore));

            mBaseActivity.setShareText(mShareString);
            getFragmentActionBar().setShareText(mShareString);
        }
        mBaseActivity.setOptionMenu(BaseActivity.MENU_SHARE);
        getFragmentActionBar().setMenuType(BaseActivity.MENU_SHARE);
    }

//================== BANNERS =========================================================================================================

    private class LoadBannersTask extends AsyncTask<Void, Void, Boolean> {
        // Filled here and published to mBanners on the UI thread, so overlapping tasks don't mix.
        ArrayList<Banner> banners = new ArrayList<Banner>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The result is always true, so onPostExecute starts the loop while the fragment is
            // resumed. An empty mBanners simply hides the container.
            Boolean mRet = true;
            ArrayList<Banner> mTmpBanners;
            // Banners are cached on the activity, so only the first task fetches them, using this
            // fragment's center and radius. Later tasks reuse that list whatever their own center.
            if(mBaseActivity.mSavedBanners!=null)
                mTmpBanners = mBaseActivity.mSavedBanners;
            else{
                mTmpBanners = Utility.getBanners(mCenterPoint, mCenterPointRadius);
                mBaseActivity.mSavedBanners = mTmpBanners;
            }

            for (Banner b : mTmpBanners) {
                // For example, a banner with priorityType equal to PRIORITY_GOLD passes, and any
                // other value is dropped.
                if(b.priorityType >= mMinSectionBannerPriorityType && b.priorityType <= mMaxSectionBannerPriorityType)
                    banners.add(b);
            }
            return mRet;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            mBanners = banners;
            // A task that ends after onPause starts no timer; onResume loads the banners again.
            if(aBoolean && isResumed())
                startLoopBanners();
        }

    }


    /**
     * Public entry point that restarts rotation from the first banner with a fresh Timer. With an
     * empty list it only hides the container.
     */
    public void startLoopBanners() {
        // The previous Timer is cancelled first. refreshBanner is called before the container
        // becomes visible. Position 0 always exists because the list is not empty.
        stopLoopBanners();
        if(mBanners.size()>0) {
            bannerTimer = new Timer();
            refreshBanner(0);
            mBannerContainer.setVisibility(View.VISIBLE);
        }
        else{
            mBannerContainer.setVisibility(View.GONE);
        }
    }

    /**
     * After cancel, already scheduled ticks do not run. A tick already posted to the UI thread
     * fails the identity check in refreshBanner because bannerTimer no longer matches.
     */
    public void stopLoopBanners() {
        if (bannerTimer != null) {
            bannerTimer.cancel();
            bannerTimer = null;
        }
    }



    /**
     * Shows the banner at position and, while a timer exists, schedules the next one. position
     * must be below mBanners.size().
     */
    public void refreshBanner(final int position)
    {
        if(mBanners == null)
            return;
        
        final Banner  banner = mBanners.get(position);
        // Runs on the UI thread (the timer posts each rotation there), so this runs at once.
        mBaseActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mImageLoader.displayImage(banner.imageFile.getUrl(), mBannerImage, uilOptions, mAnimateListener);
                mInLineBanner = banner;
            }
        });

        // Without a timer the banner is shown once and nothing is scheduled.
        if(bannerTimer == null)
            return;

        // show the next banner (wrapping around) after this one's rotation period, on the UI
        // thread and only while this timer is still the current one
        final Timer timer = bannerTimer;
        // rotationPeriod is in seconds and is converted to milliseconds; a period of 5 gives a
        // delay of 5000 ms.
        bannerTimer.schedule(new TimerTask(){
            @Override
            public void run(){
                mBaseActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(timer != bannerTimer)
                            return;

                        // With three banners, position 2 gives mPos 3, which equals the size, so
                        // rotation wraps to 0.
                        int mPos = position+1;

                        if(mPos == mBanners.size())
                            mPos = 0;


                        refreshBanner(mPos);
                    }
                });
            }
        }, banner.rotationPeriod*1000);

    }

    /**
     * cancel(true) may interrupt the background work. A cancelled AsyncTask calls onCancelled
     * rather than onPostExecute, so isLoading is not cleared. Exceptions thrown here are
     * swallowed.
     */
    @Override
    public void onDestroy() {
        try{
            super.onDestroy();
            if(mLoadDataTask!=null) {
                mLoadDataTask.cancel(true);
            }
        }
        catch (Exception e) {}
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops rotation while paused; onResume starts a new banner load that restarts it.
        stopLoopBanners();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Shared by the banner and the placeholder image. On success it fades the image in over 1000
     * ms and sets the view height to keep the bitmap's aspect ratio at the view's current width.
     */
    private static class AnimateDisplayListener extends SimpleImageLoadingListener {

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            super.onLoadingFailed(imageUri, view, failReason);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {


            ImageView mImageView = (ImageView)view;
            if (loadedImage != null) {
                FadeInBitmapDisplayer.animate(mImageView, 1000);
                int w = mImageView.getWidth();
                // Example: a view 720 wide and a bitmap 360 by 100 give r = 2.0 and a new height
                // of 200.
                double r = (double)w / (double)loadedImage.getWidth();
                int newHeight = (int)(loadedImage.getHeight()*r);
                ViewGroup.LayoutParams params = mImageView.getLayoutParams();
                params.height = newHeight;
            }
        }
    }

//================== ASYNC TASK =========================================================================================================
    private class LoadDataTask extends AsyncTask<Void, Void, Boolean> {

        ArrayList<Deal> deals = new ArrayList<Deal>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the UI thread before doInBackground starts, so a loadData call after this
            // point is skipped.
            isLoading = true;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean mRet = true;

            Utility.log("Dealer - prelevo i dati - 1");

            // With an object id, the dealer and category are replaced by the fetched ones. A null
            // dealer returns true without deals, and onPostExecute reports the network error.
            if(!TextUtils.isEmpty(mDealerObjectId)) {
                Utility.log("Dealer - prima di getOfferDealerById");
                // The fetched pair replaces the dealer and category on the background thread, and
                // the UI reads them in onPostExecute.
                OfferDealer offerDealer = Utility.getOfferDealerById(mDealerObjectId);
                Utility.log("Dealer - dopo getOfferDealerById");
                mDealer = offerDealer.dealer;
                mCategory = offerDealer.category;
            }

            // A null dealer skips the deal fetch and row building, leaving the rows from the
            // previous load in place.
            if(mDealer == null){
                return true;
            }
            Utility.log("Dealer - prima di getDealsByDealer");
            deals = Utility.getDealsByDealer(mDealer);
            Utility.log("Dealer - dopo getDealsByDealer");

            // Returns before any row is built once the task is cancelled.
            if (isCancelled())
                return false;

            // Each load fills a new mDealerDetailInfo in this order: deals, address, phone, web,
            // email. Empty contact fields add no row.
            mDealerDetailInfo = new ArrayList<DealerDetailInfo>();
            for (Deal deal : deals) {
                mDealerDetailInfo.add(DealerDetailInfo.newInstance(DealerDetailInfo.KeyTypeEnum.DEAL, null, deal));
            }
            if(!TextUtils.isEmpty(Utility.getDealerAddress(mDealer)))
                mDealerDetailInfo.add(DealerDetailInfo.newInstance(DealerDetailInfo.KeyTypeEnum.ADDRESS, Utility.getDealerAddress(mDealer), null));
            if(!TextUtils.isEmpty(mDealer.phone))
                mDealerDetailInfo.add(DealerDetailInfo.newInstance(DealerDetailInfo.KeyTypeEnum.PHONE, mDealer.phone, null));
            if(!TextUtils.isEmpty(mDealer.webSite))
                mDealerDetailInfo.add(DealerDetailInfo.newInstance(DealerDetailInfo.KeyTypeEnum.WEB, mDealer.webSite, null));
            if(!TextUtils.isEmpty(mDealer.email))
                mDealerDetailInfo.add(DealerDetailInfo.newInstance(DealerDetailInfo.KeyTypeEnum.EMAIL, mDealer.email, null));

            Utility.log("Dealer - prelevo i dati - 2");
            return mRet;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            Utility.log("Dealer - post prelevo i dati - 1");
            // Only a true result clears isLoading and updates the UI.
            if(aBoolean) {
                Utility.log("Dealer - post prelevo i dati - 2");
                isLoading = false;

                // The early return shows a network error and hides the progress bar, but it also
                // skips the banner load at the end of this method. isLoading is already cleared,
                // so a push refresh can retry.
                if(mDealer == null){
                    Utility.showMessageForNetworkError(mContext);
                    mProgressBar.setVisibility(View.GONE);
                    Utility.log("Dealer - post prelevo i dati - 3");
                    return;
                }


                Utility.log("Dealer - ARRIVA IL TASK 1");
                // Only id-based loads update the share text and title here. For a serialized
                // dealer, onCreateView already set the title.
                if(!TextUtils.isEmpty(mDealerObjectId)) {
                    if (mContext == null)
                        Utility.log("mContext nullo");
                    else
                        Utility.log("mContext valido");

                    Utility.log("Dealer - ARRIVA IL TASK 2");

                    refreshOptionMenu();
                    mFragmentTitle = mDealer.title;
                    getFragmentActionBar().setTitle(mFragmentTitle);
                    mBaseActivity.restoreActionBar(getFragmentActionBar());

                }

                Utility.log("Dealer - ARRIVA IL TASK 3");
                if(!TextUtils.isEmpty(mDealer.infos)){
                    mDealerInfos.setText(mDealer.infos);
                }

                if(mCategory !=null && mCategory.macroCategoryFiles!=null) {

                    // placeholder image comes from a bundled drawable resolved by file name
                    String mDrawableFileName = mCategory.macroCategoryFiles.defaultImage!=null ? mCategory.macroCategoryFiles.defaultImage.replace(".png","") : mCategory.macroCategoryFiles.imageIcon.replace(".png","");
                    String mPlaceholderDrawable = "drawable://"+mContext.getResources().getIdentifier(mDrawableFileName, "drawable", mContext.getPackageName());
                    mImageLoader.displayImage(mPlaceholderDrawable, mDealerPlaceholderMacrocategory, uilOptions, mAnimateListener);
                }

                // The adapter receives the list just built by doInBackground.
                mAdapter.setDealerDetailInfos(mDealerDetailInfo);

                ArrayList<String> mTmpUrls = new ArrayList<String>();
                // Each image URL is added, and any image whose getUrl throws is skipped. Without
                // images, a single URL is built from img_base_url and the dealer's icona.
                if(mDealer.images!=null && mDealer.images.size() > 0){
                    for(int x=0;x<mDealer.images.size();x++){
                        try {
                            mTmpUrls.add(mDealer.images.get(x).getUrl());
                        } catch (Exception e) { }
                    }
                }
                else{
                    mTmpUrls.add(mContext.getString(R.string.img_base_url)+mDealer.icona);
                }

                mDealerImagesPagerAdapter.setImagesUrl(mTmpUrls);
                // The indicator is shown only when there is more than one image to page through.
                if(mTmpUrls.size() > 1){
                    mPagerIndicator.setVisibility(View.VISIBLE);
                    mPagerIndicator.setSelectedColor(mContext.getResources().getColor(R.color.highlighted_text));
                    mPagerIndicator.setFades(false);
                }
                else {
                    mPagerIndicator.setVisibility(View.GONE);
                }
                // Resets the pager and indicator to the first image after a reload.
                mPager.setCurrentItem(0);
                mPagerIndicator.setCurrentItem(0);

                mProgressBar.setVisibility(View.GONE);

                AnalyticsCore.trackDealer(mContext, mDealer.title);
            }
            Utility.log("Dealer - post prelevo i dati - 4");
            // Runs whenever onPostExecute reaches this point, so banners are loaded again after
            // every load that finds a dealer.
            new LoadBannersTask().execute();

        }
    }


    /**
     * A push refresh reloads the data. The rows are built again in a new mDealerDetailInfo list,
     * which replaces the one shown.
     */
    public void onEvent(BaseActivity.PushReceivedRefershContentDealer pMessage) {

        // Reloads only when services are connected, and loadData ignores the event while a load is
        // running.
        if(mBaseActivity.servicesConnected())
            loadData();
    }


    /**
     * Dials mDealer.phone and does no permission check of its own, so it relies on the CALL_PHONE
     * grant checked in onItemClick.
     */
    public void startCall() {

        Utility.clickOnPhone(mContext, mDealer.phone);
    }
}
