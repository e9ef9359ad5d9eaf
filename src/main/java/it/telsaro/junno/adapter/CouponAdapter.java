/*
 * Fills a list with the buyer's coupons, one row per coupon showing its deal title and creation
 * time. Rows are recycled through the ViewHolder kept in each row's tag. In select mode each row
 * also shows a checkbox whose state lives in hstSelectedCoupon, keyed by coupon objectId, so
 * checks survive recycling. setCoupons replaces the list and refreshes it, setbSelect switches the
 * mode, and callers read the checks through getSelectedCoupon and clear them with resetItems.
 */
package it.telsaro.junno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import it.telsaro.junno.R;
import it.telsaro.junno.activity.BaseActivity;
import it.telsaro.junno.model.Coupon;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The buyer's active coupons: one row per coupon with its deal, and a checkbox on each row in
 * select mode.
 */
public class CouponAdapter extends BaseAdapter {

	private BaseActivity mBaseActivity = null;
	private Context mContext;
	LayoutInflater inflater;
	public ArrayList<Coupon> listCoupon = new ArrayList<Coupon>();
	private boolean bSelect = false;
	/**
	 * Only checked coupons are keys, so containsKey is the test; callers get this same live map,
	 * not a copy.
	 */
	private HashMap<String, Boolean> hstSelectedCoupon = new HashMap<String, Boolean>();
	public HashMap<String, Boolean> getSelectedCoupon() { return hstSelectedCoupon; }

	/**
	 * Does not refresh the list, so shown rows change mode only when the list next calls getView.
	 */
	public void setbSelect(boolean bSelect) {
		this.bSelect = bSelect;
	}

	public CouponAdapter(Context context, BaseActivity baseActivity) {
		mContext 		= context;
		mBaseActivity	= baseActivity;
		inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return listCoupon.size();
	}

	@Override
	public Object getItem(int position) {
		return listCoupon.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it names another coupon after setCoupons.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View rowView;

		if (convertView == null) {
			holder 		= new ViewHolder();
			rowView 	= inflater.inflate(R.layout.coupon_list_row, parent, false);

			holder.couponCheckbox	= (CheckBox)rowView.findViewById(R.id.couponCheckbox);
			holder.couponDeal		= (TextView)rowView.findViewById(R.id.couponDeal);
			holder.couponCreatedAt	= (TextView)rowView.findViewById(R.id.couponCreatedAt);

			rowView.setTag(holder);
		} else {
			holder 		= (ViewHolder)convertView.getTag();
			rowView 	= convertView;
		}

		Coupon coupon = (Coupon)getItem(position);
		// The checkbox carries its coupon, so the listener reads the coupon of the row it is bound
		// to now; it is cleared first so restoring a recycled row does not change the selection.
		holder.couponCheckbox.setTag(coupon);
		holder.couponCheckbox.setOnCheckedChangeListener(null);

		if (bSelect) {
			holder.couponCheckbox.setVisibility(View.VISIBLE);
			// The state comes from the map, not from the recycled checkbox, and is set while no
			// listener is attached, so it never writes back into the map.
			holder.couponCheckbox.setChecked(hstSelectedCoupon.containsKey(coupon.objectId));
			holder.couponCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton checkBox, boolean bChecked) {
					Coupon coupon = (Coupon) checkBox.getTag();
					// Checking the row of coupon "a" adds "a" → true; unchecking removes "a".
					if (bChecked)
						hstSelectedCoupon.put(coupon.objectId, true);
					else
						hstSelectedCoupon.remove(coupon.objectId);
				}
			});
		}
		else {
			// Leaving select mode keeps the checks; only resetItems clears them.
			holder.couponCheckbox.setVisibility(View.GONE);
		}

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ITALY);
		holder.couponDeal.setText(coupon.deal.title);
		holder.couponCreatedAt.setText(dateFormat.format(coupon.createdAt));

		return rowView;
	}

	class ViewHolder {
		CheckBox couponCheckbox;
		TextView couponDeal;
		TextView couponCreatedAt;
	}

	public void setCoupons(ArrayList<Coupon> alCouponResponse) {
		// Keeps the caller's list itself; checks of coupons no longer listed stay in the map.
		this.listCoupon = alCouponResponse;
		this.notifyDataSetChanged();
	}

	public void resetItems() {
		hstSelectedCoupon.clear();
	}
}
