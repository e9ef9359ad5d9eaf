/*
 * Feeds a list view with one row per dealer, showing its title and an address text built by
 * Utility.getDealerAddress. Rows are recycled through a ViewHolder kept in the view tag, and
 * setDealers swaps in a new list and refreshes the view.
 */
package it.telsaro.junno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.telsaro.junno.R;
import it.telsaro.junno.core.Utility;
import it.telsaro.junno.model.Dealer;

import java.util.ArrayList;

public class DealerAdapter extends BaseAdapter {

	Context mContext;
	LayoutInflater inflater;
	ArrayList<Dealer> mDealers;
	ImageLoader mImageLoader;
	DisplayImageOptions uilOptions;
	
	public DealerAdapter(Context context) {
		super();
		
		mContext = context;
		inflater = LayoutInflater.from(context);
		mDealers = new ArrayList<Dealer>();
	}

	
	@Override
	public int getCount() {
		return mDealers.size();
	}

	@Override
	public Object getItem(int position) {
		return mDealers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A row is inflated and its two text views looked up only when no recycled row is offered; a
	 * recycled row reuses the holder from its tag, so both texts are set again on every call.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view;
		
		if (convertView == null) {
			holder = new ViewHolder();		
			view = inflater.inflate(R.layout.dealer_list_row, parent, false);
			holder.txtTitle = (TextView) view.findViewById(R.id.txtTitle);
			holder.txtAddress = (TextView) view.findViewById(R.id.txtAddress);
			
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		
		Dealer dealer = (Dealer) getItem(position);
		String title = dealer.title;
		
		holder.txtTitle.setText(title);
		holder.txtAddress.setText(Utility.getDealerAddress(dealer));
		
		return view;
	}

	
	/**
	 * Keeps the caller's list object itself, then asks the list view to redraw.
	 */
	public void setDealers(ArrayList<Dealer> dealers) {
		mDealers = dealers;
		notifyDataSetChanged();
	}

	
	class ViewHolder {
		TextView txtTitle;
		TextView txtAddress;
	}

}
