/*
 * setDeals swaps in the caller's list and notifies the list view, which then calls getCount and
 * getView. getView inflates a row only when none is recycled and keeps its two TextViews in a
 * ViewHolder, so findViewById runs once per inflated row.
 */
package it.telsaro.junno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.telsaro.junno.R;
import it.telsaro.junno.model.Deal;

import java.util.ArrayList;

/**
 * List adapter showing one row per deal, in the given order, with its title and its dealer's
 * title; starts empty until setDeals is called.
 */
public class DealAdapter extends BaseAdapter {

	Context mContext;
	LayoutInflater inflater;
	ArrayList<Deal> mDeals;

	public DealAdapter(Context context) {
		super();

		mContext = context;
		inflater = LayoutInflater.from(context);
		mDeals = new ArrayList<Deal>();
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
			view = inflater.inflate(R.layout.dealer_list_row, parent, false);
			holder.txtTitle = (TextView) view.findViewById(R.id.txtTitle);
			// The dealer-row layout is reused, so the dealer's title goes into its address field.
			holder.txtDealer = (TextView) view.findViewById(R.id.txtAddress);

			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		Deal deal = (Deal) getItem(position);

		holder.txtTitle.setText(deal.title);
		// Each deal must carry a non-null dealer, which is dereferenced here.
		holder.txtDealer.setText(deal.dealer.title);

		return view;
	}


	public void setDeals(ArrayList<Deal> deals) {
		// Kept by reference, not copied; later changes need another setDeals call or a notify.
		mDeals = deals;
		notifyDataSetChanged();
	}


	class ViewHolder {
		TextView txtTitle;
		TextView txtDealer;
	}

}
