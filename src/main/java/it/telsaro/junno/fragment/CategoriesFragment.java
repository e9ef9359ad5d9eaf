/*
 * Shows the categories available around a geographic center, along with a rotating banner strip, a
 * search results list and, on the search screen only, a sliding panel of places that sets the
 * center. onCreateView builds the views and starts LoadPlaceTask. If the activity's services are
 * connected it also calls loadData, which takes the center from shared preferences or the device
 * location and starts LoadBannersTask and LoadDataTask. LoadDataTask shows every category of the
 * macro categories, then chains through LoadMainDealerTask to LoadDealerTask, which keeps only
 * categories that have dealers near the center and then enables clicks. Macro categories and
 * unfiltered banners are cached on the activity in mSavedMacroCategories and mSavedBanners, and
 * picking a place clears both caches before reloading. Banner rotation runs on a Timer whose steps
 * are posted to the UI thread; onResume and onPause register with EventBus and start or stop the
 * rotation.
 */
package it.telsaro.junno.fragment;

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
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import de.greenrobot.event.EventBus;

import it.telsaro.junno.R;
import it.telsaro.junno.activity.BaseActivity;
import it.telsaro.junno.adapter.CategoryAdapter;
import it.telsaro.junno.adapter.PlaceAdapter;
import it.telsaro.junno.adapter.SearchResultAdapter;
import it.telsaro.junno.analytics.AnalyticsCore;
import it.telsaro.junno.core.Utility;
import it.telsaro.junno.model.Banner;
import it.telsaro.junno.model.Category;
import it.telsaro.junno.model.Dealer;
import it.telsaro.junno.model.MacroCategory;
import it.telsaro.junno.model.Place;
import it.telsaro.junno.model.SearchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Serves as the item-click listener for the categories, results and places lists; onItemClick
 * tells them apart by comparing the parent view.
 */
public class CategoriesFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    String mFragmentTitle;
    Context mContext;
    BaseActivity mBaseActivity;
    boolean mCenterMyLocationFirstTime = true;
    /**
     * Set true in onPreExecute of LoadDataTask and SearchDataTask and back to false in their
     * onPostExecute; loadData does nothing while it is true.
     */
    boolean isLoading = false;

    // Centro sulla mia posizione predefinita.
    double mCenterLatitude = 40.717366;
    double mCenterLongitude = -74.003627;
    /**
     * Set from the stored preference, from the chosen place's radius, or to mDefaultRadius; it is
     * passed with mCenterPoint to every Utility query.
     */
    double mCenterPointRadius;
    /**
     * Stays null until loadData, a place click or updateMyLocation builds it; updateMyLocation
     * leaves it unchanged when there is no location fix.
     */
    ParseGeoPoint mCenterPoint;
    /**
     * Fallback radius, used when no radius is stored, when a Place row has no "radius" number, and
     * whenever the center moves to the device location.
     */
    double mDefaultRadius = 100;
    /**
     * Filled from the SearchInList event just before SearchDataTask reads it.
     */
    String mSearchString = "";

    // Elementi della lista dei dealer
    StickyListHeadersListView mCategoriesList;
    ProgressBar mProgressBarCategory;
    CategoryAdapter mCategoryAdapter;
    RelativeLayout mListOfCategoryContainer;
    TextView mTxtCategorySearchNotFound;
    /**
     * Backs positions in the categories list. LoadDataTask fills it with all categories, then
     * LoadDealerTask replaces it with only the categories that have dealers, which is the same
     * list the adapter is given.
     */
    ArrayList<Category> mCategories;
    /**
     * An empty list means "load every macro category" in LoadDataTask; it may be replaced by the
     * activity's cached list, which is then shared.
     */
    ArrayList<MacroCategory> mMacroCategories;

    // Elementi della lista della ricerca.
    StickyListHeadersListView mResultsList;
    RelativeLayout mListOfResultsContainer;
    TextView mTxtResultsSearchNotFound;
    ProgressBar mProgressBarResults;
    /**
     * Replaced as a whole by SearchDataTask; onItemClick indexes it by list position.
     */
    ArrayList<SearchResult> mSearchResults;
    SearchResultAdapter mSearchResultAdapter;

    // Elementi Pannello locazioni
    SlidingUpPanelLayout mSlidingUpPanelLayout;
    StickyListHeadersListView mPlacesList;
    PlaceAdapter mPlaceAdapter;
    /**
     * Position n in the places list maps to index n-1 here, because the list header takes position
     * 0.
     */
    ArrayList<Place> mPlaces = new ArrayList<Place>();
    TextView mLocationTitle;
    RelativeLayout mBannerContainer;
    ImageView mBannerImage;
    /**
     * Built once in newInstance and reused for every banner image.
     */
    DisplayImageOptions uilOptions;
    ImageLoader mImageLoader;
    ArrayList<Banner> mBanners;
    /**
     * Banner currently on screen; the banner click handler reads it when the delayed runnable
     * fires, not when the click happens.
     */
    Banner mInLineBanner;
    AnimateDisplayListener mAnimateListener;

    /**
     * CACHE_ELSE_NETWORK returns a cached result when Parse has one and queries the network
     * otherwise; LoadPlaceTask combines it with Utility.mMaxCacheAge.
     */
    ParseQuery.CachePolicy mCachePolicy = ParseQuery.CachePolicy.CACHE_ELSE_NETWORK;

    /**
     * Non-null only while rotation is active. refreshBanner and its posted runnable compare
     * against it to detect a stop or a restart.
     */
    Timer bannerTimer = null;
    /**
     * Together with the next field, this forms an inclusive range on Banner.priorityType;
     * LoadBannersTask keeps only banners inside it.
     */
    int mMinSectionBannerPriorityType = Banner.PRIORITY_SILVER;
    int mMaxSectionBannerPriorityType = Banner.PRIORITY_GOLD;

    // Abilita il click sulla lista delle categorie una volta caricati i dealer
    boolean mEnableOnClick = false;

    /**
     * Passes no macro categories, so LoadDataTask loads all of them and onCreateView tracks the
     * screen as a search.
     */
    public static CategoriesFragment newInstance(Context context, String title) {
        return newInstance(context, title, null, null);
    }

    /**
     * A given macroCategories list is kept as the same object, not a copy, and macroCategory is
     * appended to it. The context is stored directly because the fragment is not attached to an
     * activity yet.
     */
    private static CategoriesFragment newInstance(Context context, String title, ArrayList<MacroCategory> macroCategories,
            MacroCategory macroCategory) {

        CategoriesFragment f = new CategoriesFragment();
        f.mContext = context;
        f.mFragmentTitle = title;
        f.mMacroCategories = new ArrayList<MacroCategory>();
        if (macroCategories != null) {
            f.mMacroCategories = macroCategories;
        }
        if (macroCategory != null) {
            f.mMacroCategories.add(macroCategory);
        }
        f.getFragmentActionBar().setTitle(f.mFragmentTitle);
        f.mSearchResults = new ArrayList<SearchResult>();

        f.mImageLoader = ImageLoader.getInstance();
        // Images are cached in memory and on disk, decoded as RGB_565 (2 bytes per pixel, no
        // alpha) and scaled with the EXACTLY scale type.
        f.uilOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY).build();

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.categories, null);

        // Falls back to the application context when the fragment was created without newInstance,
        // so mContext was never set.
        if (mContext == null)
            mContext = getActivity().getApplicationContext();

        // Init Analytics
        if (mMacroCategories != null && mMacroCategories.size() == 0) {
            // A fragment created without macro categories counts as a search; otherwise the first
            // macro category's title is tracked.
            AnalyticsCore.trackSearch(mContext);
        } else if (mMacroCategories.get(0) != null) {
            AnalyticsCore.trackMacrocategory(mContext, mMacroCategories.get(0).title);
        }

        mBaseActivity = (BaseActivity) getActivity();

        // Search mode is detected by comparing the title with the search label, ignoring case;
        // onFragmentResume, onResume and the panel setup below repeat the same test.
        if (mFragmentTitle.equalsIgnoreCase(mContext.getString(R.string.lbl_search))) {
            mBaseActivity.setOptionMenu(BaseActivity.MENU_SEARCH);
            getFragmentActionBar().setMenuType(BaseActivity.MENU_SEARCH);
        } else {
            mBaseActivity.setOptionMenu(0);
            getFragmentActionBar().setMenuType(0);
        }

        mCategoriesList = (StickyListHeadersListView) v.findViewById(R.id.categoriesList);
        mCategoryAdapter = new CategoryAdapter(mContext);

        mCategoriesList.setAdapter(mCategoryAdapter);
        mCategoriesList.setOnItemClickListener(this);

        mListOfCategoryContainer = (RelativeLayout) v.findViewById(R.id.listOfCategoryContainer);
        mProgressBarCategory = (ProgressBar) v.findViewById(R.id.progressBarCategory);
        mTxtCategorySearchNotFound = (TextView) v.findViewById(R.id.txtCategorySearchNotFound);

        mSearchResultAdapter = new SearchResultAdapter(mContext);
        mListOfResultsContainer = (RelativeLayout) v.findViewById(R.id.listOfResultsContainer);
        mProgressBarResults = (ProgressBar) v.findViewById(R.id.progressBarResults);
        mResultsList = (StickyListHeadersListView) v.findViewById(R.id.resultsList);
        mResultsList.setAdapter(mSearchResultAdapter);
        mResultsList.setOnItemClickListener(this);
        mTxtResultsSearchNotFound = (TextView) v.findViewById(R.id.txtResultsSearchNotFound);

        // Panel
        mSlidingUpPanelLayout = (SlidingUpPanelLayout) v.findViewById(R.id.sliding_layout);
        mSlidingUpPanelLayout.setShadowDrawable(getResources().getDrawable(R.drawable.above_shadow));

        RelativeLayout dragArea = (RelativeLayout) v.findViewById(R.id.dragArea);

        // Only the search screen gets the place panel, with a 48 dp drag strip. Elsewhere the
        // panel has zero height and cannot slide, so places cannot be chosen.
        if (mFragmentTitle.equalsIgnoreCase(mContext.getString(R.string.lbl_search))) {
            mSlidingUpPanelLayout.setDragView(dragArea);// trascina tutto
            mSlidingUpPanelLayout.setPanelHeight(Utility.ConvertDpToPx(mContext,48));// altezza dell'area di drag
        } else {
            mSlidingUpPanelLayout.setPanelHeight(0);
            mSlidingUpPanelLayout.setSlidingEnabled(false);
        }

        mPlacesList = (StickyListHeadersListView) v.findViewById(R.id.placesList);
        View placesListHeader = inflater.inflate(R.layout.place_list_header, null);
        // The header takes position 0, which onItemClick treats as choosing the device location;
        // every place is shifted down by one position.
        mPlacesList.addHeaderView(placesListHeader);
        mPlacesList.setOnItemClickListener(this);
        mPlaceAdapter = new PlaceAdapter(mContext);
        mPlacesList.setEmptyView(v.findViewById(R.id.empty));
        mPlacesList.setAdapter(mPlaceAdapter);
        mLocationTitle = (TextView) v.findViewById(R.id.locationTitle);
        
        
        // Banners
        mBannerContainer  = (RelativeLayout) v.findViewById(R.id.bannerContainer);
        // The handler decides at run time from mInLineBanner. An empty targetURL opens the detail
        // of targetDealer; any other value opens the URL.
        mBannerContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// A Handler created here is bound to the UI thread's looper, so the runnable runs
				// on the UI thread 100 ms after the click.
				new Handler().postDelayed(new Runnable() {
					public void run() 
					{
						if (TextUtils.isEmpty(mInLineBanner.targetURL)) {
							mBaseActivity.addContent(DealerDetailFragment.newInstance(mContext, mInLineBanner.targetDealer.getObjectId()));
						}
						else {
							Utility.clickOnWebsite(mContext, mInLineBanner.targetURL);
						}
					}
				}, 100);
				
			}
		});
        // Hidden until startLoopBanners finds at least one banner. At that point refreshBanner(0)
        // has already set mInLineBanner, because runOnUiThread runs at once when called on the UI
        // thread.
        mBannerContainer.setVisibility(View.GONE);
        mBannerImage = (ImageView) v.findViewById(R.id.bannerImage);
        
        // A single static listener is shared by every banner display, so it holds no reference to
        // the fragment.
        mAnimateListener = new AnimateDisplayListener();
        
        // carico la lista dei dati locali
        new LoadPlaceTask().execute();
               
        
        // Cdoice to run at the end 
        if (mBaseActivity.servicesConnected())
            loadData();
        
        
        return v;
    }

    /**
     * Repeats the menu selection from onCreateView using the same title test.
     */
    @Override
    public void onFragmentResume() {
        super.onFragmentResume();

        if (mFragmentTitle.equalsIgnoreCase(mContext.getString(R.string.lbl_search))) {
            mBaseActivity.setOptionMenu(BaseActivity.MENU_SEARCH);
            getFragmentActionBar().setMenuType(BaseActivity.MENU_SEARCH);
        } else {
            mBaseActivity.setOptionMenu(0);
            getFragmentActionBar().setMenuType(0);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        getFragmentActionBar().setTitle(mFragmentTitle);

        if (mFragmentTitle.equalsIgnoreCase(mContext.getString(R.string.lbl_search))) {
            mBaseActivity.setOptionMenu(BaseActivity.MENU_SEARCH);
            getFragmentActionBar().setMenuType(BaseActivity.MENU_SEARCH);
        } else {
            mBaseActivity.setOptionMenu(0);
            getFragmentActionBar().setMenuType(0);
        }

        // Paired with the unregister in onPause, so the onEvent methods receive events only while
        // the fragment is resumed.
        EventBus.getDefault().register(this);

        // onPause stopped the rotation; the banners already loaded rotate again.
        if (mBanners != null)
            startLoopBanners();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        // Cancelling here keeps the Timer thread from posting banner changes while the fragment is
        // paused.
        stopLoopBanners();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    // Riceve l'evento di riposizionamento della localizzazione della mappa centrata sulla mia
    // posizione.
    public void onEvent(BaseActivity.CenterPinOnMyLocation event) {

        // Goes through loadData, which reads the preferences again and is skipped while a load or
        // search is running.
        Utility.log("Ricevo Evento CenterPinOnMyLocation");
        loadData();

    }

    // Riceve l'evento di ritoro al listato dei dealer a partite da un
    // risultato della ricerca in lista
    public void onEvent(BaseActivity.BackToList event) {
        // Only swaps the visible container; the category list keeps its current content without
        // reloading.
        mListOfCategoryContainer.setVisibility(View.VISIBLE);
        mListOfResultsContainer.setVisibility(View.GONE);
    }

    public void onEvent(BaseActivity.SearchInList event) {
        // Unlike loadData, a search starts even while another load is running.
        mSearchString = event.searchString;
        new SearchDataTask().execute();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    // Imposta il centro della ricerca sulla mia posizione
    private void updateMyLocation() {

        Location myLocation = mBaseActivity.getMyLocationAndUpdateit();
        // With no fix yet the center keeps its previous value.
        if (myLocation == null)
            return;
        mCenterLatitude = myLocation.getLatitude();
        mCenterLongitude = myLocation.getLongitude();
        // Centering on the device always resets the radius to mDefaultRadius, whatever radius the
        // previous place had.
        mCenterPointRadius = mDefaultRadius;
        mCenterPoint = new ParseGeoPoint(mCenterLatitude, mCenterLongitude);

    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    // Carica banner e categorie per la posizione salvata nelle preferenze
    private void loadData() {

        // execute() runs onPreExecute synchronously on the UI thread, so isLoading is already true
        // before a second loadData in the same pass can get past this check.
        if (!isLoading) {
            Utility.log("lancio loading");
            

            // Uses the same "userPreferences" file and keys that onItemClick writes when a place
            // or the device location is chosen.
            SharedPreferences prefs = mContext.getSharedPreferences("userPreferences", Context.MODE_MULTI_PROCESS);
            boolean myLocationPreference = prefs.getBoolean("myLocationPreference", false);

            if (myLocationPreference) {
                mLocationTitle.setText(mContext.getResources().getString(R.string.lbl_my_position));
                updateMyLocation();
            } else {
                mLocationTitle.setText(prefs.getString("mLocationTitle", ""));
                // Coordinates and radius are stored as strings and parsed back here; when nothing
                // has been saved yet the center keeps its default with the default radius.
                mCenterLatitude = Double.valueOf(prefs.getString("mCenterLatitude", String.valueOf(mCenterLatitude)));
                mCenterLongitude = Double.valueOf(prefs.getString("mCenterLongitude", String.valueOf(mCenterLongitude)));
                mCenterPointRadius = Double.valueOf(prefs.getString("mCenterPointRadius", String.valueOf(mDefaultRadius)));
                mCenterPoint = new ParseGeoPoint(mCenterLatitude, mCenterLongitude);
            }

            // carico la lista dei banner.
            new LoadBannersTask().execute();

            // Carico la lista dei dati.
            new LoadDataTask().execute();
            
            
            Utility.log("fine lancio loading");
        }

    }

    /**
     * Dispatches on the parent view: categories open a dealer list, search results open a dealer
     * or a deal, and anything else is the places panel.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == mCategoriesList) {
            
            // se il sottostante Load main dealer non è terminato, non lascio la lista.
            if (!mEnableOnClick)
                return;
            
            // Positions line up with mCategories only after LoadDealerTask has set both this list
            // and the adapter to myCategories, which is why mEnableOnClick gates the click.
            Category c = mCategories.get(position);
            // capitalizeFully lowercases each word before capitalizing it, so "PIZZA E BIRRA"
            // becomes "Pizza E Birra".
            mBaseActivity.addContent(DealerListFragment.newInstance(mContext, WordUtils.capitalizeFully(c.title), c, mCenterPoint));
        } else if (parent == mResultsList) {
            // A dealer result is pushed as a content fragment, while a deal result is shown as a
            // dialog tagged "dealDetail".
            SearchResult sr = mSearchResults.get(position);
            if (sr.searchResultType == SearchResult.SearchResultType.DEALER) {
                mBaseActivity.addContent(DealerDetailFragment.newInstance(mContext, sr.dealer.objectId));
            } else {
                DealDetailFragment.newInstance(mContext, sr.deal.objectId, true).show(
                        mBaseActivity.getSupportFragmentManager(),
                        "dealDetail");
            }
        }
        else {
            // Places panel branch. The chosen center is saved to preferences so that later
            // loadData calls read it back.
            SharedPreferences prefs = mContext.getSharedPreferences("userPreferences", Context.MODE_MULTI_PROCESS);

            
            if (position > 0) {
                // Position 1 is the first place, at mPlaces index 0, because the header sits at
                // position 0.
                Place place = mPlaces.get(position-1);
                mCenterLatitude = place.location.getLatitude();
                mCenterLongitude = place.location.getLongitude();
                mCenterPointRadius = place.radius;
                mCenterPoint = new ParseGeoPoint(mCenterLatitude, mCenterLongitude);

                // Each value is committed in its own edit. The coordinates are stored as strings,
                // which loadData parses back with Double.valueOf.
                prefs.edit().putBoolean("myLocationPreference", false).commit();
                prefs.edit().putString("mCenterLatitude", String.valueOf(mCenterLatitude)).commit();
                prefs.edit().putString("mCenterLongitude", String.valueOf(mCenterLongitude)).commit();
                prefs.edit().putString("mCenterPointRadius", String.valueOf(mCenterPointRadius)).commit();
                prefs.edit().putString("mLocationTitle", place.title).commit();
                
                // salvo il nuovo riferimento sull'installazione
                ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                // Replaces any previous coordinates on the Parse installation with the new center
                // and saves it without blocking the UI thread.
                if (installation.containsKey("latitude"))
                    installation.remove("latitude");
                if (installation.containsKey("longitude"))
                    installation.remove("longitude");
                installation.put("latitude", mCenterLatitude);
                installation.put("longitude", mCenterLongitude);
                installation.saveInBackground();
                
                mLocationTitle.setText(place.title);
                // Closes the panel so the reloaded categories are visible.
                mSlidingUpPanelLayout.collapsePane();         
            } else {
                // aggiorno lo stato del pulsante.
                // aggiorno le informazioni sulla posizione.
                prefs.edit().putBoolean("myLocationPreference", true).commit();
                // With no location fix, updateMyLocation returns early and the reload below runs
                // with the previous center.
                updateMyLocation();
                mLocationTitle.setText(mContext.getResources().getString(R.string.lbl_my_position));
                mSlidingUpPanelLayout.collapsePane();

            }
            
            // annullare i dati su tutti i singlton.
            mMacroCategories = new ArrayList<MacroCategory>();
            // Emptying mMacroCategories and clearing the activity caches forces both tasks to
            // query again for the new center. A fragment created with specific macro categories
            // loads every macro category from here on.
            mBaseActivity.mSavedMacroCategories = null;
            mBaseActivity.mSavedBanners = null;
            // The running banner timer is cancelled while LoadBannersTask loads the banners of the
            // new place.
            stopLoopBanners();
            
            // refresh dei banners baati sulla posizione.
            new LoadBannersTask().execute();
            
            // Ricarico le categorie per la nuova posizione
            new LoadDataTask().execute();
            

        }
    }

    
    /**
     * Requires mBanners to be non-null; its callers are onResume, after a null check, and
     * LoadBannersTask, after assigning the list. The timer is created before refreshBanner(0) so
     * that the first refresh can schedule the next one.
     */
    public void startLoopBanners()
    {
        
        Utility.log("banner start 1");
        
        // Cancels the previous timer, then shows the banner area only when at least one banner
        // passed the priority filter; an empty list hides it.
        stopLoopBanners();
        if (mBanners.size() > 0) {
            Utility.log("banner start 2");
            bannerTimer = new Timer();
            refreshBanner(0);
            mBannerContainer.setVisibility(View.VISIBLE);
        }
        else {
            Utility.log("banner start 3");
            mBannerContainer.setVisibility(View.GONE); 
        }
    } 
    
    /**
     * cancel() discards any task the Timer has scheduled, and setting the field to null marks
     * rotation as stopped for refreshBanner.
     */
    public void stopLoopBanners()
    {
        Utility.log("banner stop");
        if (bannerTimer !=null) {
            bannerTimer.cancel();
            bannerTimer = null;
        }
    }
    
    /**
     * Shows the banner at position, then schedules a one-shot task that calls this method again
     * with the next position, so each banner can have its own rotationPeriod.
     */
    public void refreshBanner(final int position)
    {
        if (mBanners == null)
            return;
        
        // position must be below mBanners.size(); the scheduled step wraps to 0 before reaching
        // the size.
        final Banner banner = mBanners.get(position); 
        
        // Imposta il drawable dell'immagine.
        mBaseActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The banner recorded for clicks changes together with the image that starts
                // loading.
                mImageLoader.displayImage(banner.imageFile.getUrl(), mBannerImage, uilOptions, mAnimateListener);
                mInLineBanner = banner;
            }
        });
        
        Utility.log("Visualizzo banner id: " + position + " per "+banner.rotationPeriod+"sec");
        
        // Schedulare il prossimo rifresco.
        // verifico prima se il banner è stato stoppato.
        if (bannerTimer == null)
            return;

        // rotationPeriod is in seconds and schedule takes milliseconds, so a period of 5 waits
        // 5000 ms. The task runs on the Timer thread, so it posts the next refresh to the UI
        // thread, where it runs only if this timer is still the current one.
        final Timer timer = bannerTimer;
        // Uses a single delayed run rather than a fixed rate, so the next delay comes from the
        // next banner's rotationPeriod.
        bannerTimer.schedule(new TimerTask() {
            public void run() {
                mBaseActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (timer != bannerTimer)
                            return;
                        int nextPosition = position + 1;
                        // With 3 banners, position 2 gives nextPosition 3, which equals the size,
                        // so rotation returns to banner 0.
                        if (nextPosition == mBanners.size()) {
                            nextPosition = 0;
                        }
                        refreshBanner(nextPosition);
                    }
                });
            }
        }, banner.rotationPeriod * 1000);
        
        
    }
    
    
    /**
     * Fades in each loaded banner and resizes the view's height to keep the image's aspect ratio
     * at the view's current width.
     */
    private static class AnimateDisplayListener extends SimpleImageLoadingListener {

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            // On failure only the default handling runs, and the view keeps whatever it showed
            // before.
            super.onLoadingFailed(imageUri, view, failReason);

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            
            ImageView imageView = (ImageView) view;

            if (loadedImage != null) {
                FadeInBitmapDisplayer.animate(imageView, 1000);
                // adatta l'altezza alle proporzioni dell'immagine
                double ratio = (double)imageView.getWidth() / (double)loadedImage.getWidth();
                imageView.getLayoutParams().height = (int) ((double)loadedImage.getHeight() * ratio);
            }

        }

    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // TASK LOAD
    //////////////////////////////////////////////////////////////////////////////////////////////////////////    
  
    
    private class LoadBannersTask extends AsyncTask<Void, Void, Boolean> {
        // Each load fills a fresh list of its own, set as mBanners on the UI thread when done, so
        // banners from an earlier load do not carry over.
        ArrayList<Banner> banners = new ArrayList<Banner>();
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            
            boolean result = true;
            
            ArrayList<Banner> allBanners;
            
            // The activity cache holds the unfiltered banner list for the current center, and the
            // priority filter runs again on every load. onItemClick clears the cache when the
            // center changes.
            if (mBaseActivity.mSavedBanners != null) {
                allBanners = mBaseActivity.mSavedBanners;
            }
            else {
                allBanners = Utility.getBanners(mCenterPoint, mCenterPointRadius);
                mBaseActivity.mSavedBanners = allBanners;
            }
          
 
            for(Banner b:allBanners) {
                // Keeps banners whose priorityType lies between the two limits, both ends
                // included.
                if (b.priorityType >= mMinSectionBannerPriorityType && b.priorityType <= mMaxSectionBannerPriorityType)
                    banners.add(b);
            }
            
            
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Assigned even when empty, so startLoopBanners hides the banner area instead of
            // showing a stale banner.
            mBanners = banners;
            // A load that ends after onPause starts no timer; onResume starts it.
            if (result && isResumed()) {
               startLoopBanners();
            }

        }
    }
    
    
    ////////////////////////////////////////////////////////////////////////////////////////////
    // LOAD TASK. Carica l'elenco dei luoghi dalla sorgente remota.
    ////////////////////////////////////////////////////////////////////////////////////////////
    private class LoadPlaceTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Runs the Parse query synchronously with find() on the background thread. result is never
         * set to false, so onPostExecute always hands mPlaces to the adapter.
         */
        @Override
        protected Boolean doInBackground(Void... params) {

            boolean result = true;
            
            try {
                
                ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Place");
                query.setCachePolicy(mCachePolicy);
                query.setMaxCacheAge(Utility.mMaxCacheAge);
                
                List<ParseObject> mParsePlaces;
                                  
                // If find() throws, the catch only logs, and mPlaces keeps its previous content
                // (empty at first) for the adapter.
                mParsePlaces = query.find();
                // A new list each load, so a view created again does not list the places twice.
                mPlaces = new ArrayList<Place>();
                
               for (ParseObject placeObject: mParsePlaces)
               {
                   // A row without a numeric "radius" gets mDefaultRadius.
                   Place p = Place.newInstance(
                           (String) placeObject.get("title"),
                           (ParseGeoPoint) placeObject.get("location"),
                           placeObject.getNumber("radius") != null ? placeObject.getDouble("radius") : mDefaultRadius); 
                   
                   mPlaces.add(p);
               }
               // Sorted by Place's own compareTo, so adapter positions follow that order and
               // onItemClick indexes the sorted list.
               Collections.sort(mPlaces);
               
               
            } catch (ParseException e) {
                Utility.log("errore: " + e.getMessage());
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {
                // The adapter is updated in onPostExecute, on the UI thread.
                mPlaceAdapter.setPlaces(mPlaces);
             }

        }
    }
    
    
    
    
    
    
    /**
     * Clicks on categories are turned off in onPreExecute, the background step does nothing, and
     * onPostExecute starts LoadDealerTask, which turns clicks back on when it finishes.
     */
    private class LoadMainDealerTask extends AsyncTask<Void, Void, Boolean> {

        
        @Override 
        protected void onPreExecute() {
            
            super.onPreExecute();
            
            // blocco il controllo on click della lista centrale
            mEnableOnClick = false;
        } 
        
        @Override
        protected Boolean doInBackground(Void... params) {

            boolean result = true;
            
            // The dealer task is started on the UI thread in onPostExecute; this task itself only
            // disables clicks before it runs.
            
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            new LoadDealerTask().execute();
        }
    }
    
    
    /**
     * For each macro category, fetches its dealers around the center, groups them by category id,
     * and publishes only categories with at least one dealer.
     */
    private class LoadDealerTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Built on the background thread and assigned to mCategories only in onPostExecute.
         */
        ArrayList<Category> myCategories = new ArrayList<Category>();
        boolean refreshList = false;
        
        @Override
        protected Boolean doInBackground(Void... params) {

            boolean result = true;
                  
            // Ciclare le Macrocategorie e caricare i dealer relativi al valore della variabile parseObjectDealer in esse presenti
            // Se la cateogoria non è presente ion tali dealer, rimuoverla.
            // Se tutte le categorie non presentano dealer, far visualizzare un messagio di vuoto
                 
            
            for (MacroCategory mc : mMacroCategories) {
                
                // One query per macro category, limited by mCenterPoint and mCenterPointRadius.
                List<ParseObject> mParseDealer = Utility.getParseDealerByMacrocategory(mc, mCenterPoint, mCenterPointRadius); 
                
               
                
                for (Category c : mc.categories) {
                    
                    ArrayList<Dealer> categoryDealers = new ArrayList<Dealer>();
                    
                    // Every dealer of the macro category is compared with every category, so the
                    // work grows with categories × dealers.
                    for (ParseObject parseObject : mParseDealer) {
                        // Controllo a che categoria appartiene il dealer
                        ParseObject cat =  (ParseObject) parseObject.get("category");
                        // A dealer belongs to a category when the objectId of its "category"
                        // pointer equals the category's objectId.
                        String categoryId = cat.getObjectId();
                        
                        if (categoryId.equals(c.objectId)) {
                            try {
                                // Any exception while reading a dealer's fields drops that dealer
                                // alone; the rest of the category still loads.
                                Dealer dealer = Dealer.newInstance(
                                        parseObject.getObjectId(),
                                        parseObject.getString("title"),
                                        (ParseGeoPoint)  parseObject.get("pfLocation"),
                                        parseObject.getString("city"),
                                        parseObject.getString("address"),
                                        parseObject.getString("streetNumber"),
                                        parseObject.getString("email"),
                                        parseObject.getString("infos"),
                                        parseObject.getString("phoneNumber"),
                                        parseObject.getString("webAddress"),
                                        (ArrayList)  parseObject.get("images"),
                                        Utility.checkStringForNull(parseObject.get("Icona")),
                                        (ArrayList) parseObject.get("deals"));
                                
                                categoryDealers.add(dealer);
                                refreshList = true;
                                
                            }
                            catch (Exception ex) {
                                // Il dealer ha qualche tipo di problema di consistenza dei dati. Meglio che non appaia.
                            }
                        }
                    } 
                    // Overwrites the dealers from any earlier center. The Category objects can be
                    // shared through mMacroCategories and the activity cache, so the list stays
                    // attached to them.
                    c.dealers = categoryDealers;
                }
                
                // Verificare quali categorie possiedono almeno un dealer e inserirli in myCategories
                ArrayList<Category> categoriesWithDealers = new ArrayList<Category>();
                for(Category c : mc.categories) {
                    if (c.dealers != null && c.dealers.size() >0) {
                        categoriesWithDealers.add(c);
                    }
                }
                
                
                // Only the categories with dealers go to the list; mc.categories stays whole, so a
                // new center finds again the categories that have no dealers here.
                myCategories.addAll(categoriesWithDealers);
            }
            
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {
                
                // Lista delle categorie che possiedono effettive offerte.
                
                mCategories = myCategories;
                
                // When no category has dealers, the not-found message replaces the list.
                if (myCategories.size() > 0) {
                    mCategoryAdapter.setCategories(myCategories);
                }
                else {
                    mTxtCategorySearchNotFound.setVisibility(View.VISIBLE);
                    mCategoriesList.setVisibility(View.GONE);
                }
                
                // Clicks are turned on even when the list is empty.
                mEnableOnClick = true;
            }

        }
    }

    
    
    
    
    /**
     * Turns mMacroCategories into a flat category list, shows it, and then starts the dealer
     * chain.
     */
    private class LoadDataTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set before the background step starts, and cleared again in onPostExecute.
            isLoading = true;
            mListOfCategoryContainer.setVisibility(View.VISIBLE);
            mListOfResultsContainer.setVisibility(View.GONE);
            mProgressBarCategory.setVisibility(View.VISIBLE);
            mTxtCategorySearchNotFound.setVisibility(View.GONE);
            mCategoriesList.setVisibility(View.GONE);
            // Starts empty; the background step appends every macro category's categories in
            // order.
            mCategories = new ArrayList<Category>();

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            boolean result = true;
            
          
            // Se le Macrocategorie non sono state indicate nei parametri, carica marocategorie e subcategorie (offerte incluse)
            if (mMacroCategories.size() == 0) {
                
                // Reuses the activity's list as the same object, so categories built below are
                // stored on the cached macro categories and not rebuilt on later loads.
                if (mBaseActivity.mSavedMacroCategories != null) {
                    mMacroCategories = mBaseActivity.mSavedMacroCategories;
                }
                else {
                    mMacroCategories = Utility.getMacrocategoriesAndOffers(mCenterPoint, mCenterPointRadius);
                    mBaseActivity.mSavedMacroCategories = mMacroCategories;
                }
                                      
            }
            
            // ora si assume che il database delle categorie sia valorizzato (tranne che per le categorie secondarie)
            for (MacroCategory mc : mMacroCategories) {
                // Categories are built only once per MacroCategory object, from its non-null
                // subcategories; later loads reuse mc.categories as it is.
                if (mc.categories == null) {
                    
                    ArrayList<ParseObject> subcategories = Utility.removeNullElements(mc.subCategories);
                    
                    // Costruisco l'oggetto categoria partendo dalle sottocategorie
                    ArrayList<Category> myCategories = new ArrayList<Category>(); 
                          
                    for (ParseObject subcategory : subcategories) {
                        try {
                            // Each category carries its macro category's title, id and files. A
                            // subcategory that throws while being read is skipped.
                            Category category = Category.newInstance(
                                    subcategory.getObjectId(),
                                    subcategory.getString("title"), 
                                    mc.title, 
                                    mc.objectId, 
                                    mc.macroCategoryFiles);
                            myCategories.add(category);
                        }
                        catch (Exception ex) {
                            // impossibile costruire la sub categoria
                        }
                    }
                    
                    // ordinamento dell'array delle categorie                               
                    Collections.sort(myCategories);
                    
                    // Stored on the macro category so the null check above skips this work next
                    // time.
                    mc.categories = myCategories;                        
                }
                // For two macro categories with 3 and 2 categories, mCategories ends with 5
                // entries in that order.
                mCategories.addAll(mc.categories);
            }

            
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {
                // result is always true here, so isLoading is always cleared.
                isLoading = false;
                mProgressBarCategory.setVisibility(View.GONE);

                if (mCategories != null && mCategories.size() > 0) {
                    mTxtCategorySearchNotFound.setVisibility(View.GONE);
                    mCategoriesList.setVisibility(View.VISIBLE);                  
                    mCategoryAdapter.setCategories(mCategories);
                    // The dealer chain starts only when there is at least one category; otherwise
                    // mEnableOnClick keeps its previous value.
                    new LoadMainDealerTask().execute();
                }
                else {
                    mTxtCategorySearchNotFound.setVisibility(View.VISIBLE);
                    mCategoriesList.setVisibility(View.GONE);
                }

            }

        }
    }

    /**
     * Runs a text search around the current center and switches the screen to the results
     * container.
     */
    private class SearchDataTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Also blocks loadData until the search finishes.
            isLoading = true;

            mListOfCategoryContainer.setVisibility(View.GONE);
            mListOfResultsContainer.setVisibility(View.VISIBLE);
            mProgressBarResults.setVisibility(View.VISIBLE);
            mTxtResultsSearchNotFound.setVisibility(View.GONE);
            mResultsList.setVisibility(View.GONE);

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = true;

            // Replaces the list as a whole; a null return is handled in onPostExecute.
            mSearchResults = Utility.getSearchResult(mCenterPoint, mCenterPointRadius, mSearchString);
            
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {
                isLoading = false;
                mProgressBarResults.setVisibility(View.GONE);

                // A null or empty result shows the not-found message in place of the results list.
                if (mSearchResults != null && mSearchResults.size() > 0) {
                    mTxtResultsSearchNotFound.setVisibility(View.GONE);
                    mResultsList.setVisibility(View.VISIBLE);
                    mSearchResultAdapter.setSearchResults(mSearchResults);

                }
                else {
                    mTxtResultsSearchNotFound.setVisibility(View.VISIBLE);
                    mResultsList.setVisibility(View.GONE);
                }
            }

        }
    }

}
