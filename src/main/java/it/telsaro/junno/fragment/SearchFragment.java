/*
 * A location-based browsing screen that lists categories near a center point, lets the user pick
 * that center from a sliding places panel, searches by text and rotates section banners. A factory
 * method fills the fields, and onCreateView wires the views, loads the places, and calls loadData
 * if location services are connected. loadData reads the center from shared preferences and starts
 * LoadBannersTask and LoadDataTask. LoadDataTask shows every category and then chains to
 * LoadMainDealerTask and LoadDealerTask, which keep only the categories that have dealers near the
 * center. EventBus events reload the data, run a search or return to the list. State is shared
 * through the center fields, isLoading and the activity's saved macro-category and banner caches.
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
 * One click listener serves the category, search-result and place lists, and onItemClick tells
 * them apart by the parent view.
 */
public class SearchFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	/**
	 * The center used for every server query on this screen (macro categories, dealers, banners,
	 * search); it is set by updateMyLocation, loadData or a tap on a place.
	 */
	ParseGeoPoint mCenterPoint;
	double mCenterLatitude;
	double mCenterLongitude;
	/**
	 * Radius sent with the center: mDefaultRadius (100) for the device location, the place's own
	 * radius for a chosen place, and 0 when preferences hold no saved value.
	 */
	double mCenterPointRadius;

	boolean mCenterMyLocationFirstTime = true;
	RelativeLayout mListOfCategoryContainer;
	ProgressBar mProgressBarCategory;
	TextView mTxtCategorySearchNotFound;
	StickyListHeadersListView mCategoriesList;
	CategoryAdapter mCategoryAdapter;

	RelativeLayout mListOfResultsContainer;
	ProgressBar mProgressBarResults;
	TextView mTxtResultsSearchNotFound;
	StickyListHeadersListView mResultsList;
	SearchResultAdapter mSearchResultAdapter;

	SlidingUpPanelLayout mSlidingUpPanelLayout;

	StickyListHeadersListView mPlacesList;
	PlaceAdapter mPlaceAdapter;
	TextView mLocationTitle;

	/**
	 * Set true when LoadDataTask or SearchDataTask starts and false when it finishes; only
	 * loadData checks it, so a place tap or search can still start tasks during a load.
	 */
	boolean isLoading = false;
	double mDefaultRadius = 100;
	/**
	 * Backs the category list; onItemClick reads it by tap position, so it is replaced together
	 * with the adapter contents, first by LoadDataTask and then by LoadDealerTask.
	 */
	ArrayList<Category> mCategories;
	/**
	 * An empty list means all macro categories, which LoadDataTask fills from the activity cache
	 * or the server.
	 */
	ArrayList<MacroCategory> mMacroCategories;

	Context mContext;
	BaseActivity mBaseActivity;
	String mFragmentTitle;

	RelativeLayout mBannerContainer;
	ImageView mBannerImage;

	ImageLoader mImageLoader;
	AnimateDisplayListener mAnimateListener;

	DisplayImageOptions uilOptions;

	/**
	 * False while dealers load, so category taps are ignored until LoadDealerTask has replaced
	 * mCategories.
	 */
	boolean mEnableOnClick;

	String mSearchString = "";
	ArrayList<SearchResult> mSearchResults;

	ArrayList<Place> mPlaces = new ArrayList<Place>();

	/**
	 * Cache policy for the Place query: the cached result is used when present, otherwise the
	 * network.
	 */
	ParseQuery.CachePolicy mCachePolicy = ParseQuery.CachePolicy.CACHE_ELSE_NETWORK;

	/**
	 * The banner currently on screen; the banner click handler reads it to decide where to go.
	 */
	Banner mInLineBanner;
	ArrayList<Banner> mBanners;
	/**
	 * Non-null only while banners rotate; scheduled tasks compare against it to tell whether their
	 * rotation was stopped or replaced.
	 */
	Timer bannerTimer = null;

	// range di priorita' per i banner: [min,max]
	int mMinSectionBannerPriorityType = Banner.PRIORITY_SILVER;
	int mMaxSectionBannerPriorityType = Banner.PRIORITY_GOLD;

	
	
	/**
	 * Fragment limited to the given macro categories; the list is kept as the field itself, not
	 * copied.
	 */
	public static SearchFragment newInstance(Context cx, String fragment_title,
			ArrayList<MacroCategory> cats) {
		return newInstance(cx, fragment_title, cats, null);
	}

	/**
	 * Fragment limited to one macro category.
	 */
	public static SearchFragment newInstance(Context cx, String fragment_title,
			MacroCategory cat) {
		return newInstance(cx, fragment_title, null, cat);
	}

	/**
	 * Fragment for all macro categories, which are loaded later.
	 */
	public static SearchFragment newInstance(Context cx, String fragment_title) {
		return newInstance(cx, fragment_title, null, null);
	}

	
	
	/**
	 * All public factories end here; the fields are set directly on the new instance, and the
	 * image options are built once for the banner loads.
	 */
	private static SearchFragment newInstance(Context cx,
			String fragment_title, ArrayList<MacroCategory> cats, MacroCategory cat) {
		SearchFragment f = new SearchFragment();

		f.mContext = cx;
		f.mFragmentTitle = fragment_title;
		f.mMacroCategories = new ArrayList<MacroCategory>();

		// When a list is passed, it replaces the empty one, so a single category passed as well is
		// appended to the caller's list.
		if (cats != null) {
			f.mMacroCategories = cats;
		}

		if (cat != null) {
			f.mMacroCategories.add(cat);
		}

		// The title is set before any view exists; onResume sets it again.
		f.getFragmentActionBar().setTitle(f.mFragmentTitle);

		f.mSearchResults = new ArrayList<SearchResult>();
		f.mImageLoader = ImageLoader.getInstance();

		// Images are cached in memory and on disk and decoded as RGB_565, which uses two bytes per
		// pixel; the stub drawable shows while an image loads.
		f.uilOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.showStubImage(R.drawable.bkg_tile_fake).build();

		return f;
	}

	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.search, null);

		// Only a factory sets mContext, so without one the application context is used.
		if (mContext == null) {
			mContext = getActivity().getApplicationContext();
		}

		
		// An empty macro list marks the general search screen and is tracked as a search;
		// otherwise the first macro category's title is tracked.
		if (mMacroCategories != null && mMacroCategories.size() == 0) {
			AnalyticsCore.trackSearch(mContext);
		}
		else if (mMacroCategories.get(0) != null) {
			AnalyticsCore.trackMacrocategory(mContext, mMacroCategories.get(0).title);			
		}
		
		
		mBaseActivity = (BaseActivity) getActivity();
		// Comparing the title with the search label decides the menu type; onFragmentResume and
		// onResume repeat the same choice, and the panel setup below uses the same test.
		if (mFragmentTitle.equalsIgnoreCase(mContext
				.getString(R.string.lbl_search))) {
			mBaseActivity.setOptionMenu(BaseActivity.MENU_SEARCH);
			getFragmentActionBar().setMenuType(BaseActivity.MENU_SEARCH);
		} else {
			mBaseActivity.setOptionMenu(0);
			getFragmentActionBar().setMenuType(0);
		}

		mCategoriesList = (StickyListHeadersListView) v
				.findViewById(R.id.categoriesList);
		mCategoryAdapter = new CategoryAdapter(mContext);
		mCategoriesList.setAdapter(mCategoryAdapter);
		mCategoriesList.setOnItemClickListener(this);
		mListOfCategoryContainer = (RelativeLayout) v
				.findViewById(R.id.listOfCategoryContainer);
		mProgressBarCategory = (ProgressBar) v
				.findViewById(R.id.progressBarCategory);
		mTxtCategorySearchNotFound = (TextView) v
				.findViewById(R.id.txtCategorySearchNotFound);

		mSearchResultAdapter = new SearchResultAdapter(mContext);
		mListOfResultsContainer = (RelativeLayout) v
				.findViewById(R.id.listOfResultsContainer);
		mProgressBarResults = (ProgressBar) v
				.findViewById(R.id.progressBarResults);
		mResultsList = (StickyListHeadersListView) v
				.findViewById(R.id.resultsList);
		mResultsList.setAdapter(mSearchResultAdapter);
		mResultsList.setOnItemClickListener(this);
		mTxtResultsSearchNotFound = (TextView) v
				.findViewById(R.id.txtResultsSearchNotFound);

		mSlidingUpPanelLayout = (SlidingUpPanelLayout) v
				.findViewById(R.id.sliding_layout);
		mSlidingUpPanelLayout.setShadowDrawable(getResources().getDrawable(
				R.drawable.above_shadow));

		RelativeLayout dragView = (RelativeLayout) v.findViewById(R.id.dragArea);
		// Only the search screen gets a 48dp draggable panel for choosing places; elsewhere the
		// panel height is 0 and sliding is off, so the places list cannot be opened.
		if (mFragmentTitle.equalsIgnoreCase(mContext
				.getString(R.string.lbl_search))) {
			mSlidingUpPanelLayout.setDragView(dragView);
			mSlidingUpPanelLayout.setPanelHeight(Utility.ConvertDpToPx(mContext,
					48));
		} else {
			// Se non sono nella sessione search oscuro il tasto di ricerca
			mSlidingUpPanelLayout.setPanelHeight(0);
			mSlidingUpPanelLayout.setSlidingEnabled(false);
		}

		mPlacesList = (StickyListHeadersListView) v
				.findViewById(R.id.placesList);
		// The header takes position 0 of the places list, so onItemClick treats 0 as "my position"
		// and shifts place indexes by one.
		View visibleHeader = inflater.inflate(R.layout.place_list_header, null);
		mPlacesList.addHeaderView(visibleHeader);
		mPlacesList.setOnItemClickListener(this);
		mPlaceAdapter = new PlaceAdapter(mContext);
		mPlacesList.setEmptyView(v.findViewById(R.id.empty));
		mPlacesList.setAdapter(mPlaceAdapter);
		mLocationTitle = (TextView) v.findViewById(R.id.locationTitle);

		mBannerContainer = (RelativeLayout) v
				.findViewById(R.id.bannerContainer);
		// After a 100 ms delay the click reads mInLineBanner: an empty targetURL opens the detail
		// of the banner's target dealer, any other URL is opened as a website.
		mBannerContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						if (TextUtils.isEmpty(mInLineBanner.targetURL)) {
							mBaseActivity.addContent(DealerDetailFragment
									.newInstance(mContext,
											mInLineBanner.targetDealer.getObjectId()));
						} else {
							Utility.clickOnWebsite(mContext, mInLineBanner.targetURL);
						}
					}
				}, 100);
			}
		});
		// Hidden until startLoopBanners finds at least one banner.
		mBannerContainer.setVisibility(View.GONE);
		mBannerImage = (ImageView) v.findViewById(R.id.bannerImage);
		mAnimateListener = new AnimateDisplayListener();

		// Places load on every view creation, whether or not location services are connected.
		new LoadPlaceTask().execute();

		// Without connected services no data loads here; a later CenterPinOnMyLocation event calls
		// loadData.
		if (mBaseActivity.servicesConnected()) {
			loadData();
		}

		return v;
	}

	public void onFragmentResume() {
		super.onFragmentResume();

		if (mFragmentTitle.equalsIgnoreCase(mContext
				.getString(R.string.lbl_search))) {
			mBaseActivity.setOptionMenu(BaseActivity.MENU_SEARCH);
			getFragmentActionBar().setMenuType(BaseActivity.MENU_SEARCH);
		} else {
			mBaseActivity.setOptionMenu(0);
			getFragmentActionBar().setMenuType(0);
		}
	}

	/**
	 * Registering here means the onEvent handlers receive events only between onResume and
	 * onPause; banner rotation restarts only if a banner list was already loaded.
	 */
	public void onResume() {
		super.onResume();
		getFragmentActionBar().setTitle(mFragmentTitle);

		if (mFragmentTitle.equalsIgnoreCase(mContext
				.getString(R.string.lbl_search))) {
			mBaseActivity.setOptionMenu(BaseActivity.MENU_SEARCH);
			getFragmentActionBar().setMenuType(BaseActivity.MENU_SEARCH);
		} else {
			mBaseActivity.setOptionMenu(0);
			getFragmentActionBar().setMenuType(0);
		}

		EventBus.getDefault().register(this);
		if (mBanners != null) {
			startLoopBanners();
		}
	}

	public void onPause() {
		super.onPause();
		// Matches the register call in onResume, so no events reach a paused fragment.
		EventBus.getDefault().unregister(this);
		// Leaving the screen cancels the banner timer. onResume starts the rotation again
		// through startLoopBanners.
		stopLoopBanners();
	}

	/*
	 * funzione che gestisce l'evento CenterPinOnMyLocation nell'EventBus
	 */
	public void onEvent(BaseActivity.CenterPinOnMyLocation event) {
		// Goes through loadData, so the event is dropped while a category load or search is still
		// marked as loading.
		Utility.log("Ricevo Evento CenterPinOnMyLocation");
		loadData();
	}

	/*
	 * funzione che gestisce l'evento BackToList nell'EventBus
	 */
	public void onEvent(BaseActivity.BackToList event) {
		// Shows the category list again without reloading it; any results stay in memory.
		mListOfCategoryContainer.setVisibility(View.VISIBLE);
		mListOfResultsContainer.setVisibility(View.GONE);
	}

	/*
	 * funzione che gestisce l'evento SearchInList nell'EventBus
	 */
	public void onEvent(BaseActivity.SearchInList event) {
		// The search uses the current center and radius, and SearchDataTask switches the screen to
		// the results container.
		mSearchString = event.searchString;
		new SearchDataTask().execute();
	}

	/**
	 * Takes the device location from the activity and always uses mDefaultRadius, whatever radius
	 * a place had.
	 */
	private void updateMyLocation() {
		Location location = mBaseActivity.getMyLocationAndUpdateit();
		mCenterLatitude = location.getLatitude();
		mCenterLongitude = location.getLongitude();
		mCenterPointRadius = mDefaultRadius;
		mCenterPoint = new ParseGeoPoint(mCenterLatitude, mCenterLongitude);
	}

	/**
	 * Does nothing while isLoading is true; otherwise it sets the center and starts the banner and
	 * category loads.
	 */
	private void loadData() {
		if (!isLoading) {
			Utility.log("lancio loading");

			// Recupero l'ultimo punto selezionato dall'utente
			SharedPreferences userPrefs = mContext.getSharedPreferences("userPreferences", Context.MODE_MULTI_PROCESS);
			// The flag and the strings below are written by onItemClick; doubles are stored as
			// strings and parsed back, so with no saved place the "0" defaults give center 0.0,0.0
			// and radius 0.
			if (userPrefs.getBoolean("myLocationPreference", false)) {
				mLocationTitle.setText(mContext.getResources().getString(R.string.lbl_my_position));
				updateMyLocation();
			} else {
				mLocationTitle.setText(userPrefs.getString("mLocationTitle", ""));
				mCenterLatitude = Double.valueOf(userPrefs.getString("mCenterLatitude", "0"));
				mCenterLongitude = Double.valueOf(userPrefs.getString("mCenterLongitude", "0"));
				mCenterPointRadius = Double.valueOf(userPrefs.getString("mCenterPointRadius", "0"));
				mCenterPoint = new ParseGeoPoint(mCenterLatitude, mCenterLongitude);
			}

			// Both tasks read mCenterPoint and mCenterPointRadius, so the center must be set above
			// before they start.
			new LoadBannersTask().execute();
			new LoadDataTask().execute();

			Utility.log("fine lancio loading");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent == mCategoriesList) {
			// Taps are ignored until LoadDealerTask has finished.
			if (!mEnableOnClick) {
				return;
			}

			// The tap position indexes mCategories, the same list last given to the category
			// adapter.
			Category cat = mCategories.get(position);
			mBaseActivity.addContent(DealerListFragment.newInstance(mContext,
					WordUtils.capitalizeFully(cat.title), cat, mCenterPoint));
		} else {
			if (parent == mResultsList) {
				SearchResult searchRes = mSearchResults.get(position);

				// A dealer result opens the dealer detail screen; any other type is treated as a
				// deal and shown as a dialog.
				if (searchRes.searchResultType == SearchResult.SearchResultType.DEALER) {
					mBaseActivity.addContent(DealerDetailFragment.newInstance(
							mContext, searchRes.dealer.objectId));
				} else {
					DealDetailFragment dealDialog = DealDetailFragment
							.newInstance(mContext, searchRes.deal.objectId, true);
					dealDialog.show(mBaseActivity.getSupportFragmentManager(),
							"dealDetail");
				}
			} else {
				// Places list branch: position 0 is the "my position" header, and larger positions
				// are places.
				SharedPreferences userPrefs = mContext.getSharedPreferences("userPreferences", Context.MODE_MULTI_PROCESS);
				if (position > 0) {

					// With the header taking position 0, a tap at position 3 selects
					// mPlaces.get(2).
					Place place = mPlaces.get(position - 1);
					mCenterLatitude = place.location.getLatitude();
					mCenterLongitude = place.location.getLongitude();
					mCenterPointRadius = place.radius;
					mCenterPoint = new ParseGeoPoint(mCenterLatitude, mCenterLongitude);

					// Each value is committed in its own edit under the keys that loadData reads
					// back, so the next load uses this place.
					userPrefs.edit()
							.putBoolean("myLocationPreference", false)
							.commit();
					userPrefs.edit()
							.putString("mCenterLatitude", String.valueOf(mCenterLatitude))
							.commit();
					userPrefs.edit()
							.putString("mCenterLongitude", String.valueOf(mCenterLongitude))
							.commit();
					userPrefs.edit()
							.putString("mCenterPointRadius", String.valueOf(mCenterPointRadius))
							.commit();
					userPrefs.edit()
							.putString("mLocationTitle", place.title)
							.commit();

					// The chosen coordinates are also stored on the installation: old keys are
					// removed, new values put, and the save runs in the background.
					ParseInstallation myInstallation = ParseInstallation
							.getCurrentInstallation();
					if (myInstallation.containsKey("latitude")) {
						myInstallation.remove("latitude");
					}
					if (myInstallation.containsKey("longitude")) {
						myInstallation.remove("longitude");
					}

					myInstallation.put("latitude", mCenterLatitude);
					myInstallation.put("longitude", mCenterLongitude);
					myInstallation.saveInBackground();

					mLocationTitle.setText(place.title);
					mSlidingUpPanelLayout.collapsePane();
				} else {
					// Only the flag is stored for "my position"; loadData asks the device for
					// coordinates each time.
					userPrefs.edit()
							.putBoolean("myLocationPreference", true)
							.commit();
					updateMyLocation();
					mLocationTitle.setText(mContext.getResources().getString(R.string.lbl_my_position));
					mSlidingUpPanelLayout.collapsePane();
				}

				// Any center change empties the macro categories and clears both activity caches,
				// so the two tasks below fetch for the new center; the tasks start directly,
				// without loadData's isLoading check.
				mMacroCategories = new ArrayList<MacroCategory>();
				mBaseActivity.mSavedMacroCategories = null;

				mBaseActivity.mSavedBanners = null;
				// The old banners stop rotating until LoadBannersTask sets the new list.
				stopLoopBanners();

				new LoadBannersTask().execute();
				new LoadDataTask().execute();
			}
		}
	}

	/**
	 * Expects mBanners to be non-null, which onResume checks and LoadBannersTask ensures; stopping
	 * first keeps at most one timer, and banner 0 shows at once.
	 */
	public void startLoopBanners() {
		Utility.log("banner start 1");
		stopLoopBanners();
		if (mBanners.size() > 0) {
			Utility.log("banner start 2");
			bannerTimer = new Timer();

			// visualizzo di banner con id 0
			refreshBanner(0);
			mBannerContainer.setVisibility(View.VISIBLE);
		} else {
			Utility.log("banner start 3");
			mBannerContainer.setVisibility(View.GONE);
		}
	}

	public void stopLoopBanners() {
		Utility.log("banner stop");
		// Cancelling drops scheduled tasks, and the null makes any runnable already posted fail
		// its identity check, so rotation stops.
		if (bannerTimer != null) {
			bannerTimer.cancel();
			bannerTimer = null;
		}
	}

	/**
	 * Shows the banner at position, then schedules the next on the current timer after
	 * rotationPeriod seconds, e.g. 8 gives 8000 ms; position must be a valid index into mBanners.
	 */
	public void refreshBanner(final int position) {
		if (mBanners == null) {
			return;
		}

		final Banner banner = mBanners.get(position);
		// The image and mInLineBanner change together on the UI thread, so a click targets the
		// banner being shown.
		mBaseActivity.runOnUiThread(new Runnable() {
			public void run() {
				mImageLoader.displayImage(banner.imageFile.getUrl(),
						mBannerImage, uilOptions, mAnimateListener);
				mInLineBanner = banner;
			}
		});

		Utility.log("Visualizzo banner id: " + position + " per "
				+ banner.rotationPeriod + "sec");

		// With no timer running, the banner is shown once and nothing is scheduled.
		if (bannerTimer == null)
			return;

		// The task runs on the Timer's own thread, so it posts the next refresh to the UI thread,
		// where it runs only if this timer was not stopped or replaced meanwhile.
		final Timer timer = bannerTimer;
		// The timer's task runs on its own thread, so it posts back to the UI thread.
		bannerTimer.schedule(new TimerTask() {
			public void run() {
				mBaseActivity.runOnUiThread(new Runnable() {
					public void run() {
						if (timer != bannerTimer) {
							return;
						}
						// Wraps around: with 3 banners, position 2 gives 3, which equals the size,
						// so rotation returns to 0.
						int new_position = position + 1;
						if (new_position == mBanners.size()) {
							new_position = 0;
						}

						refreshBanner(new_position);
					}
				});
			}
		}, banner.rotationPeriod * 1000);
	}

	/**
	 * On load the image fades in over 1000 ms, and the view's height is set to keep the bitmap's
	 * aspect ratio at the view's current width: a 720 px wide view and a 360x100 bitmap give ratio
	 * 2.0 and height 200; an unmeasured view of width 0 gets height 0.
	 */
	private static class AnimateDisplayListener extends
			SimpleImageLoadingListener {
		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			// Failure keeps the library's default handling.
			super.onLoadingFailed(imageUri, view, failReason);
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			ImageView imageView = (ImageView) view;
			if (loadedImage != null) {
				FadeInBitmapDisplayer.animate(imageView, 1000);

				int layoutWidth = imageView.getWidth();
				double ratio = (double) layoutWidth / loadedImage.getWidth();
				int layoutHeight = (int) (loadedImage.getHeight() * ratio);

				ViewGroup.LayoutParams params = imageView.getLayoutParams();
				params.height = layoutHeight;
			}
		}
	}

	/*
	 * **************************************************************************
	 * *********************************
	 * 
	 * ASYNC TASK
	 * 
	 * **************************************************
	 * ************************
	 */

	/*
	 * Carica tutti i place
	 */
	private class LoadPlaceTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Fetches all Place objects, converts them to Place models and sorts them by Place's own
		 * ordering; if find throws, mPlaces keeps its earlier list, and since result is never
		 * false the adapter is given that list.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean result = true;

			try {
				ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Place");
				// The cache age limit comes from Utility, so cached places expire after that time.
				query.setCachePolicy(mCachePolicy);
				query.setMaxCacheAge(Utility.mMaxCacheAge);

				List<ParseObject> parsePlaceList = query.find();
				// A new view loads the places again, into a new list that replaces the earlier one.
				// The radius may be any number; a missing one gives the default radius.
				mPlaces = new ArrayList<Place>();
				for (ParseObject object : parsePlaceList) {
					Place place = Place.newInstance(
							(String) object.get("title"),
							(ParseGeoPoint) object.get("location"),
							object.getNumber("radius") != null ? object.getDouble("radius") : mDefaultRadius);
					mPlaces.add(place);
				}
				Collections.sort(mPlaces);
			} catch (ParseException e) {
				Utility.log("errore: " + e.getMessage());
			}

			return result;
		}

		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				mPlaceAdapter.setPlaces(mPlaces);
			}
		}
	}

	/*
	 * Carica la lista dei dealer solo per le macro categorie passate
	 */
	private class LoadDealerTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Collects, across every macro category, the categories that end up with at least one
		 * dealer.
		 */
		ArrayList<Category> myCategories = new ArrayList<Category>();
		boolean refreshList = false;

		public LoadDealerTask() {

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean result = true;

			// Dealers are fetched once per macro category around the center, then shared out by
			// matching each dealer's category id. For example, dealers A and B in cat1 and C in
			// cat2 give cat1 [A, B] and cat2 [C].
			for (MacroCategory macroCategory : mMacroCategories) {
				// prendo tutti i dealer relativi a questa macro categoria
				List<ParseObject> parseDealers = Utility
						.getParseDealerByMacrocategory(macroCategory,
								mCenterPoint, mCenterPointRadius);

				for (Category category : macroCategory.categories) {
					ArrayList<Dealer> dealers = new ArrayList<Dealer>();

					// per ogni dealer
					for (ParseObject object : parseDealers) {
						// prendo la categoria a cui e' associato il dealer
						ParseObject dealerCategory = (ParseObject) object
								.get("category");

						// controllo se la categoria del dealer e' tra le
						// categorie
						// passate e se si' lo aggiungo alla categoria
						if (dealerCategory.getObjectId().equals(
								category.objectId)) {
							// A dealer that fails to convert is skipped; the other dealers of its
							// category stay.
							try {
								Dealer dealer = Dealer.newInstance(object
										.getObjectId(), object
										.getString("title"),
										(ParseGeoPoint) object.get("pfLocation"),
										object.getString("city"),
										object.getString("address"),
										object.getString("streetNumber"),
										object.getString("email"),
										object.getString("infos"),
										object.getString("phoneNumber"),
										object.getString("webAddress"),
										(ArrayList) object.get("images"),
										Utility.checkStringForNull(object.get("Icona")),
										(ArrayList) object.get("deals"));
								dealers.add(dealer);
								
								refreshList = true;
							} catch (Exception exc) {
							}
						}
					}

					// Replaced on every run, so dealers from an earlier center do not remain.
					category.dealers = dealers;
				}

				// cancello le categorie senza dealer
				ArrayList<Category> categories = new ArrayList<Category>();
				for (Category category : macroCategory.categories) {
					if (category.dealers != null
							&& category.dealers.size() > 0) {
						categories.add(category);
					}
				}
				// Only the categories with dealers go to the list; macroCategory.categories stays
				// whole, so a new center finds again the categories that have no dealers here.
				myCategories.addAll(categories);
			}

			return result;
		}

		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				// mCategories is set to the filtered list so that tap positions match it; when it
				// is empty, the list is hidden and the adapter keeps its old contents.
				mCategories = myCategories;

				if (myCategories.size() > 0) {
					mCategoryAdapter.setCategories(myCategories);
				} else {
					mTxtCategorySearchNotFound.setVisibility(View.VISIBLE);
					mCategoriesList.setVisibility(View.GONE);
				}

				// Taps come back on even when no category remains.
				mEnableOnClick = true;
			}
		}
	}

	/*
	 * Carica la lista di negozi per ogni categoria in background
	 */
	private class LoadMainDealerTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Turns off category taps on the UI thread before the dealers load.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mEnableOnClick = false;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The only background work is starting LoadDealerTask; result is always true, and
			// onPostExecute has no effect.
			Boolean result = true;
			// faccio partire il loadDealerTask
			new LoadDealerTask().execute();

			return result;
		}

		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
			}
		}
	}

	/*
	 * Carica la lista delle macrocategorie
	 */
	private class LoadDataTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Runs on the UI thread: marks the load as running, shows the category container with its
		 * progress bar, and starts a fresh mCategories.
		 */
		protected void onPreExecute() {
			super.onPreExecute();

			isLoading = true;
			mListOfCategoryContainer.setVisibility(View.VISIBLE);
			mListOfResultsContainer.setVisibility(View.GONE);
			mProgressBarCategory.setVisibility(View.VISIBLE);
			mTxtCategorySearchNotFound.setVisibility(View.GONE);
			mCategoriesList.setVisibility(View.GONE);

			mCategories = new ArrayList<Category>();
		}

		protected Boolean doInBackground(Void... params) {
			Boolean result = true;
			// An empty macro list means all of them: the activity's cache is reused, or else they
			// are fetched for the center and cached there until a place tap clears it.
			if (mMacroCategories.size() == 0) {
				if (mBaseActivity.mSavedMacroCategories != null) {
					mMacroCategories = mBaseActivity.mSavedMacroCategories;
				} else {
					mMacroCategories = Utility
							.getMacrocategoriesAndOffers(mCenterPoint, mCenterPointRadius);
					mBaseActivity.mSavedMacroCategories = mMacroCategories;
				}
			}

			for (MacroCategory macroCategory : mMacroCategories) {
				// Categories are built once per macro category from its non-null subcategories,
				// sorted and stored on it; later runs reuse them, and a subcategory that fails to
				// convert is skipped.
				if (macroCategory.categories == null) {
					ArrayList<ParseObject> subCats = Utility
							.removeNullElements(macroCategory.subCategories);

					ArrayList<Category> categories = new ArrayList<Category>();
					for (ParseObject object : subCats) {
						try {
							Category category = Category
									.newInstance(object.getObjectId(),
											object.getString("title"),
											macroCategory.title,
											macroCategory.objectId,
											macroCategory.macroCategoryFiles);
							categories.add(category);
						} catch (Exception exc) {
						}
					}

					Collections.sort(categories);
					macroCategory.categories = categories;
				}

				// Categories are flattened in macro-category order, which is the order of tap
				// positions.
				mCategories.addAll(macroCategory.categories);
			}

			return result;
		}

		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if (result) {
				// result is always true here, so isLoading is always reset.
				isLoading = false;
				mProgressBarCategory.setVisibility(View.GONE);
				if (mCategories == null || mCategories.size() == 0) {
					mTxtCategorySearchNotFound.setVisibility(View.VISIBLE);
					mCategoriesList.setVisibility(View.GONE);
				} else {
					mTxtCategorySearchNotFound.setVisibility(View.GONE);
					mCategoriesList.setVisibility(View.VISIBLE);
					mCategoryAdapter.setCategories(mCategories);

					// Dealers load only when there are categories to filter; otherwise
					// mEnableOnClick keeps its previous value.
					new LoadMainDealerTask().execute();
				}
			}
		}
	}

	/*
	 * Carica la lista dei risultati della ricerca
	 */
	private class SearchDataTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Switches the screen from the categories to the results container, with only the progress
		 * bar showing.
		 */
		protected void onPreExecute() {
			super.onPreExecute();

			isLoading = true;
			mListOfCategoryContainer.setVisibility(View.GONE);
			mListOfResultsContainer.setVisibility(View.VISIBLE);
			mProgressBarResults.setVisibility(View.VISIBLE);
			mTxtResultsSearchNotFound.setVisibility(View.GONE);
			mResultsList.setVisibility(View.GONE);
		}

		protected Boolean doInBackground(Void... params) {
			Boolean result = true;
			// The new results replace the list that onItemClick indexes; a null result is handled
			// like an empty one when the task finishes.
			mSearchResults = Utility.getSearchResult(mCenterPoint,
					mCenterPointRadius, mSearchString);
			return result;
		}

		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if (result) {
				isLoading = false;
				mProgressBarResults.setVisibility(View.GONE);
				if (mSearchResults == null || mSearchResults.size() == 0) {
					mTxtResultsSearchNotFound.setVisibility(View.VISIBLE);
					mResultsList.setVisibility(View.GONE);
				} else {
					mTxtResultsSearchNotFound.setVisibility(View.GONE);
					mResultsList.setVisibility(View.VISIBLE);
					mSearchResultAdapter.setSearchResults(mSearchResults);
				}
			}
		}
	}

	/*
	 * Carica la lista dei banner
	 */
	private class LoadBannersTask extends AsyncTask<Void, Void, Boolean> {
		// Each task fills its own list and sets it as mBanners on the UI thread when done, so
		// startLoopBanners always sees a non-null list. If nothing matches, that list is empty.
		ArrayList<Banner> sectionBanners = new ArrayList<Banner>();

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected Boolean doInBackground(Void... params) {
			Boolean result = true;
			
			ArrayList<Banner> banners;
			
			// The activity's cached banners are reused until a place tap clears them; otherwise
			// they are fetched for the current center.
			if (mBaseActivity.mSavedBanners != null) {
				banners = mBaseActivity.mSavedBanners;
			} else {
				banners = Utility.getBanners(mCenterPoint, mCenterPointRadius);
				mBaseActivity.mSavedBanners = banners;
				
			}
			
			// Only banners whose priority lies inside the inclusive range set by the two priority
			// fields are kept for this section.
			for (Banner banner : banners) {
				// valido il banner solo se ha priorita' corretta
				if (banner.priorityType >= mMinSectionBannerPriorityType
						&& banner.priorityType <= mMaxSectionBannerPriorityType) {
					sectionBanners.add(banner);
				}
			}
			
			return result;
		}

		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Set even when empty; startLoopBanners then hides the banner container.
			mBanners = sectionBanners;
			// A task that ends after onPause starts no timer; onResume starts it.
			if (result && isResumed()) {
				startLoopBanners();
			}
		}
	}
}
