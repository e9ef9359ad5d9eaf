/*
 * Reports screen views to Google Analytics through the application's shared default tracker. Each
 * public method picks a screen name, either a fixed constant or a template from AnalyticsConstants
 * filled with the caller's value, and passes it to a private helper that sets the name and sends
 * one screen-view hit.
 */
package it.telsaro.junno.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.telsaro.junno.core.WutApplication;

public class AnalyticsCore {

	/**
	 * Fetches the tracker from the application singleton on every call, so all hits share one
	 * tracker instance and its settings.
	 */
	private static void track(Context context, String type) {
		Tracker tracker	= WutApplication.getInstance().getDefaultTracker();
		// Sets the library logger to level 0 again before each hit; it has no effect on the hit
		// itself.
		GoogleAnalytics.getInstance(context).getLogger().setLogLevel(0);
		// The screen name stays set on the shared default tracker, so each hit reports whatever
		// name was set last; the hit is a screen view.
		tracker.setScreenName(type);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	public static void trackHome(Context context) {
		track(context, AnalyticsConstants.TRACK_HOME);
	}

	public static void trackAR(Context context) {
		track(context, AnalyticsConstants.TRACK_AR);
	}

	public static void trackCities(Context context) {
		track(context, AnalyticsConstants.TRACK_CITIES);
	}

	public static void trackCredits(Context context) {
		track(context, AnalyticsConstants.TRACK_CREDITS);
	}

	public static void trackSearch(Context context) {
		track(context, AnalyticsConstants.TRACK_SEARCH);
	}

	public static void trackMacrocategory(Context context, String macrocategory) {
		// String.replace is literal, not a regex, so "$1" needs no escaping; "shoes" becomes
		// "macroCategory:/ shoes", and a null argument throws NullPointerException before any hit
		// is sent.
		macrocategory	= AnalyticsConstants.TRACK_MACROCATEGORY.replace("$1", macrocategory);
		track(context, macrocategory);
	}

	public static void trackCategory(Context context, String category) {
		category	= AnalyticsConstants.TRACK_CATEGORY.replace("$1", category);
		track(context, category);
	}

	public static void trackDealer(Context context, String dealer) {
		dealer	= AnalyticsConstants.TRACK_DEALER.replace("$1", dealer);
		track(context, dealer);
	}

	public static void trackDeal(Context context, String deal) {
		deal	= AnalyticsConstants.TRACK_DEAL.replace("$1", deal);
		track(context, deal);
	}

	public static void trackBanner(Context context, String banner) {
		banner	= AnalyticsConstants.TRACK_BANNER.replace("$1", banner);
		track(context, banner);
	}

}
