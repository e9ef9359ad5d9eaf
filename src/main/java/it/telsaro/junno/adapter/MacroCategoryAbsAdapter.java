/*
 * Shows a list of MacroCategory rows, each with just a title and an icon. Icons are loaded through
 * the shared ImageLoader with memory-only caching, and setCategories swaps in the caller's list
 * and rebinds. getItem indexes the list directly, so an out-of-range position throws
 * IndexOutOfBoundsException. getView expects every item and its macroCategoryFiles to be non-null.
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

public class MacroCategoryAbsAdapter extends BaseAdapter {

	Context mContext;
	LayoutInflater inflater;
	ArrayList<MacroCategory> mMacroCategory;
	ImageLoader mImageLoader;
	DisplayImageOptions uilOptions;

	public MacroCategoryAbsAdapter(Context context) {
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
		return mMacroCategory.size();
	}

	@Override
	public Object getItem(int position) {
		// There is no bounds guard here; this relies on the list view asking only for positions
		// below getCount.
		return mMacroCategory.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View rowView;
		
		// Inflates macrocategory_list_row_abs once per row and caches its two views in the tag, so
		// recycled rows skip the lookups.
		if (convertView == null) {

			holder 		= new ViewHolder();
			rowView 	= inflater.inflate(R.layout.macrocategory_list_row_abs, parent, false);
			
			holder.txtCategory = (TextView)rowView.findViewById(R.id.txtCategory);
			holder.carouselIcon = (ImageView)rowView.findViewById(R.id.carouselIcon);

			rowView.setTag(holder);
		} else {
			holder 		= (ViewHolder)convertView.getTag();
			rowView 	= convertView;
		}
		
		final MacroCategory item = (MacroCategory)getItem(position);
		
		final String sTitle = item.title;
		final String sIcon 	= item.macroCategoryFiles.imageIcon;
		
		holder.txtCategory.setText(sTitle);
		mImageLoader.displayImage(sIcon, holder.carouselIcon, uilOptions);
		
		return rowView;
	}
	
	class ViewHolder{
		TextView txtCategory;
		ImageView carouselIcon;
	}
	 
	/**
	 * Keeps the caller's list by reference, so later changes to that list show only after another
	 * notifyDataSetChanged.
	 */
	public void setCategories(ArrayList<MacroCategory> alCategoryResponse) {
		mMacroCategory = alCategoryResponse;
		this.notifyDataSetChanged();
	}
}
