/*
 * Hosts the user's coupons in two tabs, active and not active. onCreateView inflates the pager and
 * starts LoadDataTask. That task hides the pager behind a progress bar, fetches the current Parse
 * user's coupons on a background thread into listCoupon, and back on the main thread installs a
 * CouponPagerAdapter whose two pages are built from that same list. Page changes and onResume keep
 * the option menu in step with the visible tab.
 */
package it.telsaro.junno.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.parse.ParseUser;
import com.viewpagerindicator.TabPageIndicator;

import it.telsaro.junno.R;
import it.telsaro.junno.activity.BaseActivity;
import it.telsaro.junno.core.Utility;
import it.telsaro.junno.model.Coupon;

import java.util.ArrayList;

public class CouponPagerFragment extends BaseFragment {

	private Context mContext = null;
	BaseActivity mBaseActivity = null;
	
	/**
	 * Tab titles, built in onCreateView. Their length is the page count the adapter reports.
	 */
	private String[] CONTENT = null;
	
	private View couponLinearPager = null;
	private ProgressBar couponProgressBar = null;
	
	private ViewPager pager = null;
	
	private TabPageIndicator indicator = null;
	
	private FragmentPagerAdapter adapter = null;
	
	/**
	 * Written by the background task and read when the adapter builds its pages. The adapter is
	 * installed only in onPostExecute, so the pages are created from the loaded list.
	 */
	private ArrayList<Coupon> listCoupon = null;
    /**
     * Kept so that onResume can restore the action bar title each time the fragment comes back.
     */
    String mFragmentTitle;

	public static CouponPagerFragment newInstance(Context context) {
		
		CouponPagerFragment fragment = new CouponPagerFragment();
		
		fragment.mContext = context;
		fragment.mFragmentTitle = context.getString(R.string.lbl_my_coupon);
		fragment.getFragmentActionBar().setTitle(context.getString(R.string.lbl_my_coupon));
		
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.coupon_pager, null);
		
        // When the system restores the fragment without newInstance, the application context is
        // used instead.
        if (mContext == null) {
			mContext = getActivity().getApplicationContext();
		}
		
		mBaseActivity = (BaseActivity) getActivity();
		
		CONTENT = new String[] {
				mContext.getString(R.string.coupon_title_active),
				mContext.getString(R.string.coupon_title_inactive)
		};
		
		couponLinearPager = view.findViewById(R.id.couponLinearPager);
		couponProgressBar = (ProgressBar) view.findViewById(R.id.couponProgressBar);
		
		pager = (ViewPager)view.findViewById(R.id.pager);
		
		indicator = (TabPageIndicator) view.findViewById(R.id.indicator);
		
		// Every new view starts a new load, so coming back to this fragment fetches the coupons
		// again.
		loadData();

		return view;
	}
	
	@Override
	public void onResume() {
		
		super.onResume();

        getFragmentActionBar().setTitle(mFragmentTitle);
		// MENU_SELECT matches tab 0, the page shown after creation; the other tab has menu 0.
		mBaseActivity.setOptionMenu(pager.getCurrentItem() == 0 ? BaseActivity.MENU_SELECT : 0);
		getFragmentActionBar().setMenuType(pager.getCurrentItem() == 0 ? BaseActivity.MENU_SELECT : 0);
	}
	
	private void loadData() {
		// execute runs doInBackground off the main thread and runs onPreExecute and onPostExecute
		// on it.
		new LoadDataTask().execute();
	}
	
	public class CouponPagerAdapter extends FragmentPagerAdapter {
	     
		public CouponPagerAdapter(FragmentManager fm) {
	        super(fm);
	    }

	    @Override
	    public Fragment getItem(int position) {
	    	
	    	// Positions beyond 1 return null; getCount limits the pager to the two entries of
	    	// CONTENT.
	    	if (position == 0) {
	    		return CouponListActiveFragment.newInstance(mContext, R.string.coupon_list_active, listCoupon);
	    	}
	    	else if (position == 1) {
	    		return CouponListNotActiveFragment.newInstance(mContext, R.string.coupon_list_no_active, listCoupon);
	    	}
	    	else {
	    		return null;
	    	}
	    }

	    @Override
	    public CharSequence getPageTitle(int position) {
	      // The modulo keeps the index inside CONTENT; with two titles, position 2 would map back
	      // to title 0.
	      return CONTENT[position % CONTENT.length];
	    }

	    @Override
	    public int getCount() {
	      return CONTENT.length;
	    }
	}
	
    private class LoadDataTask extends AsyncTask<Void, Void, Boolean> {

		public LoadDataTask() {
			
		}
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();

			Utility.log(LoadDataTask.class.getSimpleName() + " " + "onPreExecute 1");
			
			couponLinearPager.setVisibility(View.GONE);
			couponProgressBar.setVisibility(View.VISIBLE);
			
			Utility.log(LoadDataTask.class.getSimpleName() + " " + "onPreExecute 2");
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			// Always true, so onPostExecute builds the pager even when fetching failed.
			Boolean bReturn = true;
			
			Utility.log(LoadDataTask.class.getSimpleName() + " " + "doInBackground 1");
			
			ParseUser parseUser = ParseUser.getCurrentUser();
			// Assigns the outer fragment's field from the background thread. It is read only after
			// onPostExecute, which runs on the main thread once this method has returned.
			listCoupon = Utility.getCoupon(parseUser);

			Utility.log(LoadDataTask.class.getSimpleName() + " " + "doInBackground 2");
			
			return bReturn;
		}
		
		@Override
		protected void onPostExecute(Boolean bResult) {

			super.onPostExecute(bResult);
			
			Utility.log(LoadDataTask.class.getSimpleName() + " " + "onPostExecute 1");

			// A fragment left while loading is no longer attached and has no child fragment manager.
			if (bResult && isAdded())
			{
				Utility.log(LoadDataTask.class.getSimpleName() + " " + "onPostExecute 2");
				
				couponLinearPager.setVisibility(View.VISIBLE);
				couponProgressBar.setVisibility(View.GONE);
				
				// The child fragment manager makes the tab fragments belong to this fragment
				// rather than to the activity.
				adapter = new CouponPagerAdapter(getChildFragmentManager());
				pager.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				
				indicator.setViewPager(pager);
				// A new listener replaces the one the indicator registered in setViewPager, so
				// each callback is forwarded to the indicator by hand and the tab strip keeps
				// tracking the pager while the menu is updated.
				pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {
						
						indicator.onPageSelected(position);
						
						// Tab 0 uses MENU_SELECT, any other tab menu 0.
						if (position == 0) {
							mBaseActivity.setOptionMenu(BaseActivity.MENU_SELECT);
							getFragmentActionBar().setMenuType(BaseActivity.MENU_SELECT);
						}
						else {
							mBaseActivity.setOptionMenu(0);
							getFragmentActionBar().setMenuType(0);
						}
					}
					
					@Override
					public void onPageScrolled(int position, float positionOffset,
							int positionOffsetPixels) {
						
						indicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
					}
					
					@Override
					public void onPageScrollStateChanged(int state) {
						
						indicator.onPageScrollStateChanged(state);
					}
				});
			}
			
			// Logged whether or not the pager was built, so a fragment left during loading still
			// reaches this point.
			Utility.log(LoadDataTask.class.getSimpleName() + " " + "onPostExecute 3");
		}
	}
}
