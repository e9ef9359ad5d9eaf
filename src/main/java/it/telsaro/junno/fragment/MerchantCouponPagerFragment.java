/*
 * Shows the coupons of one deal in three tabs, to accept, accepted and canceled, using a ViewPager
 * with a TabPageIndicator. newInstance stores the context and the deal. onCreateView builds the
 * tab labels and starts LoadDataTask, which fetches the coupons off the main thread and then
 * installs the adapter and a page listener. Page changes record mPosition and switch the option
 * menu type. Between onResume and onPause, sort events from EventBus go to the list fragment of
 * the current tab.
 */
package it.telsaro.junno.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.viewpagerindicator.TabPageIndicator;

import de.greenrobot.event.EventBus;

import it.telsaro.junno.R;
import it.telsaro.junno.activity.BaseActivity;
import it.telsaro.junno.core.Utility;
import it.telsaro.junno.model.Coupon;
import it.telsaro.junno.model.Deal;

import java.util.ArrayList;

public class MerchantCouponPagerFragment extends BaseFragment {
	
	private String mFragmentTitle = null;
	private Context mContext = null;
	private BaseActivity mBaseActivity;
	/**
	 * The deal whose coupons are loaded. newInstance dereferences it at once, so it cannot be null
	 * there.
	 */
	private Deal deal = null;
	
	private String[] CONTENT = null;
	
	private View couponLinearPager = null;
	private ProgressBar couponProgressBar = null;
	private ViewPager pager = null;
	private TabPageIndicator indicator = null;
	private FragmentPagerAdapter adapter = null;
	
	private ArrayList<Coupon> listCoupon = null;
	
	/**
	 * Each instance keeps its deal's title for onResume. deal must not be null here.
	 */
	public static MerchantCouponPagerFragment newInstance(Context context, Deal deal) {
		MerchantCouponPagerFragment fragment = new MerchantCouponPagerFragment();
		
		fragment.mContext = context;
		fragment.deal = deal;
		
		// The title is kept in a field so onResume can set it again each time the fragment
		// returns.
		fragment.mFragmentTitle = deal.title;
		
		// Set fragment title
		fragment.getFragmentActionBar().setTitle(fragment.mFragmentTitle);
		
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.coupon_pager, null);
		
		// Without a context from newInstance, the application context is used for string lookups
		// and for the tab fragments.
		if(mContext==null){
			mContext = getActivity().getApplicationContext();
			
		}
		
		// The host must be a BaseActivity; onResume and the page listener use it to set the option
		// menu.
		mBaseActivity = (BaseActivity) getActivity();
		
		// Init translated CONTENT only
		CONTENT = new String[] { mContext.getString(R.string.coupon_title_to_accept), mContext.getString(R.string.coupon_title_accepted), mContext.getString(R.string.coupon_title_canceled) };
		
		couponLinearPager = view.findViewById(R.id.couponLinearPager);
		couponProgressBar = (ProgressBar)view.findViewById(R.id.couponProgressBar);
		
		pager = (ViewPager) view.findViewById(R.id.pager);
		indicator = (TabPageIndicator)view.findViewById(R.id.indicator);
		indicator.setTruncateTabText(false);
		
		// Loading starts each time the view is created, and the pager has no adapter until the
		// load finishes.
		loadData();
		
		return view;
	}
	
	private void loadData(){
		new LoadDataTask().execute();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		getFragmentActionBar().setTitle(mFragmentTitle);
		
		// Force opt menu type: MENU_SELECT_SORT on the first tab, MENU_SORT on the others, as onPageSelected sets them
		mBaseActivity.setOptionMenu(pager.getCurrentItem() == 0 ? BaseActivity.MENU_SELECT_SORT : BaseActivity.MENU_SORT);
		getFragmentActionBar().setMenuType(pager.getCurrentItem() == 0 ? BaseActivity.MENU_SELECT_SORT : BaseActivity.MENU_SORT);
		
		// Registered only while resumed, so sort events are handled only while this screen is in
		// the foreground; greenrobot EventBus finds the handler by its onEvent name.
		EventBus.getDefault().register(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}
	
	public void onEvent(BaseActivity.ChangeCouponSortType changeCouponSortType) {
		// mPosition is the last page reported by onPageSelected and starts at 0. The page on screen
		// is the one the pager adapter added to the child fragment manager under the pager's tag.
		CouponListFragment couponListFragment = (CouponListFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + mPosition);
		
        // Each sort type maps to one method of the list fragment; any other type is ignored.
        switch (changeCouponSortType.couponSortType) {
	        case NAME_ASC:
	        	couponListFragment.sortByNameAsc();
	            break;
	        case NAME_DESC:
	        	couponListFragment.sortByNameDesc();
	            break;
	        case DATE_ASC:
	        	couponListFragment.sortByDateAsc();
	            break;
	        case DATE_DESC:
	        	couponListFragment.sortByDateDesc();
	            break;
	        default:
	    }
	}
	
	public class CouponPagerAdapter extends FragmentPagerAdapter {

		public CouponPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			
			// Every tab gets the same deal and the same listCoupon; any position other than 0, 1
			// or 2 returns null.
			if(position == 0) {
				return CouponListToAcceptFragment.getInstance(mContext, R.string.coupon_list_no_data, deal, listCoupon);
			} else if(position == 1) {
				return CouponListAcceptedFragment.getInstance(mContext, R.string.coupon_list_no_data, deal, listCoupon);
			} else if(position == 2) {
				return CouponListRejectedFragment.getInstance(mContext, R.string.coupon_list_no_data, deal, listCoupon);
			}
			
			return null;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// With three labels, positions 0 to 2 map to themselves; the modulo keeps any larger
			// index inside the array.
			return CONTENT[position % CONTENT.length];
		}

		@Override
		public int getCount() {
			return CONTENT.length;
		}
	}
	
	/**
	 * Written by onPageSelected and read by onEvent to find the tab on screen.
	 */
	int mPosition = 0;
	private class LoadDataTask extends AsyncTask<Void, Void, Boolean> {
        
		public LoadDataTask() {
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			Utility.log(LoadDataTask.class.getSimpleName()+" onPreExecute 1");
			// The pager stays hidden behind the progress bar until onPostExecute swaps them back,
			// which it does only when the load succeeded and the fragment is still added.
			couponLinearPager.setVisibility(View.GONE);
			couponProgressBar.setVisibility(View.VISIBLE);
			Utility.log(LoadDataTask.class.getSimpleName()+" onPreExecute 2");
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean result = true;
			Utility.log(LoadDataTask.class.getSimpleName()+" doInBackground 1");
			// Get coupon for selected deal
			listCoupon = Utility.getCouponByDeal(deal);
			
			
			Utility.log(LoadDataTask.class.getSimpleName()+" doInBackground 2");
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			Utility.log(LoadDataTask.class.getSimpleName()+" onPostExecute 1");
			// A fragment left while loading is no longer attached and has no child fragment manager.
			if (result && isAdded()) {
				Utility.log(LoadDataTask.class.getSimpleName()+" onPostExecute 2");
				
				couponLinearPager.setVisibility(View.VISIBLE);
				couponProgressBar.setVisibility(View.GONE);
				
				// The child fragment manager makes the tab fragments children of this fragment and
				// tags them with the pager id and position, the tags onEvent looks up.
				adapter = new CouponPagerAdapter(getChildFragmentManager());
				pager.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				
				// Bound after setAdapter, because the indicator reads its tab titles from the
				// pager's adapter.
				indicator.setViewPager(pager);
				
				// This replaces the listener the indicator installed through setViewPager, so each
				// callback is forwarded to the indicator by hand to keep the tabs in step.
				pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						indicator.onPageSelected(position);
						
						mPosition = position;
						
						// Page 0 uses MENU_SELECT_SORT and every other page uses MENU_SORT;
						// onResume applies the same rule to the current item.
						if(position==0){
							// Force opt menu type
							mBaseActivity.setOptionMenu(BaseActivity.MENU_SELECT_SORT);
							getFragmentActionBar().setMenuType(BaseActivity.MENU_SELECT_SORT);
						} else {
							// Force opt menu type
							mBaseActivity.setOptionMenu(BaseActivity.MENU_SORT);
							getFragmentActionBar().setMenuType(BaseActivity.MENU_SORT);
						}
					}
					
					@Override
					public void onPageScrolled(int position, float positionOffset,
							int positionOffsetPixels) {
						
						Log.d("DEV_PAGER", "arg0: "+position + " arg1: "+positionOffset + " arg2: "+positionOffsetPixels);
						
						indicator.onPageScrolled(position, positionOffset,
								positionOffsetPixels);
					}
					
					@Override
					public void onPageScrollStateChanged(int state) {
						indicator.onPageScrollStateChanged(state);
					}
				});
			}
			Utility.log(LoadDataTask.class.getSimpleName()+" onPostExecute 3");
		}

	}
}
