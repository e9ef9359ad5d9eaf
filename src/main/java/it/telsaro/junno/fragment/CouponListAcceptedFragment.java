/*
 * Shows the burned coupons from the list given to the factory, filtered once when the fragment is
 * built. They are bound to a MerchantCouponListAdapter, together with the given deal, when the
 * view is created. A message replaces the list when nothing passes the filter.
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

public class CouponListAcceptedFragment extends CouponListFragment
{
    /*******************************/
    //Fragment instance and context
    /*******************************/
    private static CouponListAcceptedFragment mCouponListAcceptedFragment;
    private Context mContext;
    private BaseActivity mBaseActivity;

    private Deal deal = null;
    
    /******************************/
    //View of ViewHolder
    /******************************/
    private TextView couponMessage = null;
	private ListView couponList = null;
	private ProgressBar couponProgressBar = null;

    /**
     * Resource id of the message text; stays -1 until newInstance sets it.
     */
    private int coupon_list_message_resid = -1;

    public static CouponListAcceptedFragment getInstance(Context context, int resid_message, Deal deal, ArrayList<Coupon> listCoupon) {
    	// Each call builds a new fragment and replaces the one kept in the static field.
    	mCouponListAcceptedFragment = newInstance(context, resid_message, deal, listCoupon);
        return mCouponListAcceptedFragment;
    }

    //Builder of Fragment.
    private static CouponListAcceptedFragment newInstance(Context context, int resid_message, Deal deal, ArrayList<Coupon> listCoupon)
    {
        CouponListAcceptedFragment f = new CouponListAcceptedFragment();
    	
		f.mContext = context;
        f.coupon_list_message_resid = resid_message;
		f.deal = deal;
		f.listCoupon = new ArrayList<Coupon>();
		// The argument is iterated directly, so a null list throws NullPointerException. Example:
		// coupons with statuses burned, active, burned give a list of two, and the caller's list
		// is left as it was.
		for (Coupon coupon : listCoupon) {
			if (coupon.statusNumber == Coupon.kCouponStatus_Burned) {
				f.listCoupon.add(coupon);
            }
        }

		Utility.log(CouponListAcceptedFragment.class.getSimpleName() + " - fragment.listCoupon: " + f.listCoupon.size());

        return f;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        View v = inflater.inflate(R.layout.coupon_list, null);

        if (mContext == null) {
            mContext = getActivity().getApplicationContext();
        }

        mBaseActivity = (BaseActivity) getActivity();

        couponMessage = (TextView)v.findViewById(R.id.couponMessage);
		// The text is set before the visibility is chosen, so it is ready whether or not the list
		// turns out empty.
		couponMessage.setText(coupon_list_message_resid);

		couponList = (ListView)v.findViewById(R.id.couponList);
        couponProgressBar = (ProgressBar)v.findViewById(R.id.couponProgressBar);

		//statusNumber == 1 : List of Coupon Accepted
		if(listCoupon!=null && listCoupon.size()>0)
		{
            Utility.log(CouponListAcceptedFragment.class.getSimpleName()+" onPostExecute 2");
            // The data is already in memory, so both branches hide the progress bar and show
            // either the list or the message at once.
            mAdapter = new MerchantCouponListAdapter(mContext, mBaseActivity, deal);
			mAdapter.setCoupons(listCoupon);
			couponList.setAdapter(mAdapter);
			couponMessage.setVisibility(View.GONE);
			couponList.setVisibility(View.VISIBLE);
			couponProgressBar.setVisibility(View.GONE);
		}
		else
		{
			// With no burned coupons only the message is visible.
			couponMessage.setVisibility(View.VISIBLE);
			couponList.setVisibility(View.GONE);
            couponProgressBar.setVisibility(View.GONE);
		}

        return v;
    }

}
