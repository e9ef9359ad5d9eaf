/*
 * Shows one deal in a dialog-style fragment with its title, optional dealer, end date, HTML
 * description, image pager, remaining stock and one action button that books a free coupon or
 * starts payment for a paid one. A factory stores the context, the deal id and image-loader
 * options. onCreateView binds the views and, if the host activity reports its services as
 * connected, starts LoadDataTask. That task refetches the deal by id, gathers image URLs and
 * checks availability in the background, then fills the views and sets the button. A button tap
 * leads to saveCoupon, or to callPaymentCard and then onActivityResult and saveCouponBuy; Utility
 * reports back through onComplete or onFailure, and a successful save reruns the availability
 * check in RefreshCouponButton.
 */
package it.telsaro.junno.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.parse.ParseGeoPoint;
import com.viewpagerindicator.UnderlinePageIndicator;

import de.greenrobot.event.EventBus;

import it.telsaro.junno.R;
import it.telsaro.junno.activity.BaseActivity;
import it.telsaro.junno.activity.PaymentActivity;
import it.telsaro.junno.adapter.DealerImagesPagerAdapter;
import it.telsaro.junno.analytics.AnalyticsCore;
import it.telsaro.junno.core.Utility;
import it.telsaro.junno.core.WutApplication;
import it.telsaro.junno.model.Banner;
import it.telsaro.junno.model.Category;
import it.telsaro.junno.model.CheckCouponAvailability;
import it.telsaro.junno.model.Deal;
import it.telsaro.junno.model.Dealer;
import it.telsaro.junno.model.OfferDeal;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Timer;

/**
 * Implements Utility.ParseInterface so that Utility's save calls can report back here through
 * onComplete and onFailure, each with a tag string.
 */
public class DealDetailFragment extends DialogFragment implements Utility.ParseInterface {

    private static final String TAG = "DealDetailFragment";

    /**
     * Request code given to startActivityForResult for the payment screen and matched again in
     * onActivityResult.
     */
    public static final int PAYMENT_REQUEST = 88;


    ImageView ic_close = null;
    Timer bannerTimer = null;

    int mMinSectionBannerPriorityType = Banner.PRIORITY_GOLD;

    int mMaxSectionBannerPriorityType = Banner.PRIORITY_GOLD;


    boolean mCenterMyLocationFirstTime = true;

    /**
     * Set in LoadDataTask.onPreExecute and cleared at the end of its onPostExecute. While it is
     * true, loadData starts nothing, so a refresh event that arrives during a load is dropped, not
     * queued.
     */
    boolean isLoading = false;

    /**
     * Search radius used when the center comes from the device location (see updateMyLocation);
     * the preference path reads its own radius instead.
     */
    double mDefaultRadius = 100;

    /**
     * Filled by the factories. When the fragment was built with the no-argument constructor it is
     * null, and onCreateView falls back to the application context.
     */
    private Context mContext;

    BaseActivity mBaseActivity;
    ImageLoader mImageLoader;
    DisplayImageOptions uilOptions;
    AnimateDisplayListener mAnimateListener;
    LoadDataTask mLoadDataTask;

    /**
     * Drives the reload: LoadDataTask fetches by this id and overwrites mDeal, mDealer and
     * mCategory from its background thread.
     */
    String mDealObjectId;
    Deal mDeal;
    Dealer mDealer;
    Category mCategory;

    ArrayList<Banner> mBanners;
    String mFragmentTitle;
    boolean mShowDealer;

    /**
     * Center of the search area, taken from the device location or from stored preferences; see
     * loadData.
     */
    double mCenterLatitude;
    double mCenterLongitude;
    double mCenterPointRadius;
    ParseGeoPoint mCenterPoint;

    TextView mTxtDealerTitle;
    TextView mTxtDealDescription;
    ImageView mBannerImage;
    RelativeLayout mBannerContainer;
    TextView dealTitle, dealValidity, dealDisp;
    LinearLayout dispContainer;
    ViewPager mPager;
    UnderlinePageIndicator mPagerIndicator;
    ProgressBar mProgressBar;
    ImageView mImgPlaceholderMacrocategory;
    RelativeLayout mBkgDealMain;

    View deal_detail;

    RelativeLayout mLoading;

    Button mBtnSaveCoupon;

    DealerImagesPagerAdapter mDealImagesPagerAdapter;
    /**
     * Built by refreshOptionMenu, and only once both deal and dealer are known. Until then it is
     * null, and shareContent sends it unchanged.
     */
    String mShareString;

    Banner mInLineBanner;

    /**
     * No-argument constructor that the fragment framework needs to re-instantiate the class.
     * Fields set by the factories stay at their defaults on this path.
     */
    public DealDetailFragment() {

    }

    /**
     * Factory for when only the id is known: deal and dealer start null and the title empty, and
     * all of them come from LoadDataTask.
     */
    public static DealDetailFragment newInstance(Context context, String dealObjectId, boolean showDealer) {
        DealDetailFragment fragment = new DealDetailFragment();
        fragment.mContext = context;
        fragment.mDealObjectId = dealObjectId;
        fragment.mDeal = null;
        fragment.mDealer = null;
        fragment.mShowDealer = showDealer;
        fragment.mFragmentTitle = "";
        // Setup uil.
        fragment.mImageLoader = ImageLoader.getInstance();
        // Caches in memory only, decodes to RGB_565 (2 bytes per pixel instead of 4 for
        // ARGB_8888), scales to the exact view size and shows a tile stub while loading.
        fragment.uilOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(false).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY).showStubImage(R.drawable.bkg_tile_fake).build();
        fragment.mAnimateListener = new AnimateDisplayListener();
        return fragment;
    }

    /**
     * Takes its id and title from the deal argument; the id still causes a full reload in
     * LoadDataTask.
     */
    public static DealDetailFragment newInstance(Context ctx, Category category, Dealer dealer, Deal deal, boolean showDealer) {
        DealDetailFragment fragment = new DealDetailFragment();
        fragment.mContext = ctx;
        fragment.mCategory = category;
        fragment.mDeal = deal;
        fragment.mDealer = dealer;
        fragment.mShowDealer = showDealer;
        fragment.mDealObjectId = deal.objectId;
        fragment.mFragmentTitle = deal.title;
        // Setup uil.
        fragment.mImageLoader = ImageLoader.getInstance();
        fragment.uilOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(false).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY).showStubImage(R.drawable.bkg_tile_fake).build();
        fragment.mAnimateListener = new AnimateDisplayListener();
        return fragment;
    }

    /**
     * Takes the dealer from the deal itself and leaves the category null. The category arrives
     * only when the reload by deal.objectId supplies one.
     */
    public static DealDetailFragment newInstance(Context context, Deal deal, boolean showDealer) {
        DealDetailFragment fragment = new DealDetailFragment();
        fragment.mContext = context;
        fragment.mDeal = deal;
        fragment.mDealer = deal.dealer;
        fragment.mShowDealer = showDealer;
        // Setup uil.
        fragment.mImageLoader = ImageLoader.getInstance();
        fragment.uilOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(false).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY).showStubImage(R.drawable.bkg_tile_fake).build();
        fragment.mAnimateListener = new AnimateDisplayListener();

        fragment.mDealObjectId = deal.objectId;
        fragment.mFragmentTitle = deal.title;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with no parent, so the root's layout params are not applied against a
        // container; the window decides the size.
        View view = inflater.inflate(R.layout.deal_new_detail, null);

        setStyle(0, android.R.style.Theme_Holo_Dialog_NoActionBar);

        // getDialog() returns null when the fragment is added as ordinary content rather than
        // shown as a dialog. The catch lets the view still be built in that case.
        try {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mContext == null) {
            mContext = getActivity().getApplicationContext();
        }
        // The cast requires the host activity to be a BaseActivity; it is used for navigation,
        // location, share text and the services check.
        mBaseActivity = (BaseActivity) getActivity();

        // At this point the share text can only be built when a factory passed both deal and
        // dealer; the by-id path builds it after loading.
        refreshOptionMenu();

        mLoading = (RelativeLayout) view.findViewById(R.id.loading);

        // Tapping the dealer row opens the dealer detail through mDealer.objectId, so it depends
        // on mDealer having been set by a factory or by the load.
        if (mShowDealer) {
            RelativeLayout dealerContainer = (RelativeLayout) view.findViewById(R.id.dealerContainer);
            dealerContainer.setVisibility(View.VISIBLE);
            dealerContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBaseActivity.addContent(DealerDetailFragment.newInstance(mContext, mDealer.objectId));
                    dismiss();
                }
            });
            // Bound only when the dealer row is shown; LoadDataTask writes to it under the same
            // mShowDealer check.
            mTxtDealerTitle = (TextView) view.findViewById(R.id.dealerTitle);
        } else {
            RelativeLayout dealerContainer = (RelativeLayout) view.findViewById(R.id.dealerContainer);
            dealerContainer.setVisibility(View.GONE);
        }

        dealTitle = (TextView) view.findViewById(R.id.dealTitle);
        // Shows the title known at construction, which is empty for the by-id factory until the
        // load finishes.
        dealTitle.setText(mFragmentTitle);
        mTxtDealDescription = (TextView) view.findViewById(R.id.dealDescription);
        dealValidity = (TextView) view.findViewById(R.id.dealValidity);
        dealDisp = (TextView) view.findViewById(R.id.dealDisp);
        dispContainer = (LinearLayout) view.findViewById(R.id.dispContainer);
        mImgPlaceholderMacrocategory = (ImageView) view.findViewById(R.id.placeholderMacrocategory);

        mPager = (ViewPager) view.findViewById(R.id.pager);
        mPagerIndicator = (UnderlinePageIndicator) view.findViewById(R.id.indicator);
        // Starts with no images; LoadDataTask hands it the URL list once the fetch is done.
        mDealImagesPagerAdapter = new DealerImagesPagerAdapter(mContext);
        mPager.setAdapter(mDealImagesPagerAdapter);
        mPagerIndicator.setViewPager(mPager);

        mBtnSaveCoupon = (Button) view.findViewById(R.id.btnSave);
        mBtnSaveCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is saved or bought before the deal has loaded. Any non-zero price goes
                // through the payment activity, and only price exactly 0 is saved directly as a
                // free coupon.
                if (mDeal == null) {
                    return;
                }
                if (mDeal.price != 0) {
                    callPaymentCard();
                } else {
                    saveCoupon();
                }
            }
        });

        // Replaces the listener the factory created, so a listener also exists when the fragment
        // came from the no-argument constructor.
        mAnimateListener = new AnimateDisplayListener();
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        deal_detail = view.findViewById(R.id.deal_detail);

        ic_close = (ImageView) view.findViewById(R.id.ic_close);

        ic_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        mBkgDealMain = (RelativeLayout) view.findViewById(R.id.dealContainer);

        //Share button
        ImageButton mShareButton = (ImageButton) view.findViewById(R.id.btnShare);
        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareContent();
            }
        });

        // Without connected services nothing loads. The button still returns early as long as
        // mDeal is null.
        if (mBaseActivity.servicesConnected()) {
            loadData();
        }

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Clears any overlay left visible before the fragment was paused, for example after
        // returning from another activity.
        hideLoading();
        // Registered on each resume and unregistered on each pause, so push refresh events arrive
        // only while the fragment is in the foreground.
        EventBus.getDefault().register(this);

    }

    private void updateMyLocation() {
        // Asks the base activity for the current location. The radius is then fixed to
        // mDefaultRadius, that is 100.
        Location location = mBaseActivity.getMyLocationAndUpdateit();

        mCenterLatitude = location.getLatitude();
        mCenterLongitude = location.getLongitude();
        mCenterPointRadius = mDefaultRadius;
        mCenterPoint = new ParseGeoPoint(mCenterLatitude, mCenterLongitude);
    }

    /**
     * Picks the search center and starts a load unless one is already running. MODE_MULTI_PROCESS
     * makes the preferences reread from storage. Coordinates are stored as strings, so a missing
     * key parses from "0" to 0.0, giving center (0, 0) with radius 0; a malformed string throws
     * NumberFormatException.
     */
    private void loadData() {
        if (!isLoading) {
            SharedPreferences myPrefs = mContext.getSharedPreferences("userPreferences", Context.MODE_MULTI_PROCESS);
            boolean isMyPlace = myPrefs.getBoolean("myLocationPreference", false);

            if (isMyPlace) {
                updateMyLocation();
            } else {
                mCenterLatitude = Double.valueOf(myPrefs.getString("mCenterLatitude", "0"));
                mCenterLongitude = Double.valueOf(myPrefs.getString("mCenterLongitude", "0"));
                mCenterPointRadius = Double.valueOf(myPrefs.getString("mCenterPointRadius", "0"));
                mCenterPoint = new ParseGeoPoint(mCenterLatitude, mCenterLongitude);
            }

            // A new task is created on each call because an AsyncTask instance can execute only
            // once. The field is kept so that onDestroy can cancel it.
            mLoadDataTask = new LoadDataTask();
            mLoadDataTask.execute();
        }
    }

    /**
     * Fills the share template: #1# becomes the deal title, #2# the dealer title, #3# the dealer
     * address, and #4# and #5# two more resource strings. String.replace swaps every occurrence,
     * so a template "#1# at #2#" with deal "Pizza" and dealer "Roma" gives "Pizza at Roma". The
     * result is also handed to the base activity.
     */
    private void refreshOptionMenu() {
        if (mDeal != null && mDealer != null) {
            mShareString = mContext.getString(R.string.share_string_deal);
            mShareString = mShareString.replace("#1#", mDeal.title);
            mShareString = mShareString.replace("#2#", mDealer.title);
            mShareString = mShareString.replace("#3#", Utility.getDealerAddress(mDealer));
            mShareString = mShareString.replace("#4#", mContext.getString(R.string.wut_on_playstore));
            mShareString = mShareString.replace("#5#", mContext.getString(R.string.wut_on_appstore));

            mBaseActivity.setShareText(mShareString);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        // cancel(true) interrupts the background work. A cancelled task gets onCancelled instead
        // of onPostExecute, so the views are not touched after destruction.
        super.onDestroy();
        if (mLoadDataTask != null) {
            mLoadDataTask.cancel(true);
        }
    }

    /**
     * EventBus delivers to this method by its onEvent name and its parameter type. A push saying
     * the deal content changed triggers a fresh load.
     */
    public void onEvent(BaseActivity.PushReceivedRefershContentDeal event) {
        if (mBaseActivity.servicesConnected()) {
            loadData();
        }
    }

    /**
     * Free-coupon path. A logged-in user gets the overlay, and Utility.saveCoupon reports back
     * through onComplete or onFailure. Otherwise a dialog offers login, whose positive button
     * dismisses this dialog and swaps the main content to the login fragment.
     */
    private void saveCoupon() {
        if (Utility.isUserLogged()) {
            showLoading();
            Utility.saveCoupon(mDeal, mDealer, this);
        } else {

            AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
            adb.setTitle(mContext.getString(R.string.dialog_login_required_title));
            adb.setMessage(mContext.getString(R.string.dialog_login_required_message));
            adb.setPositiveButton(mContext.getString(R.string.dialog_login_required_positive_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LoginFragment fragment = LoginFragment.newInstance(mContext);
                    if (fragment != null) {
                        dismiss();
                        mBaseActivity.replaceContent(fragment);
                    }

                }
            });
            adb.setNegativeButton(mContext.getString(R.string.dialog_login_required_negative_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            adb.show();
        }
        Toast.makeText(getActivity(), "saveCoupon", Toast.LENGTH_LONG);
    }

    /**
     * Runs after a payment that succeeded. It shows the success dialog at once and then records
     * the purchase of paymentedQuantity coupons for mDeal and mDealer; the outcome comes back
     * through onComplete or onFailure.
     */
    private void saveCouponBuy(Object response, Deal paymentedDeal, Dealer paymentedDealer, int paymentedQuantity) {
        if (Utility.isUserLogged()) {
            showLoading();
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
            alertDialogBuilder.setTitle(mContext.getString(R.string.dialog_buy_success_title));
            alertDialogBuilder.setMessage(mContext.getString(R.string.dialog_buy_success_message));
            alertDialogBuilder.setPositiveButton(mContext.getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            Utility.saveCouponBuy(response, mDeal, mDealer, paymentedQuantity, this);
        } else {

            AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
            adb.setTitle(mContext.getString(R.string.dialog_login_required_title));
            adb.setMessage(mContext.getString(R.string.dialog_login_required_message));
            adb.setPositiveButton(mContext.getString(R.string.dialog_login_required_positive_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LoginFragment fragment = LoginFragment.newInstance(mContext);

                    if (fragment != null) {
                        dismiss();
                        mBaseActivity.replaceContent(fragment);
                    }

                }
            });
            adb.setNegativeButton(mContext.getString(R.string.dialog_login_required_negative_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            adb.show();
        }
    }

    /**
     * The loading overlay and the progress bar stay until onActivityResult, which hides both.
     */
    private void callPaymentCard() {
        // Needs a logged-in user. The deal goes to PaymentActivity as an extra, so Deal must be
        // Serializable or Parcelable. The answer arrives in onActivityResult under
        // PAYMENT_REQUEST.
        if (Utility.isUserLogged()) {
            showLoading();
                Intent i = new Intent(getActivity(), PaymentActivity.class);
                i.putExtra("title", mDeal.title);
                i.putExtra("deal", mDeal);
                startActivityForResult(i, PAYMENT_REQUEST);
                mProgressBar.setVisibility(View.VISIBLE);
                Log.i(TAG, "callPaymentCard-callPaymentCard-callPaymentCard");
        } else {
            AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
            adb.setTitle(mContext.getString(R.string.dialog_login_required_title));
            adb.setMessage(mContext.getString(R.string.dialog_login_required_message));
            adb.setPositiveButton(mContext.getString(R.string.dialog_login_required_positive_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LoginFragment fragment = LoginFragment.newInstance(mContext);

                    if (fragment != null) {
                        dismiss();
                        mBaseActivity.replaceContent(fragment);
                    }

                }
            });
            adb.setNegativeButton(mContext.getString(R.string.dialog_login_required_negative_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            adb.show();
        }
    }

    /**
     * The tag is compared without regard to case, and other tags are ignored. After a save the
     * overlay stays up until RefreshCouponButton hides it when it finishes.
     */
    @Override
    public void onComplete(String tag) {
        if (tag.equalsIgnoreCase("savecoupon")) {
            RefreshCouponButton refreshCouponButton = new RefreshCouponButton();
            refreshCouponButton.execute();
        }
    }

    /**
     * Hides the overlay for any tag, but shows the failure toast only for a coupon save.
     */
    @Override
    public void onFailure(String tag) {
        hideLoading();
        if (tag.equalsIgnoreCase("savecoupon")) {
            Toast.makeText(mContext, "Salvataggio fallito", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Mostra rotella di caricamento
     */
    private void showLoading() {
        mLoading.setVisibility(View.VISIBLE);
    }

    /**
     * Nasconde rotella di caricamento.
     */
    private void hideLoading() {
        mLoading.setVisibility(View.GONE);
    }

    /**
     * Sends mShareString as plain text through the system chooser, so the user picks the target
     * app.
     */
    private void shareContent() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, mShareString);
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, "Share with"));
    }

    /**
     * Hides the overlay and the progress bar for every result, including requests other than
     * payment. A payment result other than RESULT_OK, such as a cancel, closes this dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        hideLoading();
        mProgressBar.setVisibility(View.GONE);
        if (requestCode == PAYMENT_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // getIntExtra defaults to 0, so a missing value or any value other than 1 skips
                // the save and leaves the dialog open.
                if (data.getExtras().containsKey("result") && data.getIntExtra("result", 0) == 1) {
                    // The charge response, deal and quantity are read from static fields on the
                    // application class, not from the returned intent.
                    Object obj = WutApplication.responseCharge;
                    Deal deal = WutApplication.deal;
                    int quantity = WutApplication.quantity;

                    saveCouponBuy(obj, deal, deal.dealer, quantity);
                }

            } else {
                DealDetailFragment.this.dismiss();
            }
        }
    }

    /**
     * Runs the availability check again after a save, so the stock count and button reflect the
     * new purchase.
     */
    private class RefreshCouponButton extends AsyncTask<Void, Void, Boolean> {

        CheckCouponAvailability checkCouponAvailability;

        @Override
        protected Boolean doInBackground(Void... voids) {
            Boolean result;

            try {
                checkCouponAvailability = Utility.checkCoupon(mDeal);
                result = true;
            } catch (Exception ex) {
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            hideLoading();

            if (aBoolean) {

                if (checkCouponAvailability.isDealOutOfDate) {
                    dispContainer.setVisibility(View.INVISIBLE);
                    mBtnSaveCoupon.setText(mContext.getString(R.string.coupon_expired));
                    mBtnSaveCoupon.setEnabled(false);
                } else {

                    String btnText;

                    // Remaining stock is the total minus the coupons already sold. For example 50
                    // - 48 = 2 shows the book or buy text, while 50 - 50 = 0 shows the save text
                    // and hides the count.
                    int dispValue = checkCouponAvailability.couponAvailabilityNumber - checkCouponAvailability.numberOfCouponsAlreadyBought;

                    if (dispValue > 0) {
                        btnText = mContext.getString(mDeal.price == 0 ? R.string.coupon_book : R.string.coupon_buy_now);
                    } else {
                        btnText = mContext.getString(R.string.coupon_save);
                        dispContainer.setVisibility(View.INVISIBLE);
                    }

                    dealDisp.setText(String.valueOf(dispValue));

                    // The per-user limit is maxCouponPerUser while stock remains, and 1 otherwise.
                    // With a limit of 3 and 1 bought, toBuyValue is 2: the #1 in the
                    // remaining-text is replaced with 2 and the button stays enabled. With 3
                    // bought, the button shows the no-more text and is disabled.
                    if (Utility.isUserLogged()) {
                        int couponsPerUser = 1;
                        if (dispValue > 0) {
                            couponsPerUser = checkCouponAvailability.maxCouponPerUser;
                        }
                        if (checkCouponAvailability.numberOfCouponsBoughtByMe < couponsPerUser) {
                            int toBuyValue = couponsPerUser - checkCouponAvailability.numberOfCouponsBoughtByMe;
                            if (toBuyValue > 0) {
                                btnText += mContext.getString(R.string.coupon_remaining).replace("#1", String.valueOf(toBuyValue));
                                mBtnSaveCoupon.setEnabled(true);
                            } else {
                                mBtnSaveCoupon.setEnabled(false);
                            }

                            mBtnSaveCoupon.setText(btnText);
                        } else {
                            btnText = mContext.getString(R.string.coupon_expired_nomore);
                            mBtnSaveCoupon.setText(btnText);
                            mBtnSaveCoupon.setEnabled(false);
                        }
                    } else {
                        mBtnSaveCoupon.setText(btnText);
                        mBtnSaveCoupon.setEnabled(true);
                    }
                }

                // Any disabled state fades the background over 1000 ms. The cast requires the
                // dealContainer background in the layout to be a TransitionDrawable.
                if (!mBtnSaveCoupon.isEnabled()) {
                    ((TransitionDrawable)mBkgDealMain.getBackground()).startTransition(1000);
                }
            }
        }
    }

    /**
     * Reloads the deal, its dealer and its category, collects the image URLs and checks
     * availability off the UI thread, then fills the views on the UI thread.
     */
    private class LoadDataTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Filled in the background and handed to the pager adapter only in onPostExecute.
         */
        ArrayList<String> urls = new ArrayList<String>();
        CheckCouponAvailability checkCouponAvailability;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before the background work starts, so the flag is set before a
            // second loadData can test it. The details stay hidden behind the progress bar.
            isLoading = true;
            mProgressBar.setVisibility(View.VISIBLE);
            deal_detail.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Boolean result = true;
            OfferDeal res;

            // Every factory sets an id, so the deal is normally fetched again. With an empty id
            // the objects passed in are kept.
            if (!TextUtils.isEmpty(mDealObjectId)) {
                res = Utility.getOfferDealById(mDealObjectId);
                mDeal = res.deal;
                mDealer = res.dealer;
                mCategory = res.category;
            }

            // Checked between the fetch and the URL collection so that a cancelled task does no
            // further work.
            if (isCancelled()) {
                return false;
            }

            if (mDeal != null) {
                // The deal's own image list is preferred, and a URL that throws is skipped.
                // Without images a single URL is built from the base-URL resource plus
                // mDeal.locandina.
                if (mDeal.images != null && mDeal.images.size() > 0) {
                    for (int i = 0; i < mDeal.images.size(); i++) {
                        try {
                            urls.add(mDeal.images.get(i).getUrl());
                        } catch (Exception e) {
                        }
                    }
                } else {
                    urls.add(mContext.getString(R.string.img_base_url) + mDeal.locandina);
                }

                // Runs only when a deal exists, so checkCouponAvailability stays null otherwise.
                checkCouponAvailability = Utility.checkCoupon(mDeal);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            if (aBoolean) {

                // A missing dealer is treated as a network failure: a message is shown and the
                // dialog closes.
                if (mDealer == null) {
                    Utility.showMessageForNetworkError(mContext);
                    dismiss();
                    return;
                } else {

                    // Builds the share text again now that fetched data is present, and takes the
                    // title from the fetched deal.
                    if (!TextUtils.isEmpty(mDealObjectId)) {
                        refreshOptionMenu();
                        mFragmentTitle = mDeal.title;
                    }

                    if (mShowDealer) {
                        mTxtDealerTitle.setText(mDealer.title);
                    }

                    dealTitle.setText(mDeal.title);

                    // Data validità
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                    // Uses day/month/four-digit-year in the device's default locale and time zone.
                    String formattedDate = sdf.format(mDeal.availabilityEndDate);
                    dealValidity.setText(formattedDate);

                    // The description is stored as HTML and rendered as styled text.
                    mTxtDealDescription.setText(Html.fromHtml(mDeal.infos));

                    if (mCategory != null && mCategory.macroCategoryFiles != null) {
                        String fname;
                        if (!TextUtils.isEmpty(mCategory.macroCategoryFiles.defaultImage)) {
                            fname = mCategory.macroCategoryFiles.defaultImage.replace(".png", "");
                        } else {
                            fname = mCategory.macroCategoryFiles.imageIcon.replace(".png", "");
                        }
                        String uri = "drawable://" + mContext.getResources().getIdentifier(fname, "drawable", mContext.getPackageName());
                        mImageLoader.displayImage(uri, mImgPlaceholderMacrocategory, uilOptions, mAnimateListener);
                    }

                    mDealImagesPagerAdapter.setImagesUrl(urls);
                    // The page indicator appears only with two or more images.
                    if (urls.size() > 1) {
                        mPagerIndicator.setVisibility(View.VISIBLE);
                        mPagerIndicator.setSelectedColor(mContext.getResources().getColor(R.color.highlighted_text));
                        mPagerIndicator.setFades(false);
                    } else {
                        mPagerIndicator.setVisibility(View.GONE);
                    }

                    mProgressBar.setVisibility(View.GONE);
                    deal_detail.setVisibility(View.VISIBLE);

                    // Resets the pager and the indicator to the first image after the new list is
                    // set.
                    mPager.setCurrentItem(0);
                    mPagerIndicator.setCurrentItem(0);

                    // The same button logic as RefreshCouponButton.onPostExecute; a change to one
                    // should be mirrored in the other so the two stay alike.
                    int dispValue = checkCouponAvailability.couponAvailabilityNumber - checkCouponAvailability.numberOfCouponsAlreadyBought;

                    if (checkCouponAvailability.isDealOutOfDate) {
                        dispContainer.setVisibility(View.INVISIBLE);
                        mBtnSaveCoupon.setText(mContext.getString(R.string.coupon_expired));
                        mBtnSaveCoupon.setEnabled(false);
                    } else {
                        String btnText;

                        if (dispValue > 0) {
                            if (mDeal.price == 0) {
                                btnText = mContext.getString(R.string.coupon_book);
                            } else {
                                btnText = mContext.getString(R.string.coupon_buy_now);
                            }
                        } else {
                            btnText = mContext.getString(R.string.coupon_save);
                            dispContainer.setVisibility(View.INVISIBLE);
                        }

                        dealDisp.setText(String.valueOf(dispValue));

                        if (Utility.isUserLogged()) {
                            int couponsPerUser = 1;
                            if (dispValue > 0) {
                                couponsPerUser = checkCouponAvailability.maxCouponPerUser;
                            }
                            if (checkCouponAvailability.numberOfCouponsBoughtByMe < couponsPerUser) {
                                int toBuyValue = couponsPerUser - checkCouponAvailability.numberOfCouponsBoughtByMe;
                                if (toBuyValue > 0) {
                                    btnText += mContext.getString(R.string.coupon_remaining).replace("#1", String.valueOf(toBuyValue));
                                    mBtnSaveCoupon.setEnabled(true);
                                } else {
                                    mBtnSaveCoupon.setEnabled(false);
                                }

                                mBtnSaveCoupon.setText(btnText);
                            } else {
                                btnText = mContext.getString(R.string.coupon_expired_nomore);
                                mBtnSaveCoupon.setText(btnText);
                                mBtnSaveCoupon.setEnabled(false);
                            }
                        } else {
                            mBtnSaveCoupon.setText(btnText);
                            mBtnSaveCoupon.setEnabled(true);
                        }
                    }

                    if (!mBtnSaveCoupon.isEnabled()) {
                        ((TransitionDrawable)mBkgDealMain.getBackground()).startTransition(1000);
                    }

                    // The deal view is tracked only after the views were filled successfully.
                    AnalyticsCore.trackDeal(mContext, mDeal.title);
                }
            }

            // Cleared whether or not the fill succeeded, so a later refresh event can start a new
            // load.
            isLoading = false;
        }
    }

    /**
     * Static, so it holds no reference to the fragment. On success it fades the image in and sets
     * the view height to keep the bitmap's aspect ratio at the view's current width.
     */
    private static class AnimateDisplayListener extends SimpleImageLoadingListener {

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            super.onLoadingFailed(imageUri, view, failReason);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            ImageView imageView = (ImageView) view;
            if (loadedImage != null) {
                FadeInBitmapDisplayer.animate(imageView, 1000);
                // With a view 300 wide and a 600x400 bitmap the ratio is 0.5, so the height
                // becomes 200. A view not yet laid out has width 0, which gives height 0.
                double ratio = (double) imageView.getWidth() / (double) loadedImage.getWidth();
                imageView.getLayoutParams().height = (int) (loadedImage.getHeight() * ratio);
            }
        }
    }
}
