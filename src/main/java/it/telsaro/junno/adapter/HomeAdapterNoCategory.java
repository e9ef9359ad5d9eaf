/*
 * Binds a list of MacroCategory rows, each with a background color, a title, an icon, an optional
 * placeholder image and a horizontal pager of the category's offers fed by OfferPagerAdapter.
 * Tapping a row asks the BaseActivity to add a SearchFragment for that category. A row with two or
 * more offers gets its own java.util.Timer that advances its pager one page per tick. Timers are
 * kept in hstTimer, keyed by pager, so binding a pager again cancels its old slideshow first.
 * Touching any pager sets one shared flag that pauses every slideshow, and releasing it clears the
 * flag two seconds later.
 */
package it.telsaro.junno.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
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
import it.telsaro.junno.fragment.SearchFragment;
import it.telsaro.junno.model.MacroCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HomeAdapterNoCategory extends BaseAdapter {

	Context mContext;
	LayoutInflater inflater;
	ArrayList<MacroCategory> mMacroCategory;
	ImageLoader mImageLoader;
	AnimateDisplayListener mAnimateListener;
	/**
	 * Caches in memory only, decodes bitmaps as RGB_565 and shows a stub drawable while loading;
	 * every image this adapter displays uses these options.
	 */
	DisplayImageOptions uilOptions;
	/**
	 * Timers are keyed by the row's pager, so at most one slideshow runs per pager, for the
	 * category it shows now, even when getView is called repeatedly or the row is recycled.
	 */
	private Hashtable<ViewPager, Timer> hstTimer = null;
	/**
	 * Shared by every slideshow: while it is set, each tick skips its page move but still
	 * reschedules. It is volatile because each Timer runs its tasks on its own thread, while the
	 * flag is written from the touch callbacks and from a Handler.
	 */
	private volatile boolean bTimersPause = false;
	private BaseActivity mBaseActivity = null; 

	public HomeAdapterNoCategory(Context context, BaseActivity baseActivity) {
		mContext 		= context;
		mBaseActivity	= baseActivity;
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
		
		// One listener instance serves all rows, and the record it keeps of URIs that have already
		// faded in is static.
		mAnimateListener = new AnimateDisplayListener();
		// Init Structure for timers
		hstTimer = new Hashtable<ViewPager, Timer>();
		hstTimer.clear();
	}
	
	@Override
	public int getCount() {
		return mMacroCategory.size();
	}

	@Override
	public Object getItem(int position) {
		Object item = null;
		// An out-of-range position yields null instead of throwing, and getView turns a null item
		// into a blank row.
		try {
			item = mMacroCategory.get(position);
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
		
		// Views are looked up once per inflated row and cached in a ViewHolder kept as the row's
		// tag, and a recycled convertView reuses them.
		if (convertView == null) {

			holder 		= new ViewHolder();
			rowView 	= inflater.inflate(R.layout.home_list_row, parent, false);
			
			holder.row 					= (RelativeLayout)rowView.findViewById(R.id.row);
			holder.txtCategory 			= (TextView)rowView.findViewById(R.id.txtCategory);
			holder.carouselIcon 		= (ImageView)rowView.findViewById(R.id.carouselIcon);
			holder.category_offers 		= (RelativeLayout)rowView.findViewById(R.id.category_offers);
			holder.placeholderMacrocategory 	= (ImageView)rowView.findViewById(R.id.placeholderMacrocategory);
			holder.offerPager 			= (CustomViewPager)rowView.findViewById(R.id.pager);
		
			rowView.setTag(holder);
		} else {
			holder 		= (ViewHolder)convertView.getTag();
			rowView 	= convertView;
		}

		// Prendo la macro-categoria dalla lista
		final MacroCategory macroCategory = (MacroCategory)getItem(position);
		
		if (macroCategory == null) {
			holder.txtCategory.setText("");
			mImageLoader.displayImage("", holder.carouselIcon, uilOptions);
		} else {
			// Se presente assegno un color di background alla riga
			String sColor = macroCategory.color;
			// Resetting to resource 0 when there is no color keeps a recycled row from showing the
			// previous category's background. A non-null value must be in a format that
			// Color.parseColor accepts, such as "#RRGGBB", or it throws IllegalArgumentException.
			if (sColor != null)
				holder.row.setBackgroundColor(Color.parseColor(sColor));
			else
				holder.row.setBackgroundResource(0);
			
			// Title della MacroCategory
			String sTitle = macroCategory.title;
			holder.txtCategory.setText(sTitle);
			
			// Icona della MacroCategory
			String imageIcon = macroCategory.macroCategoryFiles.imageIcon;
			mImageLoader.displayImage(imageIcon, holder.carouselIcon, uilOptions);
			
			// Gestisco il click sulla riga
			holder.row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SearchFragment fragment = SearchFragment.newInstance(mContext, macroCategory.title, macroCategory );
					mBaseActivity.addContent(fragment);
				}
			});
			
			// Carico l'eventuale immagine di MacroCategory di default
			if (macroCategory.macroCategoryFiles.defaultImage != null) {
				// Carico il placeholder
				String sPlaceholder = macroCategory.macroCategoryFiles.defaultImage;
				sPlaceholder = sPlaceholder.replace(".png", "");
				imageIcon = "drawable://"+mContext.getResources().getIdentifier(sPlaceholder, "drawable", mContext.getPackageName());
				mImageLoader.displayImage(imageIcon, holder.placeholderMacrocategory, uilOptions , mAnimateListener);
			} else {
				mImageLoader.displayImage("", holder.placeholderMacrocategory, uilOptions);
			}
			
			// A pager bound again (also after recycling) drops the slideshow of what it showed before
			Timer slideshowTimer = hstTimer.remove(holder.offerPager);
			// Cancelling discards the pending tick. A tick that is already running then fails to
			// reschedule, and slideList catches that failure.
			if (slideshowTimer != null)
				slideshowTimer.cancel();
			
			// Creo l'adapter per l'offerPager
			OfferPagerAdapter offerListAdapter = new OfferPagerAdapter(mContext, macroCategory);
			// Setto l'adapter
			holder.offerPager.setAdapter(offerListAdapter);
			offerListAdapter.setOffers(macroCategory.offers);
			// Verifico se ho negozi da mostrare
			if (macroCategory.offers != null && macroCategory.offers.size() > 0) {
				// Setto il TouchListener
				holder.offerPager.setCustomTouchListener(new CustomTouchListener() {
					@Override
					public void onActionDown()
					{
						pauseAllSlideList();
					}
					
					@Override
					public void onActionUp()
					{
						resumeAllSlideList();
					}
				});
				// Devo mostrare il div
				holder.category_offers.setVisibility(View.VISIBLE);
				// Forzo l'offerPager ad inizializzarsi sull'elemento 0
				holder.offerPager.setCurrentItem(0);
				
				// A single offer has nothing to slide to, so it gets no timer and no hstTimer
				// entry.
				if (macroCategory.offers.size()>1) {
					slideshowTimer = new Timer();
					hstTimer.put(holder.offerPager, slideshowTimer);
					slideList(slideshowTimer, macroCategory, holder.offerPager);
				}
			} else {
				// Se non devo mostrarlo, lo nascondo
				holder.offerPager.setCustomTouchListener(null);
				holder.category_offers.setVisibility(View.GONE);
			}
		}
		
		return rowView;
	}
	
	/**
	 * Schedules one tick after 3500 ms, or 7000 ms below API 11. Each tick schedules the next on
	 * the same Timer, so the interval runs from the end of one tick to the start of the next. The
	 * chain stops when the Timer is cancelled, because schedule then throws IllegalStateException.
	 * It also stops when Utility.isDebugMode() returns true, because that tick returns before
	 * rescheduling.
	 */
	public void slideList(final Timer slideshowTimer, final MacroCategory macroCategory, final ViewPager offerPager) {
		int delayTimer = 3500;
		// Delay piu' lungo sulle versioni precedenti ad API 11
		if(Build.VERSION.SDK_INT < 11){
		    delayTimer = 7000;
		}
		slideshowTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Se lo sto usando in Debug, termino il ciclo
				if (Utility.isDebugMode())
					return;
				
				// Preparo l'indice prossimo da visualizzare
				final int currentOfferIndex = offerPager.getCurrentItem();
				
				// Se devo andare all'indice successivo
				if (!bTimersPause) {
					// Wraps past the last offer. With 3 offers, current page 2 gives 3, which is
					// reset to 0. The size is read from macroCategory.offers on every tick.
					int nextOfferIndex = currentOfferIndex +1;
					if (nextOfferIndex >= macroCategory.offers.size())
						nextOfferIndex = 0;
					
					// Faccio lo slide animato
					movePager(offerPager, nextOfferIndex);
				}
				
				// Schedulo il prossimo spostamento; a timer cancelled meanwhile ends the slideshow
				try {
					// This runs even while the slideshows are paused, so the chain keeps ticking
					// and moves the pager again on the first tick after the flag clears.
					slideList(slideshowTimer, macroCategory, offerPager);
				} catch (IllegalStateException e) {
				}
			}
		}, delayTimer);
	}
	
	/**
	 * Timer tasks run on the Timer's own thread, and the pager may only be changed on the UI
	 * thread, so the move is posted there. Passing true makes it a smooth scroll.
	 */
	public void movePager(final ViewPager offerPager, final int nextOfferIndex) {
		mBaseActivity.runOnUiThread(new Runnable() {
		    public void run() {
		    	offerPager.setCurrentItem(nextOfferIndex, true);
		    }
		});
	}
	
	/**
	 * A cancelled Timer never runs its pending tick, and a pager only gets a new timer when
	 * getView binds it again.
	 */
	public void stopAllSlideList() {
		Enumeration<Timer> timerEnum = hstTimer.elements();
		while(timerEnum.hasMoreElements()) {
			Timer slideshowTimer = timerEnum.nextElement();
			slideshowTimer.cancel();
		}
		// Svuoto l'hashtable
		hstTimer.clear();
	}
	
	/**
	 * The timers keep running; only the page move is skipped while the flag is set.
	 */
	public void pauseAllSlideList() {
		bTimersPause = true;
	}
	
	/**
	 * The Handler is created on the calling thread's Looper, so this must be called from a thread
	 * that has one, as the touch callbacks on the UI thread are. Auto-scroll restarts 2000 ms
	 * after the call.
	 */
	public void resumeAllSlideList() {
		// Riprendo lo scroll automatico 
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			public void run() {
				bTimersPause = false;
			}
		}, 2000);
	}
	
	class ViewHolder{
		RelativeLayout row;
		TextView txtCategory;
		ImageView carouselIcon;
		RelativeLayout category_offers;
		ImageView placeholderMacrocategory;
		CustomViewPager offerPager;
	}
	 
	/**
	 * Stores the caller's list itself, not a copy, and triggers a rebind of the visible rows,
	 * which also restarts their slideshows.
	 */
	public void setCategories(ArrayList<MacroCategory> alCategoryResponse) {
		mMacroCategory = alCategoryResponse;
		this.notifyDataSetChanged();
	}
	
	private class LoadDataTask extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			return true;
		}
	}
	
	/**
	 * Fades an image in for 500 ms only the first time its URI finishes loading anywhere in the
	 * process. Later displays of the same URI, such as a recycled row served from the memory
	 * cache, appear without the animation.
	 */
	private static class AnimateDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			super.onLoadingFailed(imageUri, view, failReason);
		}
		
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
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

	public class ChangePageEvent {
        public int pageSelected = 0;
		 
        public ChangePageEvent(int pageSelected) {
            this.pageSelected = pageSelected;
        }
	}
	
}
