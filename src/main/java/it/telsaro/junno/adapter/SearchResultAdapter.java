/*
 * getHeaderId uses the result type's ordinal, so consecutive rows of one type share a header.
 * getHeaderView picks the label with the same DEALER check that getView uses. getView uses one
 * layout and ViewHolder for both kinds of row. The second line holds either the dealer's address
 * from Utility or the title of the deal's dealer, read from the deal's ParseObject.
 * setSearchResults swaps in the caller's list and notifies.
 */
package it.telsaro.junno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;
import com.parse.ParseObject;

import it.telsaro.junno.R;
import it.telsaro.junno.core.Utility;
import it.telsaro.junno.model.SearchResult;

import java.util.ArrayList;

/**
 * Search results in the caller's order (dealers, then deals), with a sticky header per result
 * type. A dealer row shows its title and address, a deal row its title and its dealer's title.
 */
public class SearchResultAdapter extends BaseAdapter implements StickyListHeadersAdapter {

	Context mContext;
	LayoutInflater inflater;
	ArrayList<SearchResult> mSearchResults;

	public SearchResultAdapter(Context context) {
		super();

		mContext = context;
		inflater = LayoutInflater.from(context);
		mSearchResults = new ArrayList<SearchResult>();
	}


	@Override
	public int getCount() {
		return mSearchResults.size();
	}

	@Override
	public Object getItem(int position) {
		return mSearchResults.get(position);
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
			holder.txtAddress = (TextView) view.findViewById(R.id.txtAddress);

			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		SearchResult searchResult = (SearchResult) getItem(position);
		// Any type other than DEALER is treated as a deal.
		if (searchResult.searchResultType == SearchResult.SearchResultType.DEALER) {
			holder.txtTitle.setText(searchResult.dealer.title);
			holder.txtAddress.setText(Utility.getDealerAddress(searchResult.dealer));
		} else {
			// The deal's dealer comes with the deal's ParseObject (the search includes it).
			ParseObject dealer = searchResult.deal.parseObject.getParseObject("dealer");
			holder.txtTitle.setText(searchResult.deal.title);
			// A missing dealer sets an empty string, so a recycled row does not keep the previous
			// row's text.
			holder.txtAddress.setText(dealer == null ? "" : dealer.getString("title"));
		}

		return view;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.dealer_list_row_header, parent, false);
		}

		// Uses the same check as getView, so any non-dealer section is labelled as deals.
		boolean dealer = ((SearchResult) getItem(position)).searchResultType == SearchResult.SearchResultType.DEALER;
		((TextView) view.findViewById(R.id.text1)).setText(dealer ? R.string.lbl_dealers : R.string.lbl_deals);

		return view;
	}

	@Override
	public long getHeaderId(int position) {
		// Ids follow the declaration order of SearchResultType. If rows of two types alternate,
		// each run gets its own header.
		return ((SearchResult) getItem(position)).searchResultType.ordinal();
	}


	public void setSearchResults(ArrayList<SearchResult> searchResults) {
		// Kept by reference, not copied.
		mSearchResults = searchResults;
		notifyDataSetChanged();
	}


	class ViewHolder {
		TextView txtTitle;
		TextView txtAddress;
	}

}
