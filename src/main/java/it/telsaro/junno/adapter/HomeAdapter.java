/*
 * Binds macro categories to home list rows that show a row colored by the category, an icon, a
 * placeholder image and a pager of the category's offers. Each bind of a category cancels the
 * timer tied to that row's pager and, for two or more offers, starts a new one whose one-shot
 * tasks advance the pager and schedule the next task. Pages move on the UI thread through the
 * activity. The shared bTimersPause flag holds every slideshow without cancelling it,
 * resumeAllSlideList clears it after a delay, and stopAllSlideList cancels all timers.
 */
package it.telsaro.junno.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import it.telsaro.junno.R;
import it.telsaro.junno.activity.BaseActivity;
import it.telsaro.junno.components.CustomTouchListener;
import it.telsaro.junno.components.CustomViewPager;
import it.telsaro.junno.core.Utility;
import it.telsaro.junno.fragment.DealListFragment;
import it.telsaro.junno.model.MacroCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Home list of macro categories, each row holding an offers pager that auto-slides on a timer of
 * its own.
 */
public class HomeAdapter extends BaseAdapter {

	Context mContext;
	LayoutInflater inflater;
	ArrayList<MacroCategory> mMacroCategory;
	ImageLoader mImageLoader;
	DisplayImageOptions uilOptions;
	AnimateDisplayListener mAnimateListener;
	
	/**
	 * Timers are keyed by the row's pager, so a recycled row's pager slides only the category it
	 * shows now.
	 */
	private Hashtable<ViewPager, Timer> hstTimer = null;
	/**
	 * Written on the UI thread and read on every timer thread, hence volatile; while true, tasks
	 * keep running but do not move pages.
	 */
	private volatile boolean bTimersPause = false;
	private BaseActivity mBaseActivity = null;
	
	
	public HomeAdapter(Context context, BaseActivity baseActivity) {
		super();
		
		this.mContext = context;
		this.mBaseActivity = baseActivity;
		
		this.inflater = LayoutInflater.from(context);
				
		this.mMacroCategory = new ArrayList<MacroCategory>();
	
		this.mImageLoader = ImageLoader.getInstance();

		this.uilOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisc(false)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.EXACTLY)
			.showStubImage(R.drawable.bkg_tile_fake)
			.build();
		
		this.mAnimateListener = new AnimateDisplayListener();
		
		this.hstTimer = new Hashtable<ViewPager, Timer>();
		this.hstTimer.clear();
	}
	
	
	@Override
	public int getCount() {
		return mMacroCategory.size();
	}

	
	/**
	 * Out-of-range positions give null instead of an exception, and getView then blanks the title
	 * and icon.
	 */
	@Override
	public Object getItem(int position) {
		try {
			return mMacroCategory.get(position);
		} catch(Exception e) {
			return null;
		}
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
			view = inflater.inflate(R.layout.home_list_row, parent, false);
			holder.row = (RelativeLayout) view.findViewById(R.id.row);
			holder.txtCategory = (TextView) view.findViewById(R.id.txtCategory);
			holder.carouselIcon = (ImageView) view.findViewById(R.id.carouselIcon);
			holder.category_offers = (RelativeLayout) view.findViewById(R.id.category_offers);
			holder.placeholderMacrocategory = (ImageView) view.findViewById(R.id.placeholderMacrocategory);
			holder.offerPager = (CustomViewPager) view.findViewById(R.id.pager);
			
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		
		final MacroCategory macroCategory = (MacroCategory) getItem(position);
		if (macroCategory == null) {
			holder.txtCategory.setText("");
			mImageLoader.displayImage("", holder.carouselIcon, uilOptions);
		} else {
			// A null color clears the background so a recycled row does not keep the previous
			// category's color.
			String color = macroCategory.color;
			if(color != null) {
				holder.row.setBackgroundColor(Color.parseColor(color));
			} else {
				holder.row.setBackgroundResource(0);
			}
			
			String title = macroCategory.title;
			holder.txtCategory.setText(title);
		
			// Carousel Icon
			String imageIcon = macroCategory.macroCategoryFiles.imageIcon;
			mImageLoader.displayImage(imageIcon, holder.carouselIcon, uilOptions);
			
			// A new listener is set on each bind so the click opens the deal list for the category
			// shown now, not the one the recycled row held first.
			holder.row.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mBaseActivity.addContent( 
							DealListFragment.newInstance(mContext, macroCategory) );
				}
			});
			
			// Offers image
			if(macroCategory.macroCategoryFiles.defaultImage != null) {
				 // The file name becomes a drawable name by dropping .png, so name.png looks up
				 // the drawable name; a name with no such drawable resolves to id 0.
				 String defaultImageName = macroCategory.macroCategoryFiles.defaultImage.replace(".png", "");
				 String drawableUri = "drawable://" + mContext.getResources().getIdentifier(defaultImageName, "drawable", mContext.getPackageName());
			     mImageLoader.displayImage(drawableUri, holder.placeholderMacrocategory, uilOptions, mAnimateListener);
			} else {
				mImageLoader.displayImage("", holder.placeholderMacrocategory, uilOptions);
			}
			
			// A pager bound again (also after recycling) drops the slideshow of what it showed before.
			Timer offerSlideshowTimer = hstTimer.remove(holder.offerPager);
			if(offerSlideshowTimer != null) {
				offerSlideshowTimer.cancel();
			}
			
			// Offers
			OfferPagerAdapter offersAdapter = new OfferPagerAdapter(mContext, macroCategory);
			// Each bind builds a fresh offer adapter, so the pager never shows offers left from a
			// recycled row.
			holder.offerPager.setAdapter(offersAdapter);
			offersAdapter.setOffers(macroCategory.offers);
			
			if((macroCategory.offers != null) && (macroCategory.offers.size() > 0)) {
				
				// Lifting a finger from the pager ends any pause after resumeAllSlideList's delay;
				// pressing down does nothing here.
				holder.offerPager.setCustomTouchListener(new CustomTouchListener() {
					
					@Override
					public void onActionUp() {
						resumeAllSlideList();
					}
					
					@Override
					public void onActionDown() {
					}
				});
				
				holder.category_offers.setVisibility(View.VISIBLE);
				// Restarting at the first offer keeps a recycled pager from holding a page index
				// left by the previous category.
				holder.offerPager.setCurrentItem(0);
				
				// Only categories with two or more offers get a slideshow, one timer per pager.
				if(macroCategory.offers.size() > 1) {
					offerSlideshowTimer = new Timer();
					hstTimer.put(holder.offerPager, offerSlideshowTimer);
					slideList(offerSlideshowTimer, macroCategory, holder.offerPager);
				}
				
			} else {
				holder.offerPager.setCustomTouchListener(null);
				holder.category_offers.setVisibility(View.GONE);
			}
			
		}
		
		return view;
	}
	
	
	/**
	 * Schedules one run after the interval rather than a repeating task; each run schedules the
	 * next on the same timer, so cancelling the timer stops the chain. The interval is 7000 ms
	 * below API level 11 and 3500 ms otherwise.
	 */
	public void slideList(final Timer slideshowTimer, final MacroCategory macroCategory, 
			final ViewPager offerPager) {
		int SLIDESHOW_INTERVAL = 7000;
		if(android.os.Build.VERSION.SDK_INT < 11) {
			SLIDESHOW_INTERVAL = 7000; 
		} else {
			SLIDESHOW_INTERVAL = 3500;
		}
		
		slideshowTimer.schedule(new TimerTask() {
			private int currentPosition = 0;
			
			@Override
			public void run() {
				
				// Slideshow disabled in debug mode
				if(Utility.isDebugMode()) {
					return;
				}
				
				// The position is read again from the pager on each run, so a swipe by the user is
				// kept, then it wraps: with three offers, item 2 advances to 3, which is out of
				// range and becomes 0.
				currentPosition = offerPager.getCurrentItem();
				
				if(!bTimersPause) {
					currentPosition++;
					if (currentPosition >= macroCategory.offers.size()) {
						currentPosition = 0;
					} 
					
					movePager(offerPager, currentPosition);				
				}
				
				// Reschedules even while paused or in debug mode, so the slideshow goes on again
				// once the pause flag clears; a timer cancelled meanwhile ends the slideshow.
				try {
					slideList(slideshowTimer, macroCategory, offerPager);
				} catch (IllegalStateException e) {
				}
			}
			
		}, SLIDESHOW_INTERVAL);
	} 
	

	/**
	 * Timer tasks run on a background thread, so the page change is posted to the activity's UI
	 * thread; the true flag animates the scroll.
	 */
	public void movePager(final ViewPager offerPager, final int currentPosition) {
		mBaseActivity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    	offerPager.setCurrentItem(currentPosition, true);
		    } 
		});
	}
	
	
	/**
	 * Cancels every slideshow and forgets the timers so the next bind of each row starts a new
	 * one.
	 */
	public void stopAllSlideList() {
		Enumeration<Timer> timers = hstTimer.elements();
		
		while (timers.hasMoreElements()) {
			timers.nextElement().cancel();
		}
			
		hstTimer.clear();
	}
	

	/**
	 * Sets the shared flag only; timers keep running and move pages again once the flag clears.
	 */
	public void pauseAllSlideList() {
		bTimersPause = true;
	}
	

	/**
	 * Clears the pause two seconds later through a Handler bound to the calling thread, so it
	 * needs a calling thread with a Looper, such as the UI thread. Each call posts its own delayed
	 * task.
	 */
	public void resumeAllSlideList() {
		Handler handler = new Handler();
		Runnable runnableTask = new Runnable() {
			@Override
			public void run() {
				bTimersPause = false;
			}
		};
		
		handler.postDelayed(runnableTask, 2000);
	}


	public void setCategories(ArrayList<MacroCategory> categories) {
		mMacroCategory = categories;
		notifyDataSetChanged();
	}

	private static class AnimateDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static and synchronized, so a URL fades in only once per process across all adapter
		 * instances.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			super.onLoadingFailed(imageUri, view, failReason);
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// A failed load, or a URL already shown, skips the 500 ms fade.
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
	
	
	class ViewHolder {
		RelativeLayout row;
		TextView txtCategory;
		ImageView carouselIcon;
		RelativeLayout category_offers;
		CustomViewPager offerPager;
		ImageView placeholderMacrocategory;
	}

	
	public class ChangePageEvent {
	  public int pageSelected = 0;

	  public ChangePageEvent(int pageSelected) {
		  this.pageSelected = pageSelected;
	  }
	}

}
