package it.telsaro.junno.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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
import com.parse.ParseQuery;

import de.greenrobot.event.EventBus;

import it.telsaro.junno.R;
import it.telsaro.junno.activity.BaseActivity;
import it.telsaro.junno.adapter.SearchResultAdapter;
import it.telsaro.junno.analytics.AnalyticsCore;
import it.telsaro.junno.core.Utility;
import it.telsaro.junno.model.Banner;
import it.telsaro.junno.model.MacroCategory;
import it.telsaro.junno.model.SearchResult;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SearchWithoutCategoriesFragment extends BaseFragment implements AdapterView.OnItemClickListener{
	
	private View view = null;
	
	//Context delegato al fragment dall'activity di riferimento
	Context mContext;
	//titolo del fragment
	String mFragmentTitle;
	//array contenente le macro categorie di riferimento al fragment (potrebbe non essere popolato)
	ArrayList<MacroCategory> mMacroCategories;
	//array contentente tutti i risultati della ricerca
	ArrayList<SearchResult> mSearchResults;
	//oggetto contente gli elementi della ricerca (ordinati e organizzati in sezioni)
	SearchResultAdapter mSearchResultAdapter;
	//recupero l'activity di riferimento
	BaseActivity mBaseActivity;
	//progress bar habilitava durante i task di caricamento
	ProgressBar mProgressBarResults;
	//lista dei risultati
	StickyListHeadersListView mResultsList;
	//contenitore dell'elenco dei risultati
	RelativeLayout mListOfResultsContainer;
	//banner image container
	RelativeLayout mBannerContainer;
	TextView mTxtResultsSearchNotFound;
	
	//coordinate del centro dell'area da analizzare
	double mCenterLatitude,mCenterLongitude;
	//centro della posizione utilizzato per calcolare le distanze dal centro in linea d'ariav
	ParseGeoPoint mCenterPoint;
	//Raggio dell'area di ricerca
	double mCenterPointRadius;
	//Valore di default per il raggio dell'area di ricerca
	double mDefaultRadius =  100d;
	boolean mCenterMyLocationFirstTime = true;
	//booleano utilizzato per verificare se sta eseguendo il caricamento dei dati
	boolean isLoading = false;
	//oggetto per il recupero dell'immagine da parse
	ImageLoader mImageLoader;
	//opzioni di caricamento dell'immagine
	com.nostra13.universalimageloader.core.DisplayImageOptions uilOptions;
	//banner object
	ArrayList<Banner> mBanners;
	//imageview contenente l'immagine del banner
	ImageView mBannerImage;
	//AnimateDisplayListener utilizzato per l'animazione del carimento dell'immagine del banner
	AnimateDisplayListener mAnimateListener;
	//valore utilizzato per la ricerca
	String mSearchString = "";
	//policy di cache
	ParseQuery.CachePolicy mCachePolicy = ParseQuery.CachePolicy.CACHE_ELSE_NETWORK;
	Timer bannerTimer = null;
	
	
	/**
	 * Range of priority types of banner objects to be displayed in this section
	 */
	int mMinSectionBannerPriorityType = Banner.PRIORITY_SILVER;
	int mMaxSectionBannerPriorityType = Banner.PRIORITY_GOLD;
	
	
	
	/**
	 * The banner currently displayed; the banner click handler reads it.
	 */
	Banner mInLineBanner;
	
	boolean mEnableOnClick = false;
	
	public SearchWithoutCategoriesFragment(){};
	
	public static SearchWithoutCategoriesFragment newInstance(Context context, String fragmentTitle, ArrayList<MacroCategory> macroCategories){
		return newInstance(context, fragmentTitle, macroCategories, null);
	}
	
	public static SearchWithoutCategoriesFragment newInstance(Context context, String fragmentTitle, MacroCategory macroCategory){
		return newInstance(context, fragmentTitle, null, macroCategory);
	}
	
	public static SearchWithoutCategoriesFragment newInstance(Context context, String fragmentTitle){
		return newInstance(context, fragmentTitle, null, null);
	}
	
	private static SearchWithoutCategoriesFragment newInstance(Context context, String fragmentTitle, ArrayList<MacroCategory> macroCategories, MacroCategory macroCategory){
		SearchWithoutCategoriesFragment fs = new SearchWithoutCategoriesFragment();
		fs.mContext = context;
		fs.mFragmentTitle = fragmentTitle;
		// An empty list is created first so that a single macroCategory can be added when no list
		// is given; when a list is given, it is used and the single category is added to it.
		fs.mMacroCategories = new ArrayList<MacroCategory>();
		if(macroCategories != null)
			fs.mMacroCategories = macroCategories;
		if(macroCategory != null)
			fs.mMacroCategories.add(macroCategory);
		// The title is set here, at creation, before the fragment is attached.
		fs.getFragmentActionBar().setTitle(fs.mFragmentTitle);
		fs.mSearchResults = new ArrayList<SearchResult>();
		fs.mImageLoader = ImageLoader.getInstance();
		fs.uilOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.EXACTLY)
			.showStubImage(R.drawable.bkg_tile_fake) 
			.build();
		return fs;
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.search_without_categories, null);
		
		// Fragments rebuilt by the system without newInstance() have no context, so the
		// application context is used instead, and no image loader, which the banners need.
		if(mContext == null)
			mContext = getActivity().getApplicationContext();
		if(mImageLoader == null)
			mImageLoader = ImageLoader.getInstance();
		
		// With no categories the screen counts as a plain search for analytics; otherwise it is
		// tracked under the first macro category.
		if(mMacroCategories == null || mMacroCategories.size() == 0)
			AnalyticsCore.trackSearch(mContext);
		else{
			if(mMacroCategories.get(0) != null)
				AnalyticsCore.trackMacrocategory(mContext, mMacroCategories.get(0).title);
		}
		
		//imposto il riferimento all'oggetto activity
		mBaseActivity = (BaseActivity) getActivity();
		//disabilito tutte le icone 
		mBaseActivity.setOptionMenu(0);
		getFragmentActionBar().setMenuType(0);
		
		mSearchResultAdapter = new SearchResultAdapter(mContext);
		
		mListOfResultsContainer = (RelativeLayout) view.findViewById(R.id.listOfResultsContainer);
		
		mProgressBarResults = (ProgressBar) view.findViewById(R.id.progressBarResults);  
		
		mResultsList = (StickyListHeadersListView) view.findViewById(R.id.resultsList);
		mResultsList.setAdapter(mSearchResultAdapter);
		mResultsList.setOnItemClickListener(this);
		
		mTxtResultsSearchNotFound = (TextView) view.findViewById(R.id.txtResultsSearchNotFound);
		
		//images
		mBannerContainer = (RelativeLayout) view.findViewById(R.id.bannerContainer);
		mBannerContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Handler handler = new Handler();
                // The click action runs 100 ms later, on the UI thread's Handler.
                handler.postDelayed(new Runnable(){
                    public void run(){
                    			// An empty targetURL means the banner points to a dealer, whose
                    			// detail page is opened; otherwise the URL is opened as a website.
                    			if(TextUtils.isEmpty(mInLineBanner.targetURL))
        						{
        							mBaseActivity.addContent(DealerDetailFragment.newInstance(mContext,
        						    		mInLineBanner.targetDealer.getObjectId()));
        						}else{
        	                        Utility.clickOnWebsite(mContext, mInLineBanner.targetURL);
        						}
                    }
                },100);
				
			}
		});
		// Kept hidden until at least one banner is available for this section.
		mBannerContainer.setVisibility(View.GONE);
		mBannerImage = (ImageView) view.findViewById(R.id.bannerImage);
		
		// Listener for the banner image loading animation
		mAnimateListener = new AnimateDisplayListener();
		
		// Data is loaded only when the activity reports its services as connected; otherwise the
		// CenterPinOnMyLocation event can start the load later.
		if(mBaseActivity.servicesConnected())
			loadData();
		
		return view;
	}
	
	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		//disabilito tutte le icone 
		mBaseActivity.setOptionMenu(0);
		getFragmentActionBar().setMenuType(0);
		mBaseActivity.restoreActionBarSearch(getFragmentActionBar());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mBaseActivity.setOptionMenu(0);
		getFragmentActionBar().setMenuType(0);
		mBaseActivity.restoreActionBarSearch(getFragmentActionBar());
		// Registering in onResume() and unregistering in onPause() means events are received only
		// while the fragment is in the foreground.
		EventBus.getDefault().register(this);
		if(mBanners != null) {
			startLoopBanners();
		}
	}	
	
	@Override
	public void onPause(){
		super.onPause();
		EventBus.getDefault().unregister(this);
		// Cancelling the timer stops the rotation while the fragment is paused; onResume restarts it.
		stopLoopBanners();
	}
	
	public void onEvent(BaseActivity.CenterPinOnMyLocation event) {
		Utility.log("Ricevo Evento CenterPinOnMyLocation");
		loadData();
    }
	
	public void onEvent(BaseActivity.BackToList event) { 
		//torno all'elenco panoramica generale
		//nascondo il contenitore dell'elenco risultati
		mListOfResultsContainer.setVisibility(View.GONE);
		//torno al fragment precedente nel back stack
		FragmentTransaction transaction = mBaseActivity.getSupportFragmentManager().beginTransaction();
		FragmentManager fm = mBaseActivity.getSupportFragmentManager();
		// The back stack is popped only when it has entries, so an empty stack is left as it is.
		if(fm.getBackStackEntryCount() > 0)
			fm.popBackStack();
		transaction.commit();
    }
	
	public void onEvent(BaseActivity.SearchInList event) {
		mSearchString = event.searchString;
		new SearchDataTask().execute();
	}
	
	/**
	 * Aggiornamento di mCenterLatitude e mCenterLongitude con i valori
	 * della posizione attuale dell'utente
	 */
	private void updateMyLocation(){
		Location location = mBaseActivity.getMyLocationAndUpdateit();
		if(location != null)
		{
			mCenterLatitude = location.getLatitude();
			mCenterLongitude = location.getLongitude();
			mCenterPointRadius = mDefaultRadius;
		    mCenterPoint = new ParseGeoPoint(mCenterLatitude, mCenterLongitude);
		}
		
	}
	
	private void loadData(){
		// isLoading is set only by SearchDataTask, so this guard skips a reload while a search is
		// running.
		if(!isLoading)
		{
			Utility.log("lancio loading");
		    //load the data
			SharedPreferences sharedPreferences = mContext.getSharedPreferences(
					"userPreferences", Context.MODE_MULTI_PROCESS);
			boolean myLocationPreference = sharedPreferences.getBoolean("myLocationPreference", false);
			// With the preference on, the centre comes from the device location and the radius
			// from mDefaultRadius; otherwise from the saved strings, where "0" is the default when
			// a key is missing.
			if(myLocationPreference)
			{
				// If no location is available, the earlier centre and radius are kept unchanged.
				updateMyLocation();
			}else{
				//location ricevute da sharedpreference
				mCenterLatitude = Double.valueOf(sharedPreferences.getString("mCenterLatitude", "0"));
				mCenterLongitude = Double.valueOf(sharedPreferences.getString("mCenterLongitude", "0"));
				//user default location
				mCenterPointRadius = Double.valueOf(sharedPreferences.getString("mCenterPointRadius", "0"));
				mCenterPoint = new ParseGeoPoint(mCenterLatitude, mCenterLongitude);
			}
			
			//scarico i banner
			new LoadBannersTask().execute();
			Utility.log("fine lancio loading");
		}
	}
	
	private class SearchDataTask extends AsyncTask<Void,Void,Boolean> {

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			isLoading  = true;
			//faccio diventare visibile il contenitore dell'elenco risultati
			mListOfResultsContainer.setVisibility(View.VISIBLE);
			//visualizzo il progress bar
			mProgressBarResults.setVisibility(View.VISIBLE);
			//Not found di default
			mTxtResultsSearchNotFound.setVisibility(View.GONE);
			//nascondo elenco risultati
			mResultsList.setVisibility(View.GONE);
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean ret = true;
			
            //esecuzione ricerca risultati
			mSearchResults = Utility.getSearchResult(mCenterPoint, mCenterPointRadius, mSearchString);
			
			return ret;
		}
		@Override
		protected void onPostExecute(Boolean result){
			super.onPostExecute(result);
			if(result){
				isLoading  = false;
				
				//tolgo il progress bar
				mProgressBarResults.setVisibility(View.GONE);
				
				// A null or empty result shows the "not found" text instead of the list.
				if(mSearchResults != null && mSearchResults.size() > 0){
					//nascondo il not found
					mTxtResultsSearchNotFound.setVisibility(View.GONE);
					//visualizzo elenco risultati
					mResultsList.setVisibility(View.VISIBLE);
					
					mSearchResultAdapter.setSearchResults(mSearchResults);
				}else{
					//visualizzo il not found
					mTxtResultsSearchNotFound.setVisibility(View.VISIBLE);
					//nascondo elenco risultati
					mResultsList.setVisibility(View.GONE);
				}
			}
		}
	}


	@Override
	public void onItemClick(AdapterView<?> adapterView, View row, int position,
			long l) {
		// position is taken as an index into mSearchResults, the list last passed to the adapter.
		SearchResult searchResult = mSearchResults.get(position);
		if(searchResult.searchResultType == SearchResult.SearchResultType.DEALER){
			mBaseActivity.addContent(DealerDetailFragment.newInstance(mContext, searchResult.dealer.objectId));
		}else{
				DealDetailFragment dealDetailFragment = DealDetailFragment.newInstance(mContext,
						searchResult.deal.objectId, true);
				dealDetailFragment.show(mBaseActivity.getSupportFragmentManager(), "dealDetail");				
		}
	}
	
	
	
	 /*
	  * Load and view banner data
	  */
	
	public void startLoopBanners() {
		Utility.log("banner start 1");
		stopLoopBanners();
		if(mBanners.size() > 0) {
			Utility.log("banner start 2");
			bannerTimer = new Timer();
			refreshBanner(0);
			mBannerContainer.setVisibility(View.VISIBLE);
		}else{
			Utility.log("banner start 3");
			mBannerContainer.setVisibility(View.GONE);
		}
	}
	
	public void stopLoopBanners() {
		Utility.log("banner stop");
		if(bannerTimer != null) {
			bannerTimer.cancel();
			bannerTimer = null;
		}
	}
	
	public void refreshBanner(final int position) {
		
		if(mBanners == null) {
			return;
		}
		
		// position must be a valid index; startLoopBanners() only starts at 0 when the list is not
		// empty, and the wrap keeps later positions in range.
		final Banner banner = mBanners.get(position);
		// refreshBanner() runs on the UI thread (the timer posts each rotation there), so the image
		// update and the change of mInLineBanner run at once.
		mBaseActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mImageLoader.displayImage(banner.imageFile.getUrl(), mBannerImage, uilOptions, mAnimateListener);
				mInLineBanner = banner;
			}
		});
				
				Utility.log("Visualizzo banner id: " + position + " per " + banner.rotationPeriod + "sec");
				
				// A null timer means the loop was stopped in onPause(), so no further rotation is
				// scheduled; the banner just shown stays in place.
				if(bannerTimer == null) {
					return;
				}
				
				// The next rotation runs on the UI thread, and only while this timer is still current.
				final Timer timer = bannerTimer;
				bannerTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						mBaseActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(timer != bannerTimer) {
									return;
								}
								int nextPosition = position + 1;
								// Wraps back to the first banner after the last, so the rotation loops
								// until stopLoopBanners() cancels the timer; with three banners the order
								// is 0, 1, 2, 0, and so on.
								if(nextPosition == mBanners.size()) {
									nextPosition = 0;
								}
								
								refreshBanner(nextPosition);
							}
						});
					}
				},banner.rotationPeriod * 1000);
	}
	
	
	private static class AnimateDisplayListener extends SimpleImageLoadingListener {
	 
		@Override
		public void onLoadingFailed(String imageUri, final View view, FailReason failReason) {
			super.onLoadingFailed(imageUri, view, failReason);
		}
		
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		ImageView imageView = (ImageView) view;
		if (loadedImage != null) {
			FadeInBitmapDisplayer.animate(imageView, 1000);
			
			// Scales the height to the view's width while keeping the aspect ratio; a 600x200
			// bitmap in a 300-pixel-wide view gets a height of 100.
			double scaleFactor = ((double) imageView.getWidth()/loadedImage.getWidth());
			int newHeight = (int) (loadedImage.getHeight() * scaleFactor);
			ViewGroup.LayoutParams imageLayout = imageView.getLayoutParams();
			imageLayout.height = newHeight;
		}
		}
		
	}
	
	private class LoadBannersTask extends AsyncTask<Void,Void,Boolean> {
		// Each load fills a list of its own, set as mBanners on the UI thread when done, so
		// banners from an earlier load are not shown again alongside the new ones.
		ArrayList<Banner> banners = new ArrayList<Banner>();
	 
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean ret = true;
			
			ArrayList<Banner> savedBanners;
			if(mBaseActivity.mSavedBanners != null) {
				// Banners cached on the activity are reused across fragments, so the network fetch
				// happens only while mSavedBanners is still null; a later change of centre or
				// radius does not refetch.
				savedBanners = mBaseActivity.mSavedBanners;
			}else {
				savedBanners = Utility.getBanners(mCenterPoint,mCenterPointRadius);
				mBaseActivity.mSavedBanners = savedBanners;
			}
			
			//parse banner and filter by section
			for(Banner b: savedBanners) {
				// Only banners whose priorityType lies in the inclusive range from
				// mMinSectionBannerPriorityType to mMaxSectionBannerPriorityType, here 1 to 2, are
				// shown in this section.
				if(b.priorityType >= mMinSectionBannerPriorityType && b.priorityType <= mMaxSectionBannerPriorityType) {
					banners.add(b);
				}
			}
			
			return ret;
		}
		@Override
		protected void onPostExecute(Boolean result){
			super.onPostExecute(result);
			mBanners = banners;
			// A load that ends after onPause starts no timer; onResume starts it.
			if(result && isResumed()){
				//loading banner object
				startLoopBanners();
			}
		}
	}
	
	

}
