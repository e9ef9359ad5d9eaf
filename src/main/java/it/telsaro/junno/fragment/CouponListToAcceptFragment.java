/*
 * Shows the coupons of a deal that are still active and in date, and lets the merchant select some
 * of them and mark them rejected. While resumed, the fragment is registered on the default
 * EventBus. The activity's select, discard and delete events switch the adapter in and out of
 * selection mode and set the matching menu type on both the activity and the fragment's action
 * bar. A delete with at least one selection updates each selected coupon's status, and inside a
 * FirstLevelActivity it replaces the screen with a new MerchantCouponPagerFragment for the deal.
 */
package it.telsaro.junno.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import it.telsaro.junno.R;
import it.telsaro.junno.activity.BaseActivity;
import it.telsaro.junno.activity.FirstLevelActivity;
import it.telsaro.junno.adapter.MerchantCouponListAdapter;
import it.telsaro.junno.core.Utility;
import it.telsaro.junno.model.Coupon;
import it.telsaro.junno.model.Deal;

import java.util.ArrayList;
import java.util.Set;

public class CouponListToAcceptFragment extends CouponListFragment {

	/**
	 * The last instance made by getInstance; each call replaces it.
	 */
	private static CouponListToAcceptFragment mCouponListToAcceptFragment = null;
	
	private Context mContext = null;
	private BaseActivity mBaseActivity = null;
	
	private int coupon_list_message_resid = -1;
	
	private Deal deal = null;
	
	private TextView couponMessage = null;
	private ListView couponList = null;
	private ProgressBar couponProgressBar = null;
	
	public static CouponListToAcceptFragment getInstance(Context context, int coupon_list_message_resid, Deal deal, ArrayList<Coupon> listCoupon) {
		
		mCouponListToAcceptFragment = newInstance(context, coupon_list_message_resid, deal, listCoupon);
		
		return mCouponListToAcceptFragment;
	}
	
	private static CouponListToAcceptFragment newInstance(Context context, int coupon_list_message_resid, Deal deal, ArrayList<Coupon> listCoupon) {
		
		CouponListToAcceptFragment fragment = new CouponListToAcceptFragment();
		
		fragment.mContext = context;
		fragment.coupon_list_message_resid = coupon_list_message_resid;
		fragment.deal = deal;
		
		fragment.listCoupon = new ArrayList<Coupon>();
		
		// status 0: to accept, only those still in date
		for (Coupon coupon : listCoupon) {
			// Active coupons whose date has passed are left out of this list.
			if (coupon.statusNumber == Coupon.kCouponStatus_Active &&
					!coupon.isOutOfDate()) {
				fragment.listCoupon.add(coupon);
			}
		}
				
		Utility.log(CouponListToAcceptFragment.class.getSimpleName() + " - " + 
				"fragment.listCoupon: " + fragment.listCoupon.size());
		
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.coupon_list, null);
		
        // A fragment the system recreates without getInstance has no stored context and falls back
        // to the application context.
        if (mContext == null) {
			mContext = getActivity().getApplicationContext();
		}
		
		mBaseActivity = (BaseActivity) getActivity();
		
		couponMessage = (TextView) view.findViewById(R.id.couponMessage);
		couponMessage.setText(coupon_list_message_resid);
		
		couponList = (ListView) view.findViewById(R.id.couponList);
		
		couponProgressBar = (ProgressBar) view.findViewById(R.id.couponProgressBar);
		
		// Only this branch creates mAdapter, which is why showSelect and the delete handler both
		// check it for null.
		if (listCoupon != null && listCoupon.size() > 0)
		{
			Utility.log(CouponListToAcceptFragment.class.getSimpleName() + " " + "onPostExecute 2");
			
			mAdapter = new MerchantCouponListAdapter(mContext, mBaseActivity, deal);
			mAdapter.setbAccept(true);
			mAdapter.setCoupons(listCoupon);
			
			couponList.setAdapter(mAdapter);
			
			couponMessage.setVisibility(View.GONE);
			couponList.setVisibility(View.VISIBLE);
			couponProgressBar.setVisibility(View.GONE);
		}
		else
		{
			couponMessage.setVisibility(View.VISIBLE);
			couponList.setVisibility(View.GONE);
			couponProgressBar.setVisibility(View.GONE);
		}
		
		return view;
	}
	
	@Override
	public void onPause() {
		
		// Unregistering here, paired with registering in onResume, keeps events away from the
		// fragment while it is paused and releases the bus's reference to it.
		super.onPause();
		
		// unregister the fragment from the Bus
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onResume() {
		
		super.onResume();
		
		// register the fragment on the Bus
		EventBus.getDefault().register(this);
	}
	
	/**
	 * Enters selection mode only when there is something to select; menu type MENU_DELETE_CANCEL is set on both
	 * the activity and the action bar.
	 */
	public void onEvent(BaseActivity.CouponSelect couponSelect) {
		// With no coupons there is nothing to select, so the event is ignored and the menu stays
		// as it was.
		if (listCoupon != null && listCoupon.size() > 0)
		{
			showSelect(true);
			mBaseActivity.setOptionMenu(BaseActivity.MENU_DELETE_CANCEL);
			getFragmentActionBar().setMenuType(BaseActivity.MENU_DELETE_CANCEL);
		}
	}
	
	/**
	 * Leaves selection mode and restores menu type MENU_SELECT_SORT.
	 */
	public void onEvent(BaseActivity.CouponDiscard couponDiscard) {
		showSelect(false);
		mBaseActivity.setOptionMenu(BaseActivity.MENU_SELECT_SORT);
		getFragmentActionBar().setMenuType(BaseActivity.MENU_SELECT_SORT);
	}
	
	public void onEvent(BaseActivity.CouponDelete couponDelete) {
		if (mAdapter != null) {
			
			// The keys of the adapter's selection map are coupon ids. An empty map skips the
			// updates and the screen switch, and falls through to the reset below.
			Set<String> keys = mAdapter.getSelectedCoupon().keySet();
			for (String couponId : keys) {
				// Each selected coupon is updated to the rejected status one call at a time.
				Utility.updateCoupon(couponId, Coupon.kCouponStatus_Rejected);
			}
			
			if (keys.size() > 0)
			{
				MerchantCouponPagerFragment fragment = MerchantCouponPagerFragment.newInstance(mContext, deal);
				// The return skips the reset and the menu restore below because this screen is
				// being replaced. Outside a FirstLevelActivity the code falls through and stays on
				// this list.
				if (getActivity() instanceof FirstLevelActivity) {
					((FirstLevelActivity) getActivity()).switchContent(fragment);
					return;
				}
			}
			
			mAdapter.resetItems();
		}
		
		// Runs even when mAdapter is null, so the menus always go back to MENU_SELECT_SORT after a
		// delete event that does not switch screens.
		showSelect(false);
		mBaseActivity.setOptionMenu(BaseActivity.MENU_SELECT_SORT);
		getFragmentActionBar().setMenuType(BaseActivity.MENU_SELECT_SORT);
	}
	
	/**
	 * resetItems runs before every change of mode, and notifyDataSetChanged then makes the list
	 * redraw its rows in the new mode.
	 */
	private void showSelect(boolean bSelect) {
		if (mAdapter != null) {
			mAdapter.resetItems();
			mAdapter.setbSelect(bSelect);
			mAdapter.notifyDataSetChanged();
		}
	}
}
