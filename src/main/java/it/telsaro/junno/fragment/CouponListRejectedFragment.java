/*
 * Shows only the rejected coupons of one deal in a plain list. getInstance filters the passed
 * coupons by status and keeps the new fragment in a static field. onCreateView gives the filtered
 * list to a MerchantCouponListAdapter bound to the deal, which also gives the inherited sort
 * methods something to work on. When there are no rejected coupons, the message text is shown
 * instead.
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

import it.telsaro.junno.R;
import it.telsaro.junno.activity.BaseActivity;
import it.telsaro.junno.adapter.MerchantCouponListAdapter;
import it.telsaro.junno.core.Utility;
import it.telsaro.junno.model.Coupon;
import it.telsaro.junno.model.Deal;

import java.util.ArrayList;

public class CouponListRejectedFragment extends CouponListFragment {

	/**
	 * The last instance made by getInstance; each call replaces it.
	 */
	private static CouponListRejectedFragment mCouponListRejectedFragment = null;
	
	private Context mContext = null;
	private BaseActivity mBaseActivity = null;
	
	private int coupon_list_message_resid = -1;
	
	private Deal deal = null;
	
	private TextView couponMessage = null;
	private ListView couponList = null;
	private ProgressBar couponProgressBar = null;
	
	/**
	 * Public entry point: delegates to newInstance and remembers the result in the static field.
	 */
	public static CouponListRejectedFragment getInstance(Context context, int coupon_list_message_resid, Deal deal, ArrayList<Coupon> listCoupon) {
		
		mCouponListRejectedFragment = newInstance(context, coupon_list_message_resid, deal, listCoupon);
		
		return mCouponListRejectedFragment;
	}
	
	private static CouponListRejectedFragment newInstance(Context context, int coupon_list_message_resid, Deal deal, ArrayList<Coupon> listCoupon) {
		
		CouponListRejectedFragment fragment = new CouponListRejectedFragment();
		
		fragment.mContext = context;
		fragment.coupon_list_message_resid = coupon_list_message_resid;
		fragment.deal = deal;
		
		// Fills the inherited listCoupon field, which onCreateView later passes to the adapter.
		fragment.listCoupon = new ArrayList<Coupon>();
		
		// status 2: rejected
		for (Coupon coupon : listCoupon) {
			// Coupons with any other status are skipped, and the caller's list itself is not
			// modified.
			if (coupon.statusNumber == Coupon.kCouponStatus_Rejected) {
				fragment.listCoupon.add(coupon);
			}
		}
				
		Utility.log(CouponListRejectedFragment.class.getSimpleName() + " - " + 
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
		
		// mAdapter is assigned only on this branch, so with no rejected coupons it stays null and
		// the inherited sort methods have no adapter to read from.
		if (listCoupon != null && listCoupon.size() > 0)
		{
			Utility.log(CouponListRejectedFragment.class.getSimpleName() + " " + "onPostExecute 2");
			
			mAdapter = new MerchantCouponListAdapter(mContext, mBaseActivity, deal);
			// Accept mode and the coupon list are both set on the adapter before it is attached to
			// the ListView.
			mAdapter.setbAccept(true);
			mAdapter.setCoupons(listCoupon);
			
			couponList.setAdapter(mAdapter);
			
			couponMessage.setVisibility(View.GONE);
			couponList.setVisibility(View.VISIBLE);
			couponProgressBar.setVisibility(View.GONE);
		}
		else
		{
			// Shows only the message, with both the list and the progress bar hidden.
			couponMessage.setVisibility(View.VISIBLE);
			couponList.setVisibility(View.GONE);
			couponProgressBar.setVisibility(View.GONE);
		}
		
		return view;
	}
}
