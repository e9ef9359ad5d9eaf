/*
 * Lists the merchant's deals with each deal's coupon count; setDeals replaces the list and
 * refreshes the rows. Tapping a row pushes MerchantCouponPagerFragment for that deal as a
 * second-level screen through BaseActivity.addContent, so back returns to this list.
 */
package it.telsaro.junno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.telsaro.junno.R;
import it.telsaro.junno.activity.BaseActivity;
import it.telsaro.junno.fragment.MerchantCouponPagerFragment;
import it.telsaro.junno.model.Deal;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the merchant's deals with how many coupons each has; a row opens that deal's coupons.
 */
public class CouponDealListAdapter extends BaseAdapter {

	private Context mContext;
	private BaseActivity mBaseActivity;
	LayoutInflater inflater;
	/**
	 * Replaced by setDeals, which stores the caller's list as it is.
	 */
	List<Deal> mDeals = new ArrayList<Deal>();

	public CouponDealListAdapter(Context context, BaseActivity baseActivity) {
		mContext = context;
		mBaseActivity = baseActivity;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mDeals.size();
	}

	@Override
	public Object getItem(int position) {
		return mDeals.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view;

		if (convertView == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.coupon_deal_list_row, parent, false);
			holder.dealTitle = (TextView) view.findViewById(R.id.dealTitle);
			holder.dealNumberOfCoupons = (TextView) view.findViewById(R.id.dealNumberOfCoupons);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		final Deal deal = mDeals.get(position);
		holder.dealTitle.setText(deal.title);
		// The count goes into a formatted string resource.
		holder.dealNumberOfCoupons.setText(mContext.getString(R.string.coupon_deal_number_of_coupons, deal.numberOfCoupons));
		// Set on every bind, since a recycled row may now show another deal; the listener captures
		// this position's deal.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBaseActivity.addContent(MerchantCouponPagerFragment.newInstance(mContext, deal));
			}
		});

		return view;
	}

	public void setDeals(List<Deal> deals) {
		mDeals = deals;
		notifyDataSetChanged();
	}

	class ViewHolder {
		TextView dealTitle;
		TextView dealNumberOfCoupons;
	}
}
