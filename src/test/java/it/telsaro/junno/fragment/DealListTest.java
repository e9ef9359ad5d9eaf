/*
 * Seeds one macro-category with four dealers around a chosen place, then opens that category from
 * its Home row to test the deal list and the dealers' map. One nearby dealer is visible and has a
 * poster deal. The neighbourhood's dealer also has a hidden deal, a third dealer is hidden, and a
 * fourth is one degree away. Only two list rows and two map markers should survive that filtering.
 * The dealer and deal helpers create the backend records, and the test links them with pointers.
 */
package it.telsaro.junno.fragment;

import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.Date;

import it.telsaro.junno.R;
import it.telsaro.junno.activity.FirstLevelActivity;
import it.telsaro.junno.model.Deal;
import it.telsaro.junno.testing.Neighbourhood;
import it.telsaro.junno.testing.Screens;

import static it.telsaro.junno.testing.Backend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The deal list of a macro-category (job 2), opened from its Home row: the deals of its dealers
 * within the radius, hidden ones left out; the map of those dealers and back to the list.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DealListTest extends BrowseTest {

	/**
	 * Puts each deal's availability window one day either side of now, so every seeded deal counts
	 * as current when the list loads.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	@Test
	public void theMacroCategoryRowListsTheDealsOfItsDealersNearbyAndMapsThem() {
		Neighbourhood world = new Neighbourhood();
		JSONObject category = pointer("Category", world.categoryId);
		String hiddenDeal = unique("Nascosta");
		// Replaces the neighbourhood dealer's deals with its own deal plus a hidden one, so the
		// list must keep the first and drop the second.
		update("Dealer", world.dealerId, "deals", array(pointer("Deal", world.dealId),
				pointer("Deal", deal(hiddenDeal, world.dealerId, true, ""))));
		// Spaces in the unique name become underscores, so the poster is a single file name ending
		// in .png that can be compared as stored.
		String second = unique("Bottega"), poster = unique("locandina").replace(' ', '_') + ".png";
		// A thousandth of a degree of latitude away from the chosen place, so this dealer counts
		// as nearby.
		String secondId = dealer(second, world.lat - 0.001, world.lon, category, false);
		String secondDeal = unique("Sconto");
		update("Dealer", secondId, "deals", array(pointer("Deal", deal(secondDeal, secondId, false, poster))));
		String hiddenDealer = unique("Chiuso"), farDealer = unique("Lontano");
		// This dealer stands exactly at the chosen place, so only its hidden flag can keep its
		// deal off the list and the map.
		String hiddenId = dealer(hiddenDealer, world.lat, world.lon, category, true);
		update("Dealer", hiddenId, "deals", array(pointer("Deal", deal(unique("Del chiuso"), hiddenId, false, ""))));
		// One degree of latitude north, so only its distance can keep it out.
		String farId = dealer(farDealer, world.lat + 1, world.lon, category, false);
		update("Dealer", farId, "deals", array(pointer("Deal", deal(unique("Del lontano"), farId, false, ""))));
		choosePlace(unique("Centro"), world.lat, world.lon, 5);
		FirstLevelActivity activity = startMain();
		ListView home = (ListView) activity.findViewById(R.id.categoryList);
		waitUntil("Home lists the macro-category", () -> shown(home, world.macroTitle) != null);

		tap(home, world.macroTitle);
		ListView list = (ListView) activity.findViewById(R.id.dealerList);
		// The list may be present but empty or not yet visible while loading, so the wait needs
		// both conditions before the exact count of two is checked.
		waitUntil("the deals are listed", () -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 0);
		Screens.save(activity, "deal_list");
		assertEquals(2, list.getAdapter().getCount());
		String rows = rows(list);
		// Each expected row is the deal's title followed by its dealer's title, each ending with a
		// bar.
		assertTrue(rows, rows.contains(world.dealTitle + "|" + world.dealerTitle + "|"));
		assertTrue(rows, rows.contains(secondDeal + "|" + second + "|"));
		// the deal's poster is read with the list ("Locandina")
		Deal listed = (Deal) list.getAdapter().getItem(0);
		if (!secondDeal.equals(listed.title)) {
			listed = (Deal) list.getAdapter().getItem(1);
		}
		assertEquals(poster, listed.locandina);

		// The dialog must open on the tapped row's deal, compared by the objectId read from the
		// adapter item.
		tapRow(list, secondDeal);
		assertEquals(listed.objectId, dealDialog(activity).mDealObjectId);
		dealDialog(activity).dismiss();
		advance(0);

		// Switches the deal list to map mode through the menu.
		choose(activity, R.string.menu_map);
		View map = content(activity).getView().findViewById(R.id.map); // Home's is beneath
		waitUntil("the map shows the dealers", () -> shown(map, second) != null && shown(map, world.dealerTitle) != null);
		// The hidden dealer and the far dealer must be missing from the map as well as from the
		// list.
		assertNull(shown(map, hiddenDealer));
		assertNull(shown(map, farDealer));
		View container = activity.findViewById(R.id.listOfDealerContainer);
		// After a second the list container is translated down by its full height, so it is slid
		// entirely off screen; the 0.5 tolerance absorbs rounding.
		advance(1000);
		assertEquals(container.getHeight(), container.getTranslationY(), 0.5);
		Screens.save(activity, "deal_list_map");
		tap(map, second);
		// A marker opens that dealer's page, which receives the dealer's id as its pObjectId
		// argument.
		assertEquals(secondId, content(activity).getArguments().getString("pObjectId"));
		activity.onBackPressed();
		advance(0);

		choose(activity, R.string.menu_list);
		advance(1000);
		// Back in list mode, the container slides back to no translation.
		assertEquals(0, container.getTranslationY(), 0.5);
	}

	/**
	 * Creates a Dealer with a geo location, a category pointer and a hidden flag, and returns the
	 * id used by the pointers above.
	 */
	private static String dealer(String title, double lat, double lon, JSONObject category, boolean hidden) {
		return create("Dealer", "title", title, "pfLocation", geo(lat, lon), "category", category, "hidden", hidden);
	}

	/**
	 * Creates a deal that is current, has five coupons and has the poster under the Locandina key;
	 * an empty poster is passed for deals whose poster is never checked.
	 */
	private static String deal(String title, String dealerId, boolean hidden, String poster) {
		return create("Deal", "title", title, "dealer", pointer("Dealer", dealerId), "hidden", hidden, "Locandina", poster, "infos", "Sconto del 10%",
				"availabilityStartDate", date(new Date(System.currentTimeMillis() - DAY)),
				"availabilityEndDate", date(new Date(System.currentTimeMillis() + DAY)), "couponAvailabilityNumber", 5);
	}
}
