/*
 * setOffers replaces the list and notifies. Because getItemPosition returns POSITION_NONE, the
 * ViewPager then drops every page and calls instantiateItem again. instantiateItem inflates a new
 * page each time with no recycling, fills its texts, and starts the image load through the shared
 * ImageLoader with the options built in the constructor. It then adds the page to the container.
 * destroyItem removes that same view, and isViewFromObject matches it because the page is its own
 * key. Taps reach subscribers only through the default EventBus.
 */
package it.telsaro.junno.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import de.greenrobot.event.EventBus;

import it.telsaro.junno.R;
import it.telsaro.junno.model.MacroCategory;
import it.telsaro.junno.model.Offer;

import java.util.ArrayList;

/**
 * Pager of the offers of a macro category, one page per offer; a tap on a page posts a
 * LoadOfferEvent with its offer.
 */
public class OfferPagerAdapter extends android.support.v4.view.PagerAdapter {

	Context mContext;
	LayoutInflater inflater;
	MacroCategory mMacroCategory;
	ArrayList<Offer> mOffers;
	ImageLoader mImageLoader;
	DisplayImageOptions uilOptions;

	public OfferPagerAdapter(Context context, MacroCategory macroCategory) {
		super();

		mContext = context;
		mMacroCategory = macroCategory;
		inflater = LayoutInflater.from(context);
		mOffers = new ArrayList<Offer>();

		mImageLoader = ImageLoader.getInstance();
		// Caches images in memory and on disk and decodes with RGB_565 (2 bytes per pixel, not 4).
		// It scales exactly to the target view and shows the stub tile while loading.
		uilOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisc(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.EXACTLY)
			.showStubImage(R.drawable.bkg_tile_fake)
			.build();
	}

	/**
	 * A null list means no pages.
	 */
	public void setOffers(ArrayList<Offer> offers) {
		mOffers = offers == null ? new ArrayList<Offer>() : offers;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mOffers.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = inflater.inflate(R.layout.offer_page, container, false);
		// Final so the click listener below posts the offer of this page.
		final Offer offer = mOffers.get(position);

		((TextView) page.findViewById(R.id.txtTitle)).setText(offer.title);
		((TextView) page.findViewById(R.id.txtDiscount)).setText(offer.discountDescription);
		((TextView) page.findViewById(R.id.txtAddress)).setText(offer.address);
		// An offer without an image passes a null URL instead of dereferencing a missing image.
		String imageUrl = offer.offerImage == null ? null : offer.offerImage.getUrl();
		mImageLoader.displayImage(imageUrl, (ImageView) page.findViewById(R.id.imgOffer), uilOptions);

		page.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EventBus.getDefault().post(new LoadOfferEvent(offer));
			}
		});

		// A PagerAdapter must add the page to the container itself before returning it.
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The object is the page view that instantiateItem returned.
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * POSITION_NONE rebuilds every page after setOffers.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}


	/**
	 * Carries the offer bound when its page was built.
	 */
	public static class LoadOfferEvent {
		public Offer offer;

		public LoadOfferEvent(Offer offer) {
			this.offer = offer;
		}
	}

}
