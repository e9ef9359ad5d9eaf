/*
 * Lists a deal's coupons, showing the user's full name and the creation time on each row. Two
 * flags choose what a row offers. In accept mode, a button marks the coupon burned through
 * Utility.updateCoupon and rebuilds a MerchantCouponPagerFragment for the deal. In select mode, a
 * checkbox records the selection in a map keyed by coupon objectId, which getSelectedCoupon
 * exposes and resetItems empties.
 */
package it.telsaro.junno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import it.telsaro.junno.R;
import it.telsaro.junno.activity.BaseActivity;
import it.telsaro.junno.activity.FirstLevelActivity;
import it.telsaro.junno.core.Utility;
import it.telsaro.junno.fragment.MerchantCouponPagerFragment;
import it.telsaro.junno.model.Coupon;
import it.telsaro.junno.model.Deal;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class MerchantCouponListAdapter extends BaseAdapter {

	private BaseActivity mBaseActivity = null;
	private Deal deal = null;
	private Context mContext;
	LayoutInflater inflater;
	/**
	 * Null until setCoupons is called, and getCount reads its size, so setCoupons has to come
	 * before the list is shown.
	 */
	public ArrayList<Coupon> listCoupon = null;
	private boolean bSelect = false;
	private boolean bAccept = false;
	/**
	 * Unchecking removes the key, so only true is ever stored and the key set is exactly the
	 * current selection. getSelectedCoupon returns this same map, not a copy.
	 */
	private HashMap<String, Boolean> hstSelectedCoupon = new HashMap<String, Boolean>();
	public HashMap<String, Boolean> getSelectedCoupon() { return hstSelectedCoupon; }

	/**
	 * Select mode shows a checkbox on each row and hides the accept button. The flag is read only
	 * in getView, so the change takes effect on the next rebind.
	 */
	public void setbSelect(boolean bSelect) {
		this.bSelect = bSelect;
	}
	
	public void setbAccept(boolean bAccept) {
		this.bAccept = bAccept;
	}
	
	public MerchantCouponListAdapter(Context context, BaseActivity baseActivity, Deal deal) {
		mContext 		= context;
		mBaseActivity	= baseActivity;
		this.deal = deal;
		inflater = LayoutInflater.from(mContext);
	}
	
	@Override
	public int getCount() {
		return listCoupon.size();
	}

	@Override
	public Object getItem(int position) {
		Object item = null;
		try {
			item = listCoupon.get(position);
		} catch (Exception e) {
		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View rowView;
		
		if (convertView == null) {

			holder 		= new ViewHolder();
			rowView 	= inflater.inflate(R.layout.merchant_coupon_list_row, parent, false);
			
			holder.couponRow		= rowView.findViewById(R.id.couponRow);
			holder.couponCheckbox	= (CheckBox)rowView.findViewById(R.id.couponCheckbox);
			holder.couponUser		= (TextView)rowView.findViewById(R.id.couponUser);
			holder.couponCreatedAt	= (TextView)rowView.findViewById(R.id.couponCreatedAt);
			holder.couponButtonAccept	= (Button)rowView.findViewById(R.id.couponButtonAccept);

			rowView.setTag(holder);
		} else {
			holder 		= (ViewHolder)convertView.getTag();
			rowView 	= convertView;
		}

		final Coupon coupon = (Coupon)getItem(position);
		// The checkbox listener reads the coupon back from this tag.
		holder.couponCheckbox.setTag(coupon);
		// Detached before any setChecked below, so rebinding a recycled checkbox does not fire the
		// previous coupon's listener and change the selection map.
		holder.couponCheckbox.setOnCheckedChangeListener(null);
		
		// The accept button appears only in accept mode and never together with the checkboxes.
		if (bAccept && !bSelect) {
			holder.couponButtonAccept.setVisibility(View.VISIBLE);
			holder.couponButtonAccept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View clickedView) {
					// Sets the coupon's state to burned and then rebuilds the pager fragment so the
					// list is reloaded.
					Utility.updateCoupon(coupon.objectId, Coupon.kCouponStatus_Burned);
					// The refresh happens only when the host is a FirstLevelActivity; otherwise
					// the update is sent but the list stays as shown.
					MerchantCouponPagerFragment fragment = MerchantCouponPagerFragment.newInstance(mContext, deal);
					if (mBaseActivity instanceof FirstLevelActivity)
						((FirstLevelActivity)mBaseActivity).refreshContent(fragment);
				}
			});
		}
		else {
			holder.couponButtonAccept.setVisibility(View.GONE);
		}
		
		if (bSelect) {
			holder.couponCheckbox.setVisibility(View.VISIBLE);
			Boolean checked = hstSelectedCoupon.get(coupon.objectId);
			// Unchecked first because a recycled checkbox may still be checked for another coupon;
			// a missing key means not selected.
			holder.couponCheckbox.setChecked(false);
			if (checked != null)
				holder.couponCheckbox.setChecked(checked);
			
			holder.couponCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton checkBox, boolean bChecked) {
					Coupon coupon = (Coupon) checkBox.getTag();
					if (bChecked)
						hstSelectedCoupon.put(coupon.objectId, true);
					else
						hstSelectedCoupon.remove(coupon.objectId);
					
					// Rebinds the rows after each change to the selection.
					notifyDataSetChanged();
				}
			});
		}
		else {
			holder.couponCheckbox.setVisibility(View.GONE);
		}
			 
		
		// Formats the creation time as year/month/day followed by 24-hour hour:minute, using the
		// Italian locale.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ITALY);
		holder.couponUser.setText(coupon.user.firstName + " " + coupon.user.lastName);
		holder.couponCreatedAt.setText(dateFormat.format(coupon.createdAt));
		
		holder.couponRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		return rowView;
	}
	
	class ViewHolder{
		View couponRow;
		CheckBox couponCheckbox;
		TextView couponUser;
		TextView couponCreatedAt;
		Button couponButtonAccept;
	}
	 
	/**
	 * Stores the caller's list by reference. The selection map is kept, so a coupon selected
	 * before stays selected if its objectId appears again.
	 */
	public void setCoupons(ArrayList<Coupon> alCouponResponse) {
		this.listCoupon = alCouponResponse;
		this.notifyDataSetChanged();
	}
	
	/**
	 * Clears only the selection map; rows keep showing checked boxes until they are rebound.
	 */
	public void resetItems() {
		hstSelectedCoupon.clear();
	}
}
