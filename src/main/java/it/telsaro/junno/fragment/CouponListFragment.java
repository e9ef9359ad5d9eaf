/*
 * Sorts the coupons the adapter currently holds in place, either by the user's full name or by
 * creation date, ascending or descending, and then hands the reordered list back to the adapter so
 * the list shows the new order. Subclasses assign mAdapter when they build their view. Each sort
 * method reads its list from mAdapter, so the adapter must exist before any sort is called.
 */
package it.telsaro.junno.fragment;

import it.telsaro.junno.adapter.MerchantCouponListAdapter;
import it.telsaro.junno.model.Coupon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class CouponListFragment extends BaseFragment {

	/**
	 * Filtered coupons that a subclass fills in its factory method and later passes to the
	 * adapter.
	 */
	protected ArrayList<Coupon> listCoupon = null;
    protected MerchantCouponListAdapter mAdapter = null;

	public void sortByNameAsc() {
        ArrayList<Coupon> listCoupon = mAdapter.listCoupon;
		Collections.sort(listCoupon, new Comparator<Coupon>() {
			
			@Override
			public int compare(Coupon lhs, Coupon rhs) {
				// The full name is compared as one "first last" string, so users who share a first
				// name are ordered by last name. String.compareTo is case-sensitive, so uppercase
				// letters sort before lowercase ones.
				String strLhs = lhs.user.firstName + " " + lhs.user.lastName;
				String strRhs = rhs.user.firstName + " " + rhs.user.lastName;
				return strLhs.compareTo(strRhs);
			}
		});
		
		mAdapter.setCoupons(listCoupon);
	}

	public void sortByNameDesc() {
        ArrayList<Coupon> listCoupon = mAdapter.listCoupon;
		Collections.sort(listCoupon, new Comparator<Coupon>() {
			
			@Override
			public int compare(Coupon lhs, Coupon rhs) {
				String strLhs = lhs.user.firstName + " " + lhs.user.lastName;
				String strRhs = rhs.user.firstName + " " + rhs.user.lastName;
				// Swapping the operands gives the reverse of the ascending order.
				return strRhs.compareTo(strLhs);
			}
		});
		
		mAdapter.setCoupons(listCoupon);
	}

	public void sortByDateAsc() {
        ArrayList<Coupon> listCoupon = mAdapter.listCoupon;
		Collections.sort(listCoupon, new Comparator<Coupon>() {
			
			@Override
			public int compare(Coupon lhs, Coupon rhs) {
				Date dateLhs = lhs.createdAt;
				Date dateRhs = rhs.createdAt;
				// Date.compareTo orders by millisecond time. Collections.sort is stable, so
				// coupons with equal dates keep their previous relative order.
				return dateLhs.compareTo(dateRhs);
			}
		});
		
		mAdapter.setCoupons(listCoupon);
	}

	public void sortByDateDesc() {
        ArrayList<Coupon> listCoupon = mAdapter.listCoupon;
		Collections.sort(listCoupon, new Comparator<Coupon>() {
			
			@Override
			public int compare(Coupon lhs, Coupon rhs) {
				Date dateLhs = lhs.createdAt;
				Date dateRhs = rhs.createdAt;
				return dateRhs.compareTo(dateLhs);
			}
		});
		
		mAdapter.setCoupons(listCoupon);
	}
}
