/*
 * Sets up the process at start. onCreate records the instance for getInstance, starts the Parse
 * client from string resources, and gives the shared image loader default options that cache in
 * memory and on disc. The analytics tracker is built only on its first request. Static fields
 * carry purchase data between screens.
 */
package it.telsaro.junno.core;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;
import com.parse.ParseUser;

import it.telsaro.junno.R;
import it.telsaro.junno.analytics.AnalyticsConstants;
import it.telsaro.junno.model.Deal;

public class WutApplication extends Application {

	/**
	 * Set in onCreate, so getInstance returns null until the Application has been created.
	 */
	private static WutApplication instance;

	// result of the last purchase, read by DealDetailFragment when PaymentActivity returns
	public static Object responseCharge;
	public static Deal deal;
	public static int quantity;

	private Tracker mTracker;

	public static WutApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		// Lets the Parse SDK hand out an anonymous current user when nobody has logged in.
		ParseUser.enableAutomaticUser();
		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.parse_app_id))
				.clientKey(getString(R.string.parse_client_key))
				.server(getString(R.string.parse_server_url))
				.build());

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory()
				.cacheOnDisc()
				.build();
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(options)
				.build());
	}

	/**
	 * Synchronized so that callers on different threads share one tracker rather than each
	 * creating its own.
	 */
	public synchronized Tracker getDefaultTracker() {
		if (mTracker == null) {
			mTracker = GoogleAnalytics.getInstance(this).newTracker(AnalyticsConstants.UA_ANALYTICS);
		}
		return mTracker;
	}
}
