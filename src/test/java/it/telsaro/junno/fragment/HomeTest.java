/*
 * Starts the app on Home at a seeded place and tests each macro-category row, its offers pager and
 * automatic sliding, the rotating banners, and map mode. The offers pager must keep sliding after
 * a row is recycled by scrolling. Dealer banners and URL banners open their targets, and a banner
 * of priority 3 is created alongside them. In map mode the action bar switches to list navigation
 * with one entry per macro-category, and choosing list mode restores the standard bar. The pager
 * helper finds a row by its title text and returns the pager beside it.
 */
package it.telsaro.junno.fragment;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import it.telsaro.junno.R;
import it.telsaro.junno.activity.FirstLevelActivity;
import it.telsaro.junno.model.MacroCategory;
import it.telsaro.junno.testing.Neighbourhood;
import it.telsaro.junno.testing.Screens;

import static it.telsaro.junno.testing.Backend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home (job 1): the macro-categories with their offers sliding, the rotating banners, the map of
 * the category's dealers; what each opens.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest extends BrowseTest {

	@Test
	public void theMacroCategoriesShowTheirOffersSlidingAndOpenThem() {
		Neighbourhood world = new Neighbourhood();
		choosePlace(unique("Centro"), world.lat, world.lon, 5);
		FirstLevelActivity activity = startMain();
		ListView list = (ListView) activity.findViewById(R.id.categoryList);
		// Both offers count only when the pager holds two child views, not just an adapter count.
		waitUntil("the row shows both offers", () -> pager(list, world.macroTitle) != null
				&& pager(list, world.macroTitle).getChildCount() == 2);
		Screens.save(activity, "home");
		ViewPager offers = pager(list, world.macroTitle);
		assertEquals(2, offers.getAdapter().getCount());

		// a deal offer opens the deal dialog
		tap(offers, world.dealTitle);
		assertEquals(world.dealId, dealDialog(activity).mDealObjectId);
		dealDialog(activity).dismiss();
		advance(0);

		// a dealer offer opens the dealer
		tap(offers, world.dealerTitle);
		// A dealer offer opens the dealer page with the dealer's id as pObjectId.
		assertEquals(world.dealerId, content(activity).getArguments().getString("pObjectId"));
		activity.onBackPressed();
		advance(0);

		// the row opens the macro-category's deal list
		tap(list, world.macroTitle);
		assertTrue(content(activity) instanceof DealListFragment);
		assertEquals(world.macroTitle, activity.getSupportActionBar().getTitle());
		activity.onBackPressed();
		advance(0);

		// the offers slide on by themselves
		waitUntil("the pager slides to the second offer", () -> offers.getCurrentItem() == 1);
	}

	@Test
	public void aRowScrolledAwayAndBackSlidesThroughAllItsOffers() {
		Neighbourhood world = new Neighbourhood();
		// Adds a third offer to the neighbourhood's row, so sliding must get past the second offer
		// to reach index 2.
		create("Offer", "macroCategory", pointer("MacroCategory", world.macroId), "location", geo(world.lat, world.lon),
				"priorityType", 0, "title", "Terza", "referenceObjectType", 2, "referenceObjectId", world.dealerId);
		// Seven more macro-categories with sortIndex 2 to 8, each with two offers, make eight rows
		// in all, enough that scrolling recycles row views.
		for (int i = 2; i <= 8; i++) {
			String macro = create("MacroCategory", "title", unique("Macro"), "sortIndex", i);
			for (int j = 0; j < 2; j++) {
				create("Offer", "macroCategory", pointer("MacroCategory", macro), "location", geo(world.lat, world.lon),
						"priorityType", 0, "title", unique("Offerta"), "referenceObjectType", 2, "referenceObjectId", world.dealerId);
			}
		}
		choosePlace(unique("Centro"), world.lat, world.lon, 5);
		FirstLevelActivity activity = startMain();
		ListView list = (ListView) activity.findViewById(R.id.categoryList);
		// The wait ends only when the last row's two offers have loaded, so no row is still
		// filling while the list scrolls.
		waitUntil("every row has its offers", () -> list.getAdapter().getCount() == 8
				&& ((MacroCategory) list.getAdapter().getItem(7)).offers.size() == 2);
		// down and down again, then back to the top: the first row comes back in a recycled row
		for (int position : new int[] {3, 6, 0}) {
			list.setSelection(position);
			advance(100);
		}
		ViewPager back = pager(list, world.macroTitle);
		// The first row, reached again after scrolling, must still slide on to its third offer.
		waitUntil("the row comes to its third offer", () -> back.getCurrentItem() == 2);
	}

	@Test
	public void bannersOfPriorityZeroToTwoRotateAndOpenTheirTarget() {
		Neighbourhood world = new Neighbourhood();
		// The dealer banner is found by its target, and its rotationPeriod is shortened to 3.
		JSONObject dealerBanner = find("Banner", "targetDealer", pointer("Dealer", world.dealerId)).optJSONObject(0);
		update("Banner", dealerBanner.optString("objectId"), "rotationPeriod", 3);
		String url = "http://127.0.0.1/promo/" + unique("p").replace(' ', '-');
		// A URL banner at the same place with rotationPeriod 5.
		create("Banner", "location", geo(world.lat, world.lon), "priorityType", 0, "radius", 5, "rotationPeriod", 5,
				"imageFile", dealerBanner.optJSONObject("imageFile"), "targetURL", url);
		// priority 3 is not Home's: were it shown it would come first (the highest) and open its page
		create("Banner", "location", geo(world.lat, world.lon), "priorityType", 3, "radius", 5, "rotationPeriod", 5,
				"imageFile", dealerBanner.optJSONObject("imageFile"), "targetURL", "http://127.0.0.1/other");
		choosePlace(unique("Centro"), world.lat, world.lon, 5);
		FirstLevelActivity activity = startMain();
		HomeFragment home = (HomeFragment) content(activity);
		View banner = activity.findViewById(R.id.bannerContainer);
		waitUntil("a banner is shown", () -> banner.getVisibility() == View.VISIBLE && home.mInLineBanner != null);
		// The first banner shown carries no targetURL, so it is the dealer's banner.
		assertNull("the dealer's banner comes first", home.mInLineBanner.targetURL);

		banner.performClick();
		advance(100);
		assertTrue(content(activity) instanceof DealerDetailFragment);
		assertEquals(world.dealerId, content(activity).getArguments().getString("pObjectId"));
		activity.onBackPressed();
		advance(0);

		// Rotation is expected to replace it with the URL banner, whose tap asks to confirm and
		// then views that URL.
		waitUntil("the next banner comes", () -> home.mInLineBanner.targetURL != null);
		banner.performClick();
		advance(100);
		confirm(R.string.go_to_website);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(url, browser.getDataString());
	}

	@Test
	public void theMapOptionShowsTheDealersOfTheChosenCategoryAndTheListComesBack() {
		Neighbourhood world = new Neighbourhood();
		String macro2 = unique("Macro"), dealer2 = unique("Negozio");
		// A second macro-category with its own dealer, so the map can be checked to show only the
		// dealers of the selected category.
		String dealerId2 = world.addMacroCategoryWithDealer(macro2, dealer2);
		choosePlace(unique("Centro"), world.lat, world.lon, 5);
		FirstLevelActivity activity = startMain();
		ListView list = (ListView) activity.findViewById(R.id.categoryList);
		waitUntil("Home lists both macro-categories", () -> shown(list, macro2) != null && shown(list, world.macroTitle) != null);

		choose(activity, R.string.menu_map);
		View map = activity.findViewById(R.id.map);
		waitUntil("the map shows the first category's dealer", () -> shown(map, world.dealerTitle) != null);
		assertEquals(View.VISIBLE, map.getVisibility());
		assertNull(shown(map, dealer2));
		assertNotNull(option(activity, R.string.menu_list));
		ActionBar bar = activity.getSupportActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
		// Two navigation items, one for each macro-category listed on Home.
		assertEquals(2, bar.getNavigationItemCount());
		Screens.save(activity, "home_map");

		// Selecting the second item must swap the markers: its dealer appears and the first
		// category's dealer disappears.
		bar.setSelectedNavigationItem(1);
		waitUntil("the map shows the second category's dealer", () -> shown(map, dealer2) != null && shown(map, world.dealerTitle) == null);
		tap(map, dealer2);
		assertEquals(dealerId2, content(activity).getArguments().getString("pObjectId"));
		activity.onBackPressed();
		advance(0);

		choose(activity, R.string.menu_list);
		// After list mode is chosen, the map is gone and the bar returns to standard navigation
		// with the map option offered again.
		advance(1000);
		assertEquals(View.GONE, map.getVisibility());
		assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, bar.getNavigationMode());
		assertNotNull(option(activity, R.string.menu_map));
	}

	/** The offers pager of the row that shows this macro-category. */
	private static ViewPager pager(ListView list, String macroTitle) {
		TextView title = shown(list, macroTitle);
		// The title's parent is the row view, and the pager sits inside it; if the row is not
		// currently shown, the result is null.
		return title == null ? null : (ViewPager) ((View) title.getParent()).findViewById(R.id.pager);
	}
}
