/*
 * Shows the deals returned by Utility.getDealForUserMerchant. When
 * Utility.getDealerForUserMerchant returns a dealer, it also shows the MENU_MY_SHOP menu, and that
 * menu's OpenDealerDetail event opens the dealer's detail. onCreateView binds the views and starts
 * LoadDataTask, which fetches both in the background and fills the list on the UI thread. Events
 * arrive only between onResume and onPause.
 */
package it.telsaro.junno.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.parse.ParseUser;

import de.greenrobot.event.EventBus;

import it.telsaro.junno.R;
import it.telsaro.junno.activity.BaseActivity;
import it.telsaro.junno.adapter.CouponDealListAdapter;
import it.telsaro.junno.core.Utility;
import it.telsaro.junno.model.Deal;
import it.telsaro.junno.model.Dealer;

import java.util.List;

public class CouponDealListFragment extends BaseFragment
{
    private Context mContext;

    /*******************************/
    //BaseActivity for control Util Methods.
    /*******************************/
    private BaseActivity mBaseActivity;
    
    /**
     * Static, so one title is shared by every instance and overwritten by each newInstance call;
     * onResume reapplies it.
     */
    private static String mFragmentTitle;
    /*******************************/
    //Coupon attribute for control inflate items.
    /*******************************/
	private CouponDealListAdapter couponDealListAdapter = null;
    private ListView couponDealList = null;
	private List<Deal> dealList = null;
    private ProgressBar couponProgressBar = null;
    private TextView couponMessage = null;
	Dealer mDealer = null;

	//Builder of Fragment.
    public static CouponDealListFragment newInstance(Context context)
    {
    	CouponDealListFragment f = new CouponDealListFragment();
    	
		f.mContext = context;
    	mFragmentTitle = context.getString(R.string.lbl_coupon_merchant);
		f.getFragmentActionBar().setTitle(mFragmentTitle);

        return f;
    }
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        View view = inflater.inflate(R.layout.coupon_deal_list, null);
        
        if(mContext==null){
        	mContext =  getActivity().getApplicationContext();
        }

        mBaseActivity = (BaseActivity) getActivity();
        // Menu type 0 holds until the dealer is known; onPostExecute and onResume switch to
        // MENU_MY_SHOP once mDealer is non-null.
        mBaseActivity.setOptionMenu(0);
        getFragmentActionBar().setMenuType(0);
        
        couponMessage = (TextView)view.findViewById(R.id.couponMessage);
		couponDealList = (ListView)view.findViewById(R.id.couponDealList);
        couponProgressBar = (ProgressBar)view.findViewById(R.id.couponProgressBar);

        loadData();

        return view;
    }

	@Override
    public void onResume(){
		super.onResume();
		// Registering here and unregistering in onPause limits event delivery to the resumed
		// fragment; onResume runs after onCreateView, so mBaseActivity is already set.
		EventBus.getDefault().register(this);

        getFragmentActionBar().setTitle(mFragmentTitle);

        if(mDealer!=null){
            mBaseActivity.setOptionMenu(BaseActivity.MENU_MY_SHOP);
            getFragmentActionBar().setMenuType(BaseActivity.MENU_MY_SHOP);
        }else{
            mBaseActivity.setOptionMenu(0);
            getFragmentActionBar().setMenuType(0);
        }
	}

	@Override
    public void onPause(){
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

    /*******************************/
    //LoadData.
    /*******************************/
    private void loadData(){
    	new LoadDataTask().execute();
    }
    
    private class LoadDataTask extends AsyncTask<Void, Void, Boolean>
    {
        public LoadDataTask()
        {
        }
        
        @Override
		protected void onPreExecute()
        {
            super.onPreExecute();
            Utility.log(LoadDataTask.class.getSimpleName() + " onPreExecute 1");
            // Runs on the UI thread before the fetch and hides the list behind the progress bar
            // until onPostExecute swaps them back.
            couponDealList.setVisibility(View.GONE);
            couponProgressBar.setVisibility(View.VISIBLE);
            Utility.log(LoadDataTask.class.getSimpleName() + " onPreExecute 2");
        }
        
		@Override
		protected Boolean doInBackground(Void... params)
		{
            Utility.log(LoadDataTask.class.getSimpleName() + " doInBackground 1");
            // result is never changed, so onPostExecute fills the list after every fetch.
            final boolean result = true;

			// Retrieve current user from Parse.com
            ParseUser.getCurrentUser();

			// Both fetches run on the worker thread and write fields that onPostExecute and
			// onEvent read on the UI thread; mDealer stays null when no dealer is returned, which
			// keeps the menu at type 0.
			dealList = Utility.getDealForUserMerchant();

			mDealer = Utility.getDealerForUserMerchant();

            Utility.log(LoadDataTask.class.getSimpleName() + " doInBackground 2");
			return result;
		}
		
        @Override
        protected void onPostExecute(Boolean result) 
        {
            super.onPostExecute(result);
            
            Utility.log(LoadDataTask.class.getSimpleName() + " onPostExecute 1");
            
            if(result)
            {
                Utility.log(LoadDataTask.class.getSimpleName() + " onPostExecute 2");
                couponDealListAdapter = new CouponDealListAdapter(mContext, mBaseActivity);
            	couponDealListAdapter.setDeals(dealList);
                couponDealList.setAdapter(couponDealListAdapter);
                couponMessage.setVisibility(View.GONE);
                couponDealList.setVisibility(View.VISIBLE);
                couponProgressBar.setVisibility(View.GONE);

                // Menu type MENU_MY_SHOP only when the user has a dealer, 0 otherwise, as in onResume.
                mBaseActivity.setOptionMenu(mDealer != null ? BaseActivity.MENU_MY_SHOP : 0);
                getFragmentActionBar().setMenuType(mDealer != null ? BaseActivity.MENU_MY_SHOP : 0);
            }

            Utility.log(LoadDataTask.class.getSimpleName() + " onPostExecute 3");
        }
    }

    /**
     * EventBus calls this for each OpenDealerDetail posted while the fragment is registered;
     * before LoadDataTask sets mDealer, or when no dealer was found, the event is ignored.
     */
    public void onEvent(BaseActivity.OpenDealerDetail openDealerDetail) {

		if (mDealer != null) {
			mBaseActivity.addContent(DealerDetailFragment.newInstance(mContext, mDealer.objectId));
		}
	}
	
}
