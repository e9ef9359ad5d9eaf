/*
 * Two Robolectric tests drive FirstLevelActivity against objects that Neighbourhood and Backend
 * put into the backend, with the centre stored by choosePlace before the activity starts. The
 * first submits part of the world's tag in the action-bar search field, opens the listed dealer
 * and deal, then tries a query that matches nothing, closes the field and turns the screen. The
 * second adds places and an offer one degree north of the spot, picks a place in Around, then
 * picks my position with the device at the spot, and checks the stored centre and Home's offers
 * each time. Clicks and queries only post work, so each step is followed by advance or waitUntil
 * on the main looper.
 */
package it.telsaro.junno.fragment;

import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import it.telsaro.junno.R;
import it.telsaro.junno.activity.FirstLevelActivity;
import it.telsaro.junno.testing.Neighbourhood;
import it.telsaro.junno.testing.Screens;

import static it.telsaro.junno.testing.Backend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The menu's search (job 5): the action-bar field finds dealers then deals by tag near the centre;
 * and Around (job 6): the places, a place or my position becomes the centre of Home and the menu.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchAndAroundTest extends BrowseTest {

	@Test
	public void theSearchFieldFindsDealersThenDealsByTagNearbyAndOpensThem() {
		Neighbourhood world = new Neighbourhood();
		String far = unique("Lontano");
		// This dealer carries the same tag but stands one degree of latitude (about 111 km) north,
		// outside the 5 km radius, so the expected rows below list only the world's dealer.
		create("Dealer", "title", far, "pfLocation", geo(world.lat + 1, world.lon), "tags", world.tag, "hidden", false);
		// Written to the preferences before startMain, so the first screens already load around
		// the world's spot.
		choosePlace(unique("Centro"), world.lat, world.lon, 5);
		FirstLevelActivity activity = startMain();
		activity.findViewById(R.id.item_search).performClick();
		// Runs what the click posted, so that the fragment transaction has committed before the
		// content frame is checked.
		advance(0);
		assertTrue(content(activity) instanceof SearchWithoutCategoriesFragment);

		// part of the tag, in lower case
		search(activity, world.tag.substring(4).toLowerCase());
		// The tag is "TAG_" plus eight characters, so substring(4) leaves the eight characters and
		// lower case checks a partial, case-insensitive match.
		ListView results = (ListView) activity.findViewById(R.id.resultsList);
		// Results come from the backend off the main thread, so the list is polled until it is
		// shown.
		waitUntil("the results are listed", () -> results.getVisibility() == View.VISIBLE);
		Screens.save(activity, "search");
		// Dealers come before deals, each under its own label; the dealer row joins the stored
		// address, street number and city, and the deal row names its dealer.
		assertEquals(activity.getString(R.string.lbl_dealers) + "|" + world.dealerTitle + "|Via Roma 1, Torino|\n"
				+ activity.getString(R.string.lbl_deals) + "|" + world.dealTitle + "|" + world.dealerTitle + "|\n", rows(results));

		tapRow(results, world.dealerTitle);
		// The dealer's screen takes the dealer's objectId as its "pObjectId" argument.
		assertEquals(world.dealerId, content(activity).getArguments().getString("pObjectId"));
		activity.onBackPressed();
		advance(0);
		assertTrue(content(activity) instanceof SearchWithoutCategoriesFragment);
		// Going back restores the search screen with its earlier results still visible, without
		// searching again.
		assertEquals(View.VISIBLE, results.getVisibility());

		tapRow(results, world.dealTitle);
		// A deal opens as a dialog over the search screen, not as a new content fragment.
		assertEquals(world.dealId, dealDialog(activity).mDealObjectId);
		dealDialog(activity).dismiss();
		advance(0);

		// A fresh unique text matches no tag, so the not-found message must replace the list.
		search(activity, unique("nulla"));
		TextView notFound = (TextView) activity.findViewById(R.id.txtResultsSearchNotFound);
		waitUntil("the search says it found nothing", () -> notFound.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, results.getVisibility());

		// closing the field leaves the results
		SearchView field = (SearchView) activity.getSupportActionBar().getCustomView();
		// With an empty query the close button closes the field instead of only clearing its text.
		field.setQuery("", false);
		field.findViewById(android.support.v7.appcompat.R.id.search_close_btn).performClick();
		advance(0);
		assertEquals(View.GONE, activity.findViewById(R.id.listOfResultsContainer).getVisibility());

		// turned, the search screen made again shows its banner
		View banner = content(turn()).getView().findViewById(R.id.bannerContainer);
		waitUntil("the banner is shown", () -> banner.getVisibility() == View.VISIBLE);
	}

	@Test
	public void choosingAPlaceOrMyPositionReloadsHomeThereAndNamesItInTheMenu() {
		Neighbourhood world = new Neighbourhood();
		// Neighbourhood does not purge places, so this keeps Around to the three places made here.
		purge("Place");
		String place = unique("Altrove"), farOffer = unique("Offerta lontana");
		double lat = world.lat + 1;
		// All three places and the far offer sit one degree north, well outside the world's 5 km
		// centre.
		create("Place", "title", place, "location", geo(lat, world.lon), "radius", 5);
		// a radius with decimals, and none: the places are listed all the same
		create("Place", "title", unique("Vicino"), "location", geo(lat, world.lon), "radius", 2.5);
		create("Place", "title", unique("Ovunque"), "location", geo(lat, world.lon));
		create("Offer", "macroCategory", pointer("MacroCategory", world.macroId), "location", geo(lat, world.lon), "priorityType", 1,
				"title", farOffer, "referenceObjectType", 2, "referenceObjectId", world.dealerId);
		choosePlace(unique("Centro"), world.lat, world.lon, 5);
		FirstLevelActivity activity = startMain();
		ListView home = (ListView) activity.findViewById(R.id.categoryList);
		// Before the move, Home must show the world's deal offer under its macro-category.
		waitUntil("Home shows the offers around the centre", () -> offers(home, world.macroTitle, world.dealTitle));

		ListView places = openAround(activity);
		Screens.save(activity, "around");
		tapRow(places, place);
		// The place's latitude is stored as String.valueOf of the double, the same form
		// choosePlace writes, so the strings compare exactly.
		assertEquals(String.valueOf(lat), prefs().getString("mCenterLatitude", null));
		// The place's whole-number radius 5 is stored as a double, giving "5.0".
		assertEquals("5.0", prefs().getString("mCenterPointRadius", null));
		assertTrue(content(activity) instanceof HomeFragment);
		assertEquals(place, ((TextView) activity.findViewById(R.id.locationTitle)).getText().toString());
		ListView there = (ListView) activity.findViewById(R.id.categoryList);
		waitUntil("Home shows the offers of the place", () -> offers(there, world.macroTitle, farOffer));
		// After the move the centre is one degree away, so the spot's own offer drops out of Home.
		assertFalse(offers(there, world.macroTitle, world.dealTitle));

		// The location manager must report the spot before my position is chosen, or the centre
		// has nowhere to come from.
		setDeviceLocation(world.lat, world.lon);
		tapRow(openAround(activity), activity.getString(R.string.lbl_my_position));
		assertTrue(prefs().getBoolean("myLocationPreference", false));
		assertEquals(activity.getString(R.string.lbl_my_position), ((TextView) activity.findViewById(R.id.locationTitle)).getText().toString());
		ListView here = (ListView) activity.findViewById(R.id.categoryList);
		waitUntil("Home shows the offers around the device", () -> offers(here, world.macroTitle, world.dealTitle));
		// Back at the spot, the offer at the place one degree north is outside the radius again.
		assertFalse(offers(here, world.macroTitle, farOffer));
	}

	/** Types the text into the action bar's search field and submits it. */
	private static void search(FirstLevelActivity activity, String text) {
		// Runs pending posts so the search screen's field is in the action bar before the query is
		// set.
		advance(0);
		((SearchView) activity.getSupportActionBar().getCustomView()).setQuery(text, true);
		// Submitting only posts the search; this runs what was posted.
		advance(0);
	}

	/** Opens Around from the menu; its list once the places are in. */
	private static ListView openAround(FirstLevelActivity activity) {
		activity.findViewById(R.id.item_around).performClick();
		advance(0);
		assertTrue(content(activity) instanceof AroundFragment);
		ListView places = (ListView) activity.findViewById(R.id.placesList);
		// Places arrive from the backend, so the list is polled until it has more than one row.
		waitUntil("the places are listed", () -> places.getAdapter().getCount() > 1);
		return places;
	}

	/** True when the macro-category's row shows an offer with this title. */
	private static boolean offers(ListView home, String macroTitle, String offerTitle) {
		TextView row = shown(home, macroTitle);
		// The macro-category's title sits beside its offer pager in the same parent, so the offer
		// is looked up only in that row's pager.
		return row != null && shown(((View) row.getParent()).findViewById(R.id.pager), offerTitle) != null;
	}
}
