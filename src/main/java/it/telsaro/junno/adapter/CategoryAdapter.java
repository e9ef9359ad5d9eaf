/*
 * Feeds a sticky-header list: each row shows a category's title and each header shows its macro
 * category's title. setCategories stores the list and gives each position a group number, which
 * getHeaderId returns. The list library draws one header per run of equal numbers, so categories
 * must come already grouped.
 */
package it.telsaro.junno.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;

import it.telsaro.junno.R;
import it.telsaro.junno.model.Category;

import java.util.ArrayList;

/**
 * Categories in the order the caller gives them (grouped by macro category), under a sticky header
 * with the macro category's title.
 */
public class CategoryAdapter extends BaseAdapter implements StickyListHeadersAdapter {

	Context mContext;
	LayoutInflater inflater;
	/**
	 * Replaced by setCategories, which stores the caller's list as it is.
	 */
	ArrayList<Category> mCategories;
	/** Header id of each position: the index of its macro-category group. */
	long[] mHeaderIds;

	public CategoryAdapter(Context context) {
		mContext 	= context;
		inflater 	= LayoutInflater.from(mContext);
		mCategories = new ArrayList<Category>();
		// Empty until setCategories, matching the empty list.
		mHeaderIds 	= new long[0];
	}

	@Override
	public int getCount() {
		return mCategories.size();
	}

	@Override
	public Object getItem(int position) {
		return mCategories.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view;

		// The row's views are looked up once and kept in its tag for reuse.
		if (convertView == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.category_list_row, parent, false);
			holder.txtTitle = (TextView) view.findViewById(R.id.txtTitle);

			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		Category category = (Category) getItem(position);
		holder.txtTitle.setText(category.title);

		return view;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		View view;

		if (convertView == null) {
			holder = new HeaderViewHolder();
			view = inflater.inflate(R.layout.category_list_row_header, parent, false);
			holder.text1 = (TextView) view.findViewById(R.id.text1);

			view.setTag(holder);
		} else {
			view = convertView;
			holder = (HeaderViewHolder) view.getTag();
		}

		Category category = (Category) getItem(position);
		holder.text1.setText(category.macroCategoryTitle);

		return view;
	}

	@Override
	public long getHeaderId(int position) {
		// Valid for every position, since setCategories sets this array and mCategories together
		// with the same length.
		return mHeaderIds[position];
	}

	public void setCategories(ArrayList<Category> categories) {
		mCategories = categories;

		// A new group starts where the macro category changes.
		mHeaderIds = new long[categories.size()];
		// Position 0 keeps group 0; only neighbours are compared, so macro ids A, A, B, A give
		// groups 0, 0, 1, 2.
		for (int i = 1; i < categories.size(); i++) {
			// Both the id and the title must match; TextUtils.equals counts two nulls as equal.
			boolean sameGroup = TextUtils.equals(categories.get(i).macroCategoryId, categories.get(i - 1).macroCategoryId)
					&& TextUtils.equals(categories.get(i).macroCategoryTitle, categories.get(i - 1).macroCategoryTitle);
			mHeaderIds[i] = sameGroup ? mHeaderIds[i - 1] : mHeaderIds[i - 1] + 1;
		}

		notifyDataSetChanged();
	}

	class ViewHolder {
		TextView txtTitle;
	}

	class HeaderViewHolder {
		TextView text1;
	}
}
