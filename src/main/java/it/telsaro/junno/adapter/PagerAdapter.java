package it.telsaro.junno.adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.greenrobot.event.EventBus;

import it.telsaro.junno.R;
import it.telsaro.junno.model.MacroCategory;

import java.util.ArrayList;

/**
 * OffersFragment's pager list: one row per macro category, each with a pager of its offers. Like
 * MacroCategoryAdapter it repeats the categories 50 times, so row p shows category p % size and
 * keeps in step with the category strip.
 */
public class PagerAdapter extends BaseAdapter {

	Context mContext;
	LayoutInflater inflater;
	ArrayList<MacroCategory> mMacroCategory;

	public PagerAdapter(Context context) {
		mContext 		= context;
		inflater 		= LayoutInflater.from(mContext);
		mMacroCategory 	= new ArrayList<MacroCategory>();
	}

	@Override
	public int getCount() {
		return mMacroCategory.size() * 50;
	}

	@Override
	public Object getItem(int position) {
		Object item = null;
		try {
			item = mMacroCategory.get(position % mMacroCategory.size());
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
			rowView 	= inflater.inflate(R.layout.pager_list_row, parent, false);

			holder.pager = (ViewPager)rowView.findViewById(R.id.pager);

			rowView.setTag(holder);
		} else {
			holder 		= (ViewHolder)convertView.getTag();
			rowView 	= convertView;
		}

		final MacroCategory item = (MacroCategory)getItem(position);

		// A row keeps its pager while it shows the same category: a new pager adapter lays the list
		// out again, and OffersFragment moves this list on each layout of the category strip.
		if (item != null && item != holder.macroCategory) {
			holder.macroCategory = item;
			OfferPagerAdapter offersAdapter = new OfferPagerAdapter(mContext, item);
			holder.pager.setAdapter(offersAdapter);
			offersAdapter.setOffers(item.offers);

			holder.pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					EventBus.getDefault().post(new ChangePageEvent(position));
				}
			});
		}

		return rowView;
	}

	class ViewHolder {
		ViewPager pager;
		MacroCategory macroCategory;
	}

	public void setCategories(ArrayList<MacroCategory> categories) {
		mMacroCategory = categories;
		notifyDataSetChanged();
	}

	public static class ChangePageEvent {
		public int pageSelected = 0;

		public ChangePageEvent(int pageSelected) {
			this.pageSelected = pageSelected;
		}
	}
}
