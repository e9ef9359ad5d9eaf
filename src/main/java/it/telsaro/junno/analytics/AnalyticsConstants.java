/*
 * Holds the analytics property id and the screen names that the tracking helpers report; the
 * entries with "$1" are templates whose placeholder is replaced with a caller-supplied value.
 */
package it.telsaro.junno.analytics;

public class AnalyticsConstants {

	public static final String UA_ANALYTICS 		= "UA-00000000-0";
	// Tracker
	public static final String TRACK_HOME			= "homeViewController";
	public static final String TRACK_AR				= "ARViewController";
	public static final String TRACK_CITIES			= "citiesViewController";
	public static final String TRACK_SEARCH			= "searchViewController";
	public static final String TRACK_CREDITS		= "creditsViewController";
	/**
	 * "$1" is replaced literally by AnalyticsCore, so a value "x" reports "macroCategory:/ x".
	 */
	public static final String TRACK_MACROCATEGORY	= "macroCategory:/ $1";
	public static final String TRACK_CATEGORY		= "category:/ $1";
	public static final String TRACK_DEALER			= "dealerDetails:/ $1";
	public static final String TRACK_DEAL			= "dealDetails:/ $1";
	public static final String TRACK_BANNER			= "banner:/ $1";

}
