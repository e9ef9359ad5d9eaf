/*
 * Hosts one fragment at a time in the content container and drives the action bar from that
 * fragment's MyActionBar: its title, the up arrow, the share text and the option menu type.
 * switchContent, addContent and replaceContent change the content, and a back-stack listener
 * restores the action bar of the fragment shown again after a pop. Option menu choices become
 * EventBus events that fragments receive. Location updates run from onResume to onPause; each new
 * fix is stored in mLastLocation and announced with CenterPinOnMyLocation. mSearchActionBar marks
 * the one MyActionBar whose action bar shows a SearchView instead of the title.
 */
package it.telsaro.junno.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;

import de.greenrobot.event.EventBus;
import it.telsaro.junno.R;
import it.telsaro.junno.fragment.BaseFragment;
import it.telsaro.junno.model.Banner;
import it.telsaro.junno.model.MacroCategory;
import it.telsaro.junno.model.MyActionBar;

/**
 * Base of the app's activities: the fragment content, the action bar of each fragment
 * (title, option menu type, up), the device location and the events the option menus post.
 */
public class BaseActivity extends AppCompatActivity implements LocationListener {

	/**
	 * Request code read by FirstLevelActivity.onRequestPermissionsResult, which starts the call on
	 * a shown DealerDetailFragment once the permission is granted.
	 */
	public static final int PHONE_PERMISSION_REQUEST = 103;

	/** Data of the last Home load, kept while the centre does not change. */
	public ArrayList<MacroCategory> mSavedMacroCategories;
	public ArrayList<Banner> mSavedBanners;

	/** Option menu types (each fragment sets the same number on its MyActionBar). */
	public static final int MENU_LIST = 2, MENU_MAP = 3, MENU_SEARCH = 4, MENU_DEALER_LIST = 5,
			MENU_DEALER_MAP = 6, MENU_SHARE = 7, MENU_SELECT_SORT = 9, MENU_DELETE_CANCEL = 10,
			MENU_SORT = 11, MENU_SELECT = 12, MENU_MY_SHOP = 13;

	/**
	 * Menu type read by onCreateOptionsMenu and by onOptionsItemSelected; 0 matches no case, so
	 * the menu stays empty.
	 */
	private int mOptionMenu = 0;
	/**
	 * Put into the share intent; restoreActionBar overwrites it with each fragment's own share
	 * text.
	 */
	private String mShareText = "";
	/**
	 * Compared by identity, not equality, in restoreActionBar and restoreContentActionBar to tell
	 * whether the shown bar needs the search field.
	 */
	private MyActionBar mSearchActionBar;

	private LocationManager mLocationManager;
	/**
	 * Newest known fix, or null until one arrives; getMyLocationAndUpdateit replaces it only with
	 * a newer fix, onLocationChanged always replaces it.
	 */
	private Location mLastLocation;
	/**
	 * Back-stack size seen at the last change, so the listener can tell a pop (size drops) from a
	 * push.
	 */
	private int mBackStackCount;

	// Events posted on the EventBus
	public static class CenterPinOnMyLocation {}
	public static class BackToList {}
	public static class CouponSelect {}
	public static class CouponDiscard {}
	public static class CouponDelete {}
	public static class OpenDealerDetail {}
	public static class PushReceivedRefershContentDealer {}
	public static class PushReceivedRefershContentDeal {}

	public enum ViewType { MAP, LIST }

	public enum CouponSortType { NAME_ASC, NAME_DESC, DATE_ASC, DATE_DESC }

	/**
	 * Posted from the list/map menu item when the menu type is MENU_LIST or MENU_MAP.
	 */
	public static class ChangeOfferViewType {
		public final ViewType offerViewType;

		public ChangeOfferViewType(ViewType offerViewType) {
			this.offerViewType = offerViewType;
		}
	}

	/**
	 * Posted from the list/map menu item for every other menu type, such as MENU_DEALER_LIST.
	 */
	public static class ChangeDealerViewType {
		public final ViewType dealerViewType;

		public ChangeDealerViewType(ViewType dealerViewType) {
			this.dealerViewType = dealerViewType;
		}
	}

	/**
	 * Carries the query submitted in either search field.
	 */
	public static class SearchInList {
		public final String searchString;

		public SearchInList(String searchString) {
			this.searchString = searchString;
		}
	}

	/**
	 * Carries the order picked in the sort submenu.
	 */
	public static class ChangeCouponSortType {
		public final CouponSortType couponSortType;

		public ChangeCouponSortType(CouponSortType couponSortType) {
			this.couponSortType = couponSortType;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				int count = getSupportFragmentManager().getBackStackEntryCount();
				// A pop lowers the count, e.g. 2 to 1 gives back true; a push, e.g. 0 to 1, does
				// not, since addContent already set that bar.
				boolean back = count < mBackStackCount;
				mBackStackCount = count;
				BaseFragment fragment = getCurrentContent();
				// isResumed skips a fragment that is not running yet, so onFragmentResume only
				// reaches a live screen.
				if (back && fragment != null && fragment.isResumed()) {
					// the fragment beneath is shown again
					restoreContentActionBar();
					fragment.onFragmentResume();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Without the fine-location permission no updates are asked for, and mLastLocation keeps
		// what it had.
		if (hasLocationPermission()) {
			// also the providers that are off: their first fix, once turned on, brings CenterPinOnMyLocation
			for (String provider : mLocationManager.getProviders(false)) {
				if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
					// At most one update per provider every 60000 ms and 50 m; onPause removes
					// them all.
					mLocationManager.requestLocationUpdates(provider, 60000, 50, this);
				}
			}
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Runs after the fragments have resumed, so coming back to the activity shows the bar of
		// the fragment now on top.
		restoreContentActionBar();
	}

	/** Shows the action bar of the fragment on top of the content. */
	private void restoreContentActionBar() {
		BaseFragment fragment = getCurrentContent();
		if (fragment == null) {
			return;
		}
		// Only the very object last passed to restoreActionBarSearch gets its search field
		// rebuilt; any other bar gets the plain title.
		if (fragment.getFragmentActionBar() == mSearchActionBar) {
			restoreActionBarSearch(mSearchActionBar);
		} else {
			restoreActionBar(fragment.getFragmentActionBar());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// removeUpdates(this) also drops pending requestSingleUpdate requests made with this
		// listener.
		mLocationManager.removeUpdates(this);
	}

	/** The id of the view that holds the fragment content. */
	protected int getContentId() {
		return R.id.content_frame;
	}

	protected BaseFragment getCurrentContent() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(getContentId());
		// Null when the container is empty or holds a fragment that is not a BaseFragment.
		return fragment instanceof BaseFragment ? (BaseFragment) fragment : null;
	}

	/** Replaces the top-level content, dropping the second-level screens. */
	public void switchContent(BaseFragment fragment) {
		FragmentManager fm = getSupportFragmentManager();
		// A null name with POP_BACK_STACK_INCLUSIVE pops every entry at once, so the replace lands
		// on the first-level screen.
		fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fm.beginTransaction().replace(getContentId(), fragment).commit();
		// Runs the commit now, so getCurrentContent returns the new fragment as soon as this
		// method returns.
		fm.executePendingTransactions();
		restoreActionBar(fragment.getFragmentActionBar());
	}

	/** Shows a second-level screen above the current one; back returns to it. */
	public void addContent(BaseFragment fragment) {
		// Marked second level so restoreActionBar shows the up arrow.
		fragment.getFragmentActionBar().setSecondLevel(true);
		FragmentManager fm = getSupportFragmentManager();
		// add, not replace, leaves the fragment beneath in place; popping this entry shows it
		// again and the listener restores its bar.
		fm.beginTransaction().add(getContentId(), fragment).addToBackStack(null).commit();
		fm.executePendingTransactions();
		restoreActionBar(fragment.getFragmentActionBar());
	}

	/** Replaces the screen on top, at the same depth. */
	public void replaceContent(BaseFragment fragment) {
		FragmentManager fm = getSupportFragmentManager();
		// Any back-stack entry means the top screen is second level.
		boolean secondLevel = fm.getBackStackEntryCount() > 0;
		if (secondLevel) {
			// Pop then add keeps the depth: with 2 entries, 2 becomes 1 and then 2 again.
			fm.popBackStackImmediate();
			addContent(fragment);
		} else {
			switchContent(fragment);
		}
	}

	public void restoreActionBar(MyActionBar myActionBar) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar == null || myActionBar == null) {
			return;
		}
		// A search bar keeps its SearchView shown; any other bar hides it and shows the title.
		if (myActionBar != mSearchActionBar) {
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
		}
		actionBar.setTitle(myActionBar.getTitle());
		// Up arrow only on second-level screens.
		actionBar.setDisplayHomeAsUpEnabled(myActionBar.isSecondLevel());
		mShareText = myActionBar.getShareText();
		// Also rebuilds the option menu for this fragment's menu type.
		setOptionMenu(myActionBar.getMenuType());
	}

	/** As restoreActionBar, with the search field in the action bar. */
	public void restoreActionBarSearch(MyActionBar myActionBar) {
		// Stored before restoreActionBar, so its identity check leaves the custom view on.
		mSearchActionBar = myActionBar;
		restoreActionBar(myActionBar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar == null) {
			return;
		}
		// A new SearchView each time, bound to the listeners of listenToSearch.
		SearchView searchView = new SearchView(actionBar.getThemedContext());
		// open, not iconified by default: only then does its close button (on an empty field) close it
		searchView.setIconified(false);
		listenToSearch(searchView);
		actionBar.setCustomView(searchView);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
	}

	private void listenToSearch(SearchView searchView) {
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				EventBus.getDefault().post(new SearchInList(query));
				// Posts SearchInList on submit; returning false lets SearchView also run its
				// default action.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Typing posts nothing; only a submit starts a search.
				return false;
			}
		});
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				// Closing the field posts BackToList, so the listener can go back to the full
				// list.
				EventBus.getDefault().post(new BackToList());
				return false;
			}
		});
	}

	public void setOptionMenu(int optionMenu) {
		mOptionMenu = optionMenu;
		// Makes the framework call onCreateOptionsMenu again with the new mOptionMenu.
		supportInvalidateOptionsMenu();
	}

	public void setShareText(String shareText) {
		mShareText = shareText;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Each type adds its own items; any other value, such as 0 or 8, leaves the menu empty.
		switch (mOptionMenu) {
			case MENU_LIST:
			case MENU_DEALER_LIST:
				addAction(menu, R.string.menu_map);
				break;
			case MENU_MAP:
			case MENU_DEALER_MAP:
				addAction(menu, R.string.menu_list);
				break;
			case MENU_SEARCH:
				// The search field is the action view of the search item.
				SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
				listenToSearch(searchView);
				addAction(menu, R.string.menu_search).setActionView(searchView);
				break;
			case MENU_SHARE:
				addAction(menu, R.string.menu_share);
				break;
			case MENU_SELECT_SORT:
				addAction(menu, R.string.menu_select);
				addSortMenu(menu);
				break;
			case MENU_DELETE_CANCEL:
				addAction(menu, R.string.menu_delete);
				addAction(menu, R.string.menu_cancel);
				break;
			case MENU_SORT:
				addSortMenu(menu);
				break;
			case MENU_SELECT:
				addAction(menu, R.string.menu_select);
				break;
			case MENU_MY_SHOP:
				addAction(menu, R.string.menu_my_shop);
				break;
			default:
		}
		return super.onCreateOptionsMenu(menu);
	}

	private MenuItem addAction(Menu menu, int titleId) {
		// The string resource id doubles as the item id, so onOptionsItemSelected matches ids
		// against R.string values.
		MenuItem item = menu.add(Menu.NONE, titleId, Menu.NONE, titleId);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return item;
	}

	private void addSortMenu(Menu menu) {
		// The submenu and its four sort items use the same string-id scheme.
		SubMenu sort = menu.addSubMenu(Menu.NONE, R.string.menu_sort, Menu.NONE, R.string.menu_sort);
		sort.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		sort.add(Menu.NONE, R.string.menu_sort_name_asc, Menu.NONE, R.string.menu_sort_name_asc);
		sort.add(Menu.NONE, R.string.menu_sort_name_desc, Menu.NONE, R.string.menu_sort_name_desc);
		sort.add(Menu.NONE, R.string.menu_sort_date_asc, Menu.NONE, R.string.menu_sort_date_asc);
		sort.add(Menu.NONE, R.string.menu_sort_date_desc, Menu.NONE, R.string.menu_sort_date_desc);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		EventBus bus = EventBus.getDefault();
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// Up works as back, popping the second-level screen.
			onBackPressed();
		} else if (id == R.string.menu_map) {
			// The same item serves offers and dealers; mOptionMenu decides which event is posted.
			bus.post(mOptionMenu == MENU_LIST ? new ChangeOfferViewType(ViewType.MAP) : new ChangeDealerViewType(ViewType.MAP));
		} else if (id == R.string.menu_list) {
			bus.post(mOptionMenu == MENU_MAP ? new ChangeOfferViewType(ViewType.LIST) : new ChangeDealerViewType(ViewType.LIST));
		} else if (id == R.string.menu_share) {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, mShareText);
			// Opens the system chooser with the current share text as plain text.
			startActivity(Intent.createChooser(share, getString(R.string.menu_share)));
		} else if (id == R.string.menu_select) {
			bus.post(new CouponSelect());
		} else if (id == R.string.menu_delete) {
			bus.post(new CouponDelete());
		} else if (id == R.string.menu_cancel) {
			bus.post(new CouponDiscard());
		} else if (id == R.string.menu_sort_name_asc) {
			bus.post(new ChangeCouponSortType(CouponSortType.NAME_ASC));
		} else if (id == R.string.menu_sort_name_desc) {
			bus.post(new ChangeCouponSortType(CouponSortType.NAME_DESC));
		} else if (id == R.string.menu_sort_date_asc) {
			bus.post(new ChangeCouponSortType(CouponSortType.DATE_ASC));
		} else if (id == R.string.menu_sort_date_desc) {
			bus.post(new ChangeCouponSortType(CouponSortType.DATE_DESC));
		} else if (id == R.string.menu_my_shop) {
			bus.post(new OpenDealerDetail());
		} else {
			// Ids not handled here go to the framework; every handled branch returns true.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private boolean hasLocationPermission() {
		return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/** True when the location source is ready: permission granted and a provider on. */
	public boolean servicesConnected() {
		if (!hasLocationPermission()) {
			return false;
		}
		// getProviders(true) lists only enabled providers; the passive one alone does not count as
		// a ready source.
		for (String provider : mLocationManager.getProviders(true)) {
			if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
				return true;
			}
		}
		return false;
	}

	/** The last known position (null if none yet); asks the location source for a new one. */
	public Location getMyLocationAndUpdateit() {
		if (!hasLocationPermission()) {
			return mLastLocation;
		}
		for (String provider : mLocationManager.getProviders(true)) {
			Location location = mLocationManager.getLastKnownLocation(provider);
			// Keeps the newest fix by getTime: a fix with time 5000 replaces one with 3000, never
			// the reverse.
			if (location != null && (mLastLocation == null || location.getTime() > mLastLocation.getTime())) {
				mLastLocation = location;
			}
			if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
				// The fresh fix comes later through onLocationChanged; this call still returns the
				// stored one.
				mLocationManager.requestSingleUpdate(provider, this, null);
			}
		}
		return mLastLocation;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Stored without a time check, then announced to every subscriber.
		mLastLocation = location;
		EventBus.getDefault().post(new CenterPinOnMyLocation());
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onProviderDisabled(String provider) {}
}
