/*
 * Shows the active, in-date coupons from a given list and supports a select-and-delete mode. That
 * mode is driven by CouponSelect, CouponDiscard and CouponDelete events, which arrive only between
 * onResume and onPause. Each event also sets the option menu and action bar menu type:
 * MENU_DELETE_CANCEL while selecting and MENU_SELECT afterwards. Deleting at least one coupon
 * inside a FirstLevelActivity replaces the screen with a new CouponPagerFragment instead of
 * editing this list in place.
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
import it.telsaro.junno.adapter.CouponAdapter;
import it.telsaro.junno.core.Utility;
import it.telsaro.junno.model.Coupon;

import java.util.ArrayList;
import java.util.Set;

public class CouponListActiveFragment extends BaseFragment
{
    /*******************************/
    //Fragment instance and context
    /*******************************/
    private Context mContext;
    private BaseActivity mBaseActivity;

    /******************************/
    //View of ViewHolder
    /******************************/
    private TextView couponMessage = null;
	private ListView couponList = null;
	private ProgressBar couponProgressBar = null;

    private int coupon_list_message_resid = -1;
    private ArrayList<Coupon> listCoupon = null;

    private CouponAdapter couponAdapter = null;
    //Builder of Fragment.
    /*******************************/
    //Keeps only coupons with status 0 that are not out of date.
    /*******************************/
    public static CouponListActiveFragment newInstance(Context context, int resid_message, ArrayList<Coupon> listCoupon)
    {
        CouponListActiveFragment f = new CouponListActiveFragment();
    	
		f.mContext = context;
        f.coupon_list_message_resid = resid_message;
		f.listCoupon = new ArrayList<Coupon>();
		// Example: an active in-date coupon, an active out-of-date one and a burned one leave a
		// list of one; a null argument throws NullPointerException in this loop.
		for (Coupon coupon : listCoupon) {
			if (coupon.statusNumber == Coupon.kCouponStatus_Active && !coupon.isOutOfDate()) {
				f.listCoupon.add(coupon);
            }
        }

		Utility.log(CouponListActiveFragment.class.getSimpleName() + " - fragment.listCoupon: " + f.listCoupon.size());

        return f;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        View v = inflater.inflate(R.layout.coupon_list, null);

		if(mContext==null)
		{
        	mContext =  getActivity().getApplicationContext();
        }

        mBaseActivity = (BaseActivity) getActivity();

        couponMessage = (TextView)v.findViewById(R.id.couponMessage);
		couponMessage.setText(coupon_list_message_resid);

		couponList = (ListView)v.findViewById(R.id.couponList);
        couponProgressBar = (ProgressBar)v.findViewById(R.id.couponProgressBar);

		//statusNumber == 0 : List of Coupon Active
		if(listCoupon!=null && listCoupon.size()>0)
		{
            // The list is filtered up front, so no progress is shown; when it is empty
            // couponAdapter stays null, and showSelect and CouponDelete then skip the adapter.
            Utility.log(CouponListActiveFragment.class.getSimpleName()+" onPostExecute 2");
            couponAdapter = new CouponAdapter(mContext, mBaseActivity);
            couponAdapter.setCoupons(listCoupon);
            couponList.setAdapter(couponAdapter);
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

        return v;
    }


	@Override
    public void onPause()
	{
		super.onPause();
        EventBus.getDefault().unregister(this);
	}

    @Override
    public void onResume()
    {
        super.onResume();
        EventBus.getDefault().register(this);
    }


    public void onEvent(BaseActivity.CouponSelect event) {
        // Select mode starts only when there are coupons to select; otherwise the event leaves the
        // menu unchanged.
        if (listCoupon != null && listCoupon.size() > 0) {
            showSelect(true);
            mBaseActivity.setOptionMenu(BaseActivity.MENU_DELETE_CANCEL);
            getFragmentActionBar().setMenuType(BaseActivity.MENU_DELETE_CANCEL);
        }
    }

    public void onEvent(BaseActivity.CouponDiscard event) {
        showSelect(false);
        mBaseActivity.setOptionMenu(BaseActivity.MENU_SELECT);
        getFragmentActionBar().setMenuType(BaseActivity.MENU_SELECT);
    }

    /**
     * Deletes all the selected items in the fragment.
     */
    public void onEvent(BaseActivity.CouponDelete event) {

        if(couponAdapter != null) {
            // The keys of the adapter's selected-coupon map are the ids handed to
            // Utility.deleteCoupon, one call per id.
            Set<String> couponToDelete = couponAdapter.getSelectedCoupon().keySet();
            for(String id: couponToDelete) {
                // remove the coupon
                 Utility.deleteCoupon(id);
            }

            //refresh the list after the deletion
            if (couponToDelete.size() > 0) {
                // Returning here skips the menu reset below because this fragment is being
                // replaced; outside a FirstLevelActivity the code falls through and only resets
                // the items.
                CouponPagerFragment couponPagerFragment = CouponPagerFragment.newInstance(mContext);
                if (getActivity() instanceof FirstLevelActivity) {
                    FirstLevelActivity activity = (FirstLevelActivity) getActivity();
                    activity.switchContent(couponPagerFragment);
                    return;
                }
            }

            // otherwise reset the current list
            couponAdapter.resetItems();
        }

        // Reached when nothing was selected, when the activity is not a FirstLevelActivity, or
        // when there is no adapter; in each case select mode is left.
        showSelect(false);
        mBaseActivity.setOptionMenu(BaseActivity.MENU_SELECT);
        getFragmentActionBar().setMenuType(BaseActivity.MENU_SELECT);
    }

    /**
     * resetItems runs before the select flag changes, and notifyDataSetChanged then redraws the
     * rows in the new mode; with no adapter nothing happens.
     */
    public void showSelect(boolean b) {
        if(couponAdapter != null) {
            couponAdapter.resetItems();
            couponAdapter.setbSelect(b);
            couponAdapter.notifyDataSetChanged();
        }
    }
}
