/*
 * Builds the app's side menu, a column of LinearLayout items. Clicking an item highlights it and
 * asks the host FirstLevelActivity to show the matching screen. Highlighting resets every item in
 * items_menu to the default background and then paints the chosen one. onResume refreshes the
 * location title and the user row from SharedPreferences and the current ParseUser. That refresh
 * also sets bUserLogged, which the coupon items check, and starts CheckRoleTask to show or hide
 * the merchant coupon item. Every item except the AR one unlocks the screen orientation; the AR
 * item locks landscape and opens its screen after a delay.
 */
package it.telsaro.junno.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.login.widget.ProfilePictureView;
import com.parse.ParseUser;

import it.telsaro.junno.R;
import it.telsaro.junno.activity.FirstLevelActivity;
import it.telsaro.junno.ar.fragment.AugmentedRealityFragment;
import it.telsaro.junno.core.Utility;

import java.util.ArrayList;
import java.util.List;

public class MenuFragment extends Fragment {

	/**
	 * Root of the inflated menu. updateMenuLocation and updateMenuUser look up their views in it,
	 * so onCreateView must have run before either is called.
	 */
	private View viewMenu = null;
	
	/**
	 * Taken from the inflated view in onCreateView and used for resources, preferences, dialogs
	 * and the new fragments.
	 */
	Context mContext;
	
	// Menu items
	LinearLayout item_search;
	LinearLayout item_home;
	LinearLayout item_offers;
	public LinearLayout item_ar;
	public LinearLayout item_around;
	LinearLayout item_user;
	LinearLayout item_coupon;
	LinearLayout item_coupon_merchant;
	LinearLayout item_credits;
	
	/**
	 * Ordered list that resetLayout walks and selectMenuItem(int) indexes: 0 search, 1 home, 2 AR,
	 * 3 around, 4 user, 5 coupon, 6 merchant coupon, 7 credits. item_offers is not in it.
	 */
	List<LinearLayout> items_menu;
	
	/**
	 * Runs the delayed switch to the AR fragment after the orientation request.
	 */
	Handler mWaitingHandler = new Handler();
	
	public static Fragment newInstance() {
		return new MenuFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		
		// Inflated with no parent, so the root's XML layout parameters are not resolved against
		// container; the fragment attaches the returned view itself.
		viewMenu = inflater.inflate(R.layout.menu, null);
		
		mContext = viewMenu.getContext();
		
		item_search = (LinearLayout)viewMenu.findViewById(R.id.item_search);
		
		item_home = (LinearLayout)viewMenu.findViewById(R.id.item_home);
		item_offers = (LinearLayout)viewMenu.findViewById(R.id.item_offers);
		item_ar = (LinearLayout)viewMenu.findViewById(R.id.item_ar);
		item_around = (LinearLayout)viewMenu.findViewById(R.id.item_around);
		item_user = (LinearLayout)viewMenu.findViewById(R.id.item_user);
		item_coupon = (LinearLayout)viewMenu.findViewById(R.id.item_coupon);
		item_coupon_merchant = (LinearLayout)viewMenu.findViewById(R.id.item_coupon_merchant);
		item_credits = (LinearLayout)viewMenu.findViewById(R.id.item_credits);
		
		items_menu = new ArrayList<LinearLayout>();
		items_menu.add(item_search);
		items_menu.add(item_home);
		// The offers item is hidden and kept out of items_menu, so it does not shift the indexes
		// of the other items.
		item_offers.setVisibility(View.GONE);
		items_menu.add(item_ar);
		items_menu.add(item_around);
		items_menu.add(item_user);
		items_menu.add(item_coupon); // Coupon only for logged user
		items_menu.add(item_coupon_merchant); 
		// The merchant coupon item starts hidden; only CheckRoleTask.onPostExecute makes it
		// visible.
		item_coupon_merchant.setVisibility(View.GONE);
		items_menu.add(item_credits);
		
		// Index 1 in items_menu is item_home, so Home is highlighted on first display.
		selectMenuItem(1); // HOME
		
		item_search.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectMenuItem(item_search);
				
				setStandardActivityPosition();
				
				// Search goes through switchContentSearch rather than switchFragment, with the
				// same checks for a detached host or a different activity type.
				SearchWithoutCategoriesFragment fragment = SearchWithoutCategoriesFragment.newInstance(mContext, getResources().getString(R.string.lbl_search));
				if(fragment != null){
					
					if (getActivity() == null) {
						return;
					}
					if(getActivity() instanceof FirstLevelActivity) {
						((FirstLevelActivity) getActivity()).switchContentSearch(fragment);
					}
				}
			}
		});
		
		item_home.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectMenuItem(item_home);
				
				setStandardActivityPosition();
				
				HomeFragment fragment = HomeFragment.newInstance(mContext);
				if(fragment != null){
					switchFragment(fragment);						
				}
			}
		});
		
		item_offers.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectMenuItem(item_offers);
				
				setStandardActivityPosition();
				
				OffersFragment fragment = OffersFragment.newInstance(mContext);
				if(fragment != null){
					switchFragment(fragment);						
				}
				
			}
		});
		
		item_ar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// True when the permissions are already granted (or the OS grants them at install),
				// so the AR screen may open now. When a request is shown, nothing opens on this
				// click; the user has to tap again after granting.
				boolean permissionsGranted = false;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if ( ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
							|| ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ) {		 
						// Both permissions are requested together even if only one is missing. The
						// result arrives in the activity's onRequestPermissionsResult with request
						// code AR_PERMISSION_REQUEST, not in this fragment.
						ActivityCompat.requestPermissions(getActivity(), new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.CAMERA}, FirstLevelActivity.AR_PERMISSION_REQUEST);
						
					} else {
						permissionsGranted = true;
					}
				} else {
					permissionsGranted = true;
				}
				
				if(permissionsGranted) {
					selectMenuItem(item_ar);
				
					// The orientation change is requested before the AR fragment is created, and
					// the delayed post below gives the activity 500 ms to rotate first. All other
					// items call setStandardActivityPosition, which releases the lock again.
					setLandScapeActivityPosition();
				
				
				// Wait few ms before call AR fragment
				mWaitingHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						AugmentedRealityFragment fragment = AugmentedRealityFragment.newInstance();
						if(fragment != null){
							switchFragment(fragment);
						}
					}
				}, 500);
				
				}
			}
		});
		
		item_around.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectMenuItem(item_around);
				
				setStandardActivityPosition();
				
				AroundFragment fragment = AroundFragment.newInstance(mContext, getResources().getString(R.string.lbl_around_title));
				if(fragment != null){
					switchFragment(fragment);						
				}
				
			}
		});
		
		item_user.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectMenuItem(item_user);
				
				setStandardActivityPosition();
				
				LoginFragment fragment = LoginFragment.newInstance(mContext);
				if(fragment != null){
					switchFragment(fragment);						
				}
				
			}
		});
		
		item_coupon.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectMenuItem(item_coupon);
				
				setStandardActivityPosition();
				
				// bUserLogged reflects the last updateMenuUser call. When it is false the item
				// stays highlighted and only a dialog appears; no screen is switched.
				if(!bUserLogged) {
					new AlertDialog.Builder(mContext)
					.setTitle(R.string.coupon_login_required)
					.setMessage(R.string.coupon_login_message)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.show();
				} else {
					CouponPagerFragment fragment = CouponPagerFragment.newInstance(mContext);
					if(fragment != null){
						switchFragment(fragment);						
					}
				}
				
			}
		});
		
		item_coupon_merchant.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectMenuItem(item_coupon_merchant);
				
				setStandardActivityPosition();
				
				// When the user is not logged in, the click only changes the highlight and the
				// orientation; nothing opens.
				if(bUserLogged) {
				
					CouponDealListFragment fragment = CouponDealListFragment.newInstance(mContext);
					if(fragment != null) {
						
						switchFragment(fragment);							
					}
				}
				
			}
		});
		
		item_credits.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectMenuItem(item_credits);
				
				setStandardActivityPosition();
				
				// Uses the clicked view's context instead of mContext.
				CreditsFragment fragment = CreditsFragment.newInstance(v.getContext());
				if(fragment != null) {
					switchFragment(fragment);		
				}
			}
		});
		
		return viewMenu;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Runs on every resume, so the title, the user row and bUserLogged follow the stored
		// preferences and the current ParseUser.
		updateMenuLocation();
		updateMenuUser();
	}
	
	/**
	 * Lets other code highlight Home without a click; it does not switch content.
	 */
	public void updateMenuHome() {
		selectMenuItem(1);
	}
	
	public void updateMenuLocation() {
		// MODE_MULTI_PROCESS makes the platform reread the file when it is accessed, so values
		// written by another process are picked up.
		SharedPreferences userPreferences = mContext.getSharedPreferences("userPreferences", Context.MODE_MULTI_PROCESS);
		boolean bMyLocationPreferenceChecked = userPreferences.getBoolean("myLocationPreference", false);
		
		// Update Menu location title
		TextView locationTitle = (TextView)viewMenu.findViewById(R.id.locationTitle);
		// When the my-location preference is on, a fixed label is shown. Otherwise the stored
		// title is shown, or empty text if none was saved.
		if(bMyLocationPreferenceChecked) {
			locationTitle.setText(mContext.getResources().getString(R.string.lbl_my_position));
		} else {
			locationTitle.setText(userPreferences.getString("mLocationTitle", ""));
		}
	}
	
	/**
	 * Read by the coupon and merchant coupon click handlers. It is set only in updateMenuUser, so
	 * it stays false until the first onResume.
	 */
	private boolean bUserLogged = false;
	public void updateMenuUser() {
		
		ProfilePictureView pictureFacebook = (ProfilePictureView)viewMenu.findViewById(R.id.pictureFacebook);
		ImageView imgItemUser = (ImageView)viewMenu.findViewById(R.id.imgItemUser);
		TextView txtItemUser = (TextView)viewMenu.findViewById(R.id.txtItemUser);
		
		ParseUser currentUser = ParseUser.getCurrentUser();
    		String username = currentUser == null ? null : currentUser.getUsername();
    		String firstName = currentUser == null ? null : (String)currentUser.get("firstName");
    		String lastName = currentUser == null ? null : (String)currentUser.get("lastName");
    		
    		Utility.log(getClass().getSimpleName()+" - username: "+username+" - firstName: "+firstName+" - lastName: "+lastName);
    		// No user, or one with an empty or null username, is treated as logged out.
    		if(username != null && !username.equals("")){
    			
    			bUserLogged = true;
    			
    			// For a logged-in user the profile picture view is shown with the stored
    			// facebookID, and the generic icon is hidden.
    			String facebookId = currentUser.getString("facebookID");
				pictureFacebook.setProfileId(facebookId);
				pictureFacebook.setVisibility(View.VISIBLE);
				imgItemUser.setVisibility(View.GONE);
				
    			// Update TextView with user name
    			if((firstName != null && !firstName.equals("")) || (lastName != null && !lastName.equals(""))){
    				// Missing name parts become empty strings but the space is kept, so a user
    				// with only a first name shows that name followed by a space.
    				txtItemUser.setText((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName));
    			} else { // If not available, set username
    				txtItemUser.setText(username);
    			}
    			
    			// Check if user is a merchant
    			new CheckRoleTask().execute();
    			
    		} else {
    			
    			bUserLogged = false;
    			
    			pictureFacebook.setVisibility(View.GONE);
    			imgItemUser.setVisibility(View.VISIBLE);
    			txtItemUser.setText(mContext.getResources().getString(R.string.lbl_user));
    			
    			// On logout the merchant item is hidden at once, without waiting for a role check.
    			item_coupon_merchant.setVisibility(View.GONE);
    		}
	}
	
	/**
	 * Does nothing if the fragment is detached or the host is not a FirstLevelActivity.
	 */
	private void switchFragment(BaseFragment fragment) {
		if (getActivity() == null) {
			return;
		}
		
		if (getActivity() instanceof FirstLevelActivity) {
			FirstLevelActivity fra = (FirstLevelActivity) getActivity();
			fra.switchContent(fragment);
		}
	}
	
	/**
	 * Gives every listed item the default background. item_offers is not in the list, so its
	 * background is never reset.
	 */
	private void resetLayout(){
		int colorBkgDefault = mContext.getResources().getColor(R.color.menu_bkg_item);
		
		for (LinearLayout ll : items_menu) {
			ll.setBackgroundColor(colorBkgDefault);
		}
	}
	
	/**
	 * Selects by view. After the reset it paints the given item even if that item is not in
	 * items_menu.
	 */
	public void selectMenuItem(LinearLayout menuItem){
		int colorBkgSelected = mContext.getResources().getColor(R.color.menu_bkg_item_selected);
		
		resetLayout();
		
		menuItem.setBackgroundColor(colorBkgSelected);
	}
	
	/**
	 * Selects by position in items_menu; an index outside 0 to 7 throws IndexOutOfBoundsException.
	 */
	private void selectMenuItem(int menuItem){
		int colorBkgSelected = mContext.getResources().getColor(R.color.menu_bkg_item_selected);
		
		resetLayout();
		
		items_menu.get(menuItem).setBackgroundColor(colorBkgSelected);
	}
	
	private void setLandScapeActivityPosition(){
		getActivity().setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}
	
	private void setPortraitScapeActivityPosition(){
		getActivity().setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	/**
	 * Casts the host to FirstLevelActivity and needs an attached activity. UNSPECIFIED lets the
	 * system choose the orientation again, which undoes the landscape lock set for AR.
	 */
	private void setStandardActivityPosition(){
		// standard navigation mode, as the AR screen leaves it through a marker
		((FirstLevelActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
	
	/**
	 * An inner, non-static class, so on completion it can update this fragment's merchant menu
	 * item.
	 */
	private class CheckRoleTask extends AsyncTask<Void, Void, Boolean> {
		
		/**
		 * Starts true, but doInBackground overwrites it before onPostExecute reads it.
		 */
		boolean isUserMerchant = true;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// result is always true, so the merchant item's visibility depends only on
			// isUserMerchant.
			Boolean result = true;
			
			isUserMerchant = Utility.isUserMerchant();
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			// onPostExecute runs on the main thread, so it may change the view's visibility here.
			if(result && isUserMerchant){
				item_coupon_merchant.setVisibility(View.VISIBLE);
			} else {
				item_coupon_merchant.setVisibility(View.GONE);
			}
		} 
	}
}
