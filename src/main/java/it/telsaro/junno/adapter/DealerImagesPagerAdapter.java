/*
 * Supplies a view pager with one image page per URL, loading each picture through the shared image
 * loader with memory and disk caching and fading it in the first time that URL loads. The adapter
 * also serves as the pager's page-change listener and relays scroll and selection events to an
 * optional underline indicator set with setUnderlinePageIndicator. setImagesUrl replaces the list,
 * and because getItemPosition reports every page as gone, the pager rebuilds all pages after each
 * change.
 */
package it.telsaro.junno.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.viewpagerindicator.UnderlinePageIndicator;

import it.telsaro.junno.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("NewApi")
public class DealerImagesPagerAdapter extends android.support.v4.view.PagerAdapter 
	implements ViewPager.OnPageChangeListener {
	
	LayoutInflater mInflater;
	UnderlinePageIndicator mUnderlinePageIndicator = null;
	Context mContext;
	ArrayList<String> mImagesUrl;
	ImageLoader mImageLoader;
	DisplayImageOptions uilOptions;
	/**
	 * Shared by all pages of this adapter; its record of shown URLs is static, so it spans every
	 * adapter instance.
	 */
	ImageLoadingListener mAnimateFirstListener; 
	
	
	
	/**
	 * Leaves the context and URL list unset; getCount then reports zero pages.
	 */
	public DealerImagesPagerAdapter() {
		super();
	}


	public DealerImagesPagerAdapter(Context context) {
		super();
		
		mContext = context;
		mImagesUrl = new ArrayList<String>();

		mImageLoader = ImageLoader.getInstance();
		uilOptions = new DisplayImageOptions.Builder()
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.EXACTLY)
			.showStubImage(R.drawable.bkg_tile_fake)
			.cacheOnDisc(true)
			.cacheInMemory(true)
			.build();
		
		mAnimateFirstListener = new AnimateFirstDisplayListener();
	}

	
	public void setUnderlinePageIndicator(UnderlinePageIndicator indicator) {
		mUnderlinePageIndicator = indicator;
	}
	
	
	public void setImagesUrl(ArrayList<String> images) {
		mImagesUrl = images;
		notifyDataSetChanged();
	}
	
	
	@Override
    public int getCount() {
        return mImagesUrl == null ? 0 : mImagesUrl.size();
    }

	
	@Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The inflater is fetched on the first page and reused for later ones.
        if (mInflater == null)
        	mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // The page is inflated without a parent and added to the container by hand, and the page
        // view itself is returned as the key object that isViewFromObject and destroyItem compare
        // and remove.
        View myPageView = mInflater.inflate(R.layout.dealer_image, null);
        String imageUrl = mImagesUrl.get(position);
        ImageView imgDealer = (ImageView) myPageView.findViewById(R.id.imgDealer);
        mImageLoader.displayImage(imageUrl, imgDealer, uilOptions, mAnimateFirstListener);
        
        container.addView(myPageView);

        return myPageView;
    }
	
	
	@Override
    public void destroyItem(View container, int position, Object view) {
		((ViewGroup) container).removeView((View) view);
    }
	
	

	@Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((View) object);
    }

	
	@Override
	public void onPageScrollStateChanged(int state) {
	
	}

	
	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		
		if(mUnderlinePageIndicator != null) {
			mUnderlinePageIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	
	@Override
	public void onPageSelected(int position) {
		if(mUnderlinePageIndicator != null) {
			mUnderlinePageIndicator.onPageSelected(position);
		}
	}
	
	
	/**
	 * POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged, so a new
	 * URL list always shows fresh images.
	 */
	@Override
	public int getItemPosition(Object object) {
	    return POSITION_NONE;
	}

	
	/**
	 * No state is kept across pager save and restore.
	 */
	@Override
	public Parcelable saveState() {
		return null;
	}
	
	
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * URLs already faded in; static and synchronized because every listener instance shares it
		 * for the whole process.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			super.onLoadingFailed(imageUri, view, failReason);
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// Only a successful first load of a URL animates, over 500 ms; later loads of the same
			// URL appear without the fade.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
		
	}
	
}
