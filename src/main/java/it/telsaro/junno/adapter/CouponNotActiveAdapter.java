/*
 * Feeds a sticky-header list. setCoupons stores the list and works out each row's section id once,
 * and getHeaderId only looks it up. So rows with the same label share a header only when they are
 * next to each other. getView fills in the deal title and creation time through a recycled
 * ViewHolder, and getHeaderView shows the row's label. Until setCoupons is called, both the list
 * and headerIds are empty and the count is zero.
 */
package it.telsaro.junno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;

import it.telsaro.junno.R;
import it.telsaro.junno.activity.BaseActivity;
import it.telsaro.junno.model.Coupon;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The buyer's expired, burned and rejected coupons, one row per coupon with its deal, under a
 * sticky header per label (coupon.extLabelType); the caller passes the list grouped by label.
 */
public class CouponNotActiveAdapter extends BaseAdapter implements StickyListHeadersAdapter {

	private BaseActivity mBaseActivity = null;
	private Context mContext;
	LayoutInflater inflater;
	/**
	 * setCoupons keeps the caller's list itself, so if that list changes, setCoupons must be
	 * called again to rebuild headerIds.
	 */
	ArrayList<Coupon> listCoupon = new ArrayList<Coupon>();
	/** Section of each row: it goes up by one where the label changes, e.g. A,A,B gives 0,0,1. */
	private long[] headerIds = new long[0];

	public CouponNotActiveAdapter(Context context, BaseActivity baseActivity) {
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View rowView;

		if (convertView == null) {
			holder 		= new ViewHolder();
			rowView 	= inflater.inflate(R.layout.coupon_not_active_list_row, parent, false);

			holder.couponDeal		= (TextView)rowView.findViewById(R.id.couponDeal);
			holder.couponCreatedAt	= (TextView)rowView.findViewById(R.id.couponCreatedAt);

			rowView.setTag(holder);
		} else {
			holder 		= (ViewHolder)convertView.getTag();
			rowView 	= convertView;
		}

		Coupon coupon = (Coupon)getItem(position);
		// Year/month/day with 24-hour time in the Italian locale, built again for every bound row.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ITALY);
		holder.couponDeal.setText(coupon.deal.title);
		holder.couponCreatedAt.setText(dateFormat.format(coupon.createdAt));

		return rowView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		View view;

		if (convertView == null) {
			holder = new HeaderViewHolder();
			view = inflater.inflate(R.layout.coupon_list_row_header, parent, false);
			holder.text1 = (TextView) view.findViewById(R.id.text1);

			view.setTag(holder);
		} else {
			view = convertView;
			holder = (HeaderViewHolder) view.getTag();
		}

		// Every row of a section has the same label by construction, so any position in the
		// section gives the same header text.
		holder.text1.setText(listCoupon.get(position).extLabelType);

		return view;
	}

	@Override
	public long getHeaderId(int position) {
		// Position must be below the size of the list passed to setCoupons, since the array is
		// sized from it.
		return headerIds[position];
	}

	class ViewHolder {
		TextView couponDeal;
		TextView couponCreatedAt;
	}

	class HeaderViewHolder {
		TextView text1;
	}

	public void setCoupons(ArrayList<Coupon> alCouponResponse) {
		listCoupon = alCouponResponse;
		// Index 0 keeps the array's default 0 and the loop starts at 1. An empty or one-row list
		// gives no comparisons. Labels A,B,A give 0,1,2, so three separate headers. From the
		// second row on, each label must be non-null because equals is called on it.
		headerIds = new long[listCoupon.size()];
		for (int i = 1; i < headerIds.length; i++) {
			boolean sameLabel = listCoupon.get(i).extLabelType.equals(listCoupon.get(i - 1).extLabelType);
			headerIds[i] = sameLabel ? headerIds[i - 1] : headerIds[i - 1] + 1;
		}
		// Notifies only after both the list and the ids are set, so the list never reads ids for a
		// different list.
		notifyDataSetChanged();
	}
}
