/*
 * Presents the category list repeated 50 times, so the user can scroll a long way in one direction
 * as if the list looped. Each row shows a title and an icon. Positions map back into the list by
 * remainder, and any failure to map yields null, which getView shows as a blank row.
 */
package it.telsaro.junno.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import it.telsaro.junno.R;
import it.telsaro.junno.model.MacroCategory;

import java.util.ArrayList;

public class MacroCategoryAdapter extends BaseAdapter {

	Context mContext;
	LayoutInflater inflater;
	ArrayList<MacroCategory> mMacroCategory;
	ImageLoader mImageLoader;
	DisplayImageOptions uilOptions;

	public MacroCategoryAdapter(Context context) {
		mContext 		= context;
		inflater 		= LayoutInflater.from(mContext);
		mMacroCategory 	= new ArrayList<MacroCategory>();
		mImageLoader 	= ImageLoader.getInstance();
		uilOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisc(false)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY)
		.showStubImage(R.drawable.bkg_tile_fake)
		.build();
	}
	
	@Override
	public int getCount() {
		// With 4 categories this reports 200 rows; an empty list gives 0.
		return mMacroCategory.size() * 50;
	}

	@Override
	public Object getItem(int position) {
		Object item = null;
		try {
			// Position 9 with 4 categories gives index 1. With an empty list the remainder throws
			// ArithmeticException, which is caught, so the method returns null.
			int index = (position) % mMacroCategory.size();
			item = mMacroCategory.get(index);
		} catch (Exception e) {
		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		// Returns the repeated position, not the category index, so each copy of a category gets a
		// different ID.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View rowView;
		
		if (convertView == null) {

			holder 		= new ViewHolder();
			rowView 	= inflater.inflate(R.layout.macrocategory_list_row, parent, false);
			
			holder.txtCategory = (TextView)rowView.findViewById(R.id.txtCategory);
			holder.carouselIcon = (ImageView)rowView.findViewById(R.id.carouselIcon);

			rowView.setTag(holder);
		} else {
			holder 		= (ViewHolder)convertView.getTag();
			rowView 	= convertView;
		}
		
		final MacroCategory item = (MacroCategory)getItem(position);
		
		// Clears the text so a recycled row does not keep another category's title.
		if (item == null) {
			holder.txtCategory.setText("");
			mImageLoader.displayImage("", holder.carouselIcon, uilOptions);
		} else {
			final String sTitle = item.title;
			final String sIcon 	= item.macroCategoryFiles.imageIcon;
			
			holder.txtCategory.setText(sTitle);
			mImageLoader.displayImage(sIcon, holder.carouselIcon, uilOptions);
		}
		
		return rowView;
	}
	
	class ViewHolder{
		TextView txtCategory;
		ImageView carouselIcon;
	}
	 
	/**
	 * Replaces the list by reference, and getCount and getItem pick up the new size at once.
	 */
	public void setCategories(ArrayList<MacroCategory> alCategoryResponse) {
		mMacroCategory = alCategoryResponse;
		this.notifyDataSetChanged();
	}
}
