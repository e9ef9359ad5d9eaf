/*
 * Lists a dealer's details, deal rows and contact rows (web, address, phone, email), under sticky
 * section headers and with fast-scroll sections. setDealerDetailInfos stores the list and splits
 * it into runs of consecutive items that share a label from getCustomTitle. It records each run's
 * start position and label in two parallel arrays. getView and getHeaderView read those arrays,
 * and the SectionIndexer methods map between positions and sections through them. Row icons are
 * looked up by resource name and loaded through the shared image loader.
 */
package it.telsaro.junno.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import it.telsaro.junno.R;
import it.telsaro.junno.model.DealerDetailInfo;

import java.util.ArrayList;

import org.apache.commons.lang3.text.WordUtils;

public class DealerDetailAdapter extends BaseAdapter 
	implements StickyListHeadersAdapter, SectionIndexer {

	private Context mContext;
	private LayoutInflater inflater;
	ArrayList<DealerDetailInfo> mDealerDetailInfos;
	ImageLoader mImageLoader;
	DisplayImageOptions uilOptions;
	
	/**
	 * Label of each section, indexed by section; same length as sectionIndices.
	 */
	private String[] sectionsStrings;
	/**
	 * Start position of each section, in ascending order and always beginning with 0.
	 */
	private int[] sectionIndices;
	
	
	
	public DealerDetailAdapter(Context context) {
		super();
		
		mContext = context;
		inflater = LayoutInflater.from(context);
		mDealerDetailInfos = new ArrayList<DealerDetailInfo>();
		
		mImageLoader = ImageLoader.getInstance();
		 uilOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisc(false)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.showStubImage(R.drawable.bkg_tile_fake)
				.build(); 
	}

	
	/**
	 * Takes the label of the first item of every section, so it must run after sectionIndices has
	 * been rebuilt for the current list.
	 */
	private String[] getStartingLetters() {
		String[] res = new String[sectionIndices.length];
		
		for (int i = 0; i < sectionIndices.length; i++)
			res[i] = getCustomTitle( mDealerDetailInfos.get(sectionIndices[i]) );
                	
        return res;
	}

	
	/**
	 * Walks the list once and opens a new section wherever the label differs from the previous
	 * item's. Example: labels deals, deals, infos, infos give [0, 2]. A label that comes back
	 * after a different one opens a further section, so deals, infos, deals give [0, 1, 2]. The
	 * first item is read before the loop, so the list needs at least one entry.
	 */
	private int[] getSectionIndices() {
		ArrayList<Integer> sectionIndices = new ArrayList<Integer>();
		
		String prevStartingLetter = getCustomTitle( mDealerDetailInfos.get(0) );

		sectionIndices.add(0);
            
		for (int i = 1; i < mDealerDetailInfos.size(); i++) {
           	String currStartingLetter = getCustomTitle( mDealerDetailInfos.get(i) );
            if(!currStartingLetter.equals(prevStartingLetter)) {
            	sectionIndices.add(i);
            	prevStartingLetter = currStartingLetter;
            }
        }
        
        int[] sections = new int[sectionIndices.size()];
        
        for (int i = 0; i < sectionIndices.size(); i++) {
            sections[i] = sectionIndices.get(i);
        }
            
        return sections;
	}

	
	@Override
	public int getCount() {
		return mDealerDetailInfos.size();
	}

	
	@Override
	public Object getItem(int position) {
		return mDealerDetailInfos.get(position);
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
			view = inflater.inflate(R.layout.dealer_detail_list_row, parent, false);
			holder.text = (TextView) view.findViewById(R.id.text);
			holder.imgInfo = (ImageView) view.findViewById(R.id.imgInfo);
			
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		
		String strTitle = "";
		String drawableIcon = "";
		DealerDetailInfo dealerInfo = (DealerDetailInfo) getItem(position);
		// Deal rows show the deal title in the highlighted color, with each word capitalized and
		// the rest lower-cased; other rows show the raw value in the menu color, with an icon
		// chosen by key.
		if (dealerInfo.key == DealerDetailInfo.KeyTypeEnum.DEAL) {
			holder.text.setTextColor(mContext.getResources().getColor(R.color.highlighted_text));
			strTitle = WordUtils.capitalizeFully(dealerInfo.deal.title);
			
			drawableIcon = "ic_deal";
			
		} else {
			holder.text.setTextColor(mContext.getResources().getColor(R.color.menu_background));
			strTitle = dealerInfo.value;
			
			switch (dealerInfo.key) {
				case WEB:
					drawableIcon = "ic_merchant_website";
					break;
					
				case ADDRESS:
					drawableIcon = "ic_merchant_address";
					break;
					
				case PHONE:
					drawableIcon = "ic_merchant_phone";
					break;

				case EMAIL:
					drawableIcon = "ic_merchant_email";
					break;
			}
		}
		
		holder.text.setText(strTitle);
		
		// The icon name is turned into a resource id and loaded through the image loader's
		// drawable scheme with the in-memory cache options; a key outside the four cases leaves
		// the name empty, and getIdentifier then yields 0.
		String drawableUri = "drawable://" + mContext.getResources().getIdentifier(drawableIcon, "drawable", mContext.getPackageName());
	    mImageLoader.displayImage(drawableUri, holder.imgInfo, uilOptions);
		
		return view;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		View view;
		
		if (convertView == null) {
			holder = new HeaderViewHolder();		
			view = inflater.inflate(R.layout.dealer_list_row_header, parent, false);
			holder.text1 = (TextView) view.findViewById(R.id.text1);
			
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (HeaderViewHolder) view.getTag();
		}
		
		// The header shows the label of the section that contains this position.
		String headerTitle = sectionsStrings[getSectionForPosition(position)];
		
		holder.text1.setText(String.valueOf(headerTitle));		
		
		return view;
	}
	
	
	@Override
	public long getHeaderId(int position) {
		// Using the section index as the header id makes every row of one run share a single
		// sticky header.
		return getSectionForPosition(position);
	}

	
	@Override
	public int getPositionForSection(int section) {
		// Out-of-range sections are clamped: with three sections, 5 maps to section 2 and -1 to
		// section 0.
		if (section >= sectionIndices.length) {
            section = sectionIndices.length - 1;
        } else if (section < 0) {
            section = 0;
        }
        
        return sectionIndices[section];
	}

	
	@Override
	public int getSectionForPosition(int position) {
		// Returns the section just before the first start greater than the position. With starts
		// [0, 3], position 2 stops at i = 1 and gives 0; position 5 passes every start and gives
		// the last section, 1.
		for (int i = 0; i < sectionIndices.length; i++) {
            if (position < sectionIndices[i]) {
                return i - 1;
            }
        }
        
        return sectionIndices.length - 1;
	}

	
	@Override
	public Object[] getSections() {
		return sectionsStrings;
	}

	
	public int getSectionStart(int position) {
		return getPositionForSection( getSectionForPosition(position) );
	}

	
	/**
	 * Order matters: the labels are read through the new indices, and both arrays must be ready
	 * before notifyDataSetChanged makes the list call getView and getHeaderView.
	 */
	public void setDealerDetailInfos(ArrayList<DealerDetailInfo> dealers) {
		mDealerDetailInfos = dealers;
		sectionIndices = getSectionIndices();
		sectionsStrings = getStartingLetters();
		
		notifyDataSetChanged();
	}

	
	private String getCustomTitle(DealerDetailInfo dealerDetailInfo) {
		String result = "";
		
		if (dealerDetailInfo.key == DealerDetailInfo.KeyTypeEnum.DEAL) {
			result = mContext.getString(R.string.lbl_deals);
		} else {
			result = mContext.getString(R.string.lbl_infos);
		};
		
		return result;
	}

	class ViewHolder {
		TextView text;
		ImageView imgInfo;
	}

	class HeaderViewHolder {
		TextView text1;
	}
	
}
