/*
 * getHeaderId turns the title's upper-cased first character into a long, and getHeaderView turns
 * that id back into a char for the header text, so id and text always agree. The sticky list
 * groups only adjacent rows with equal ids, so places with the same initial share one header only
 * when they sit together. No ViewHolder is kept.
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
import it.telsaro.junno.model.Place;

import java.util.ArrayList;

/**
 * Sticky list adapter of places: one row per place title, under a header with the title's
 * initial; starts empty until setPlaces is called.
 */
public class PlaceAdapter extends BaseAdapter implements StickyListHeadersAdapter {

	Context mContext;
	LayoutInflater inflater;
	ArrayList<Place> mPlaces;

	public PlaceAdapter(Context context) {
		super();

		mContext = context;
		inflater = LayoutInflater.from(context);
		mPlaces = new ArrayList<Place>();
	}

	@Override
	public int getCount() {
		return mPlaces.size();
	}

	@Override
	public Object getItem(int position) {
		return mPlaces.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.place_list_row, parent, false);
		}
		((TextView) view.findViewById(R.id.txtTitle)).setText(mPlaces.get(position).title);
		return view;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.place_list_row_header, parent, false);
		}
		((TextView) view.findViewById(R.id.txtHeader)).setText(String.valueOf((char) getHeaderId(position)));
		return view;
	}

	@Override
	public long getHeaderId(int position) {
		String title = mPlaces.get(position).title;
		// A null or empty title gets the space character as id, giving a blank-looking header.
		return title == null || title.isEmpty() ? ' ' : Character.toUpperCase(title.charAt(0));
	}

	public void setPlaces(ArrayList<Place> places) {
		// Kept by reference; the list view redraws from it after the notify.
		mPlaces = places;
		notifyDataSetChanged();
	}
}
