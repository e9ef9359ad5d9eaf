/*
 * Builds the tab of coupons that can no longer be used. From the full list it picks active coupons
 * that are out of date, burned coupons and rejected coupons, writes a localized type label onto
 * each one, and sorts them so each type forms one run. onCreateView shows them in a sticky-header
 * list through CouponNotActiveAdapter, or shows the message text when none qualify. The list is
 * fixed when the fragment is created and nothing here reloads it.
 */
package it.telsaro.junno.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;

import it.telsaro.junno.R;
import it.telsaro.junno.activity.BaseActivity;
import it.telsaro.junno.adapter.CouponNotActiveAdapter;
import it.telsaro.junno.core.Utility;
import it.telsaro.junno.model.Coupon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CouponListNotActiveFragment extends BaseFragment {

	private Context mContext = null;
	private BaseActivity mBaseActivity = null;
	
	/**
	 * String resource id for the message; -1 until newInstance sets it, before the view is built.
	 */
	private int coupon_list_message_resid = -1;
	
	private ArrayList<Coupon> listCoupon = null;
	
	private TextView couponMessage = null;
	private StickyListHeadersListView couponList = null;
	private ProgressBar couponProgressBar = null;
	
	/**
	 * The context is needed here, before the fragment is attached, to read the label strings. It
	 * is also kept for the adapter.
	 */
	public static CouponListNotActiveFragment newInstance(Context context, int coupon_list_message_resid, ArrayList<Coupon> listCoupon) {

		CouponListNotActiveFragment fragment = new CouponListNotActiveFragment();
		
		fragment.mContext = context;
		fragment.coupon_list_message_resid = coupon_list_message_resid;
		
		ArrayList<Coupon> listCouponExpired = new ArrayList<Coupon>();
		ArrayList<Coupon> listCouponBurned = new ArrayList<Coupon>();
		ArrayList<Coupon> listCouponRejected = new ArrayList<Coupon>();
		
		String coupon_list_type_expired = context.getString(R.string.coupon_list_type_expired);
		String coupon_list_type_burned = context.getString(R.string.coupon_list_type_burned);
		String coupon_list_type_rejected = context.getString(R.string.coupon_list_type_rejected);
		
		// 0: to accept (expired when out of date), 1: burned, 2: rejected
		for (Coupon coupon : listCoupon) {
			// Active coupons still in date, and coupons with any other status, match none of the
			// branches and are left out of this tab.
			if (coupon.statusNumber == Coupon.kCouponStatus_Active && coupon.isOutOfDate())
			{
				// The label is written onto the Coupon object itself, so it stays on that coupon
				// after this call.
				coupon.extLabelType = coupon_list_type_expired;
				listCouponExpired.add(coupon);
			}
			else if (coupon.statusNumber == Coupon.kCouponStatus_Burned)
			{
				coupon.extLabelType = coupon_list_type_burned;
				listCouponBurned.add(coupon);
			}
			else if (coupon.statusNumber == Coupon.kCouponStatus_Rejected)
			{
				coupon.extLabelType = coupon_list_type_rejected;
				listCouponRejected.add(coupon);
			}
		}
		
		// Joining the groups puts them in the order expired, burned, rejected, but the sort below
		// can change that order.
		fragment.listCoupon = new ArrayList<Coupon>();
		fragment.listCoupon.addAll(listCouponExpired);
		fragment.listCoupon.addAll(listCouponBurned);
		fragment.listCoupon.addAll(listCouponRejected);
		
		// Sorting by label keeps each type together. The groups end up in the alphabetical order
		// of the localized labels, not the order added above. Because Collections.sort is stable,
		// coupons keep their input order within each group.
		Collections.sort(fragment.listCoupon, new Comparator<Coupon>() {
			
			@Override
			public int compare(Coupon lhs, Coupon rhs) {
				
				return lhs.extLabelType.compareTo(rhs.extLabelType);
			}
		});
		
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.coupon_list_not_active, null);
		
        // A fragment the system recreates without newInstance has no stored context, so the
        // application context is used instead.
        if (mContext == null) {
			mContext = getActivity().getApplicationContext();
		}
		
		mBaseActivity = (BaseActivity) getActivity();
		
		couponMessage = (TextView) view.findViewById(R.id.couponMessage);
		couponMessage.setText(coupon_list_message_resid);
		
		couponList = (StickyListHeadersListView) view.findViewById(R.id.couponList);
		
		couponProgressBar = (ProgressBar) view.findViewById(R.id.couponProgressBar);
		
		// A missing or empty list shows the message. The progress bar is hidden in both branches
		// because the coupons arrive already loaded.
		if (listCoupon != null && listCoupon.size() > 0)
		{
			Utility.log(CouponListNotActiveFragment.class.getSimpleName() + " " + "onPostExecute 2");
			
			CouponNotActiveAdapter adapter = new CouponNotActiveAdapter(mContext, mBaseActivity);
			adapter.setCoupons(listCoupon);
			
			couponList.setAdapter(adapter);
			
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
	public void onResume() {
		
		super.onResume();
	}
}
