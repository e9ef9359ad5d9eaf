/*
 * Checks the Utility queries the screens use, against a live backend. Each test seeds rows through
 * the static Backend helpers around a random centre, calls Utility directly and checks what comes
 * back. Rows are placed either just beside the centre or a degree away, so the radius filter can
 * be seen keeping one and dropping the other. The coupon and merchant tests log a user in first
 * because those calls act for the current user. An asynchronous callback writes into a one-slot
 * array, which is polled with waitUntil.
 */
package it.telsaro.junno.core;

import com.parse.ParseGeoPoint;
import com.parse.ParseUser;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;

import it.telsaro.junno.model.Banner;
import it.telsaro.junno.model.Deal;
import it.telsaro.junno.model.Dealer;
import it.telsaro.junno.model.MacroCategory;
import it.telsaro.junno.model.SearchResult;
import it.telsaro.junno.testing.AppTest;

import static it.telsaro.junno.testing.Backend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The core.Utility queries that the screens rest on, against the project's Parse Server. */
public class UtilityTest extends AppTest {

	/**
	 * Milliseconds in one day, used to open the deal's availability window a day ago and close it
	 * a day ahead.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	// a spot of its own for each test run, so other tests' data stays out of the radius
	private final double lat = 10 + Math.random() * 60, lon = -150 + Math.random() * 100;

	@Test
	public void bannersAndOffersOnlyWithinTheRadius() {
		// 0.01 degrees of latitude is about 1.1 km and one degree about 111 km, so with the radius
		// of 10 passed below only the first banner falls inside.
		create("Banner", "location", geo(lat + 0.01, lon), "priorityType", 1, "radius", 5, "rotationPeriod", 3);
		create("Banner", "location", geo(lat + 1, lon), "priorityType", 2, "radius", 5, "rotationPeriod", 3);
		String macroId = create("MacroCategory", "title", unique("Macro"), "sortIndex", 1);
		// Offers are offset in longitude. Even at latitude 70, the highest the random centre
		// reaches, one degree of longitude spans tens of kilometres, so "Lontana" stays outside
		// while "Vicina" stays inside.
		create("Offer", "macroCategory", pointer("MacroCategory", macroId), "location", geo(lat, lon + 0.01),
				"title", "Vicina", "priorityType", 1, "referenceObjectType", 2, "referenceObjectId", "x");
		create("Offer", "macroCategory", pointer("MacroCategory", macroId), "location", geo(lat, lon + 1),
				"title", "Lontana", "priorityType", 1, "referenceObjectType", 2, "referenceObjectId", "x");
		ParseGeoPoint centre = new ParseGeoPoint(lat, lon);

		// The tolerance of 1e-9 on the latitude proves the one banner returned is the near one,
		// not just some banner.
		ArrayList<Banner> banners = Utility.getBanners(centre, 10);
		assertEquals(1, banners.size());
		assertEquals(lat + 0.01, banners.get(0).location.getLatitude(), 1e-9);

		// Only the id of this bare category matters for the query. Its offers list starts empty,
		// so the single offer afterwards must come from getOffersByMacroCategory.
		MacroCategory macro = MacroCategory.newInstance(macroId, "m", null, new ArrayList<com.parse.ParseObject>(), null);
		MacroCategory filled = Utility.getOffersByMacroCategory(centre, 10, macro);
		assertEquals(1, filled.offers.size());
		assertEquals("Vicina", filled.offers.get(0).title);
	}

	@Test
	public void searchGivesTheMatchingDealersThenTheMatchingDeals() {
		// unique() makes the tag private to this run. Spaces become underscores so it stays one
		// token, and it is stored uppercased while the search below sends it lowercased, so the
		// expected match shows that case is ignored.
		String tag = unique("PIZZA").replace(' ', '_').toUpperCase();
		String dealer = create("Dealer", "title", "Da Mario", "pfLocation", geo(lat, lon), "tags", tag);
		// "Altro" carries another tag and "Nascosto" is hidden, so neither may appear among the
		// results.
		create("Dealer", "title", "Altro", "pfLocation", geo(lat, lon), "tags", "ALTRO");
		create("Dealer", "title", "Nascosto", "pfLocation", geo(lat, lon), "tags", tag, "hidden", true);
		create("Deal", "title", "Pizza a metà prezzo", "pfLocation", geo(lat, lon), "tags", tag,
				"dealer", pointer("Dealer", dealer), "availabilityStartDate", date(new Date()), "availabilityEndDate", date(new Date()));

		ArrayList<SearchResult> results = Utility.getSearchResult(new ParseGeoPoint(lat, lon), 10, tag.toLowerCase());
		// Two results in a fixed order: the single visible matching dealer first, then the
		// matching deal.
		assertEquals(2, results.size());
		assertEquals(SearchResult.SearchResultType.DEALER, results.get(0).searchResultType);
		assertEquals(dealer, results.get(0).dealer.objectId);
		assertEquals(SearchResult.SearchResultType.DEAL, results.get(1).searchResultType);
		assertEquals("Pizza a metà prezzo", results.get(1).deal.title);
	}

	@Test
	public void aSavedCouponIsCountedForItsUser() throws Exception {
		String username = unique("buyer");
		// signUp creates the account and logIn makes it current, which saveCoupon and the coupon
		// counts below rely on.
		signUp(username, "Password1!");
		ParseUser.logIn(username, "Password1!");
		String dealerId = create("Dealer", "title", "Negozio", "pfLocation", geo(lat, lon));
		// Five coupons in all, at most two per user, available from yesterday to tomorrow, so the
		// deal is open while the test runs.
		String dealId = create("Deal", "title", "Sconto", "dealer", pointer("Dealer", dealerId), "couponAvailabilityNumber", 5,
				"maxCouponsPerUser", 2, "availabilityStartDate", date(new Date(System.currentTimeMillis() - DAY)),
				"availabilityEndDate", date(new Date(System.currentTimeMillis() + DAY)));
		Deal deal = Utility.getDealById(dealId);
		Dealer dealer = Dealer.newInstance(dealerId, "Negozio", null, "", "", "", "", "", "", "", null, "", null);

		// The anonymous callback cannot assign a local variable, so it writes "ok" or "failed"
		// into this slot, and waitUntil polls until the slot is set.
		final String[] outcome = new String[1];
		Utility.saveCoupon(deal, dealer, new Utility.ParseInterface() {
			public void onComplete(String call) { outcome[0] = "ok"; }
			public void onFailure(String call) { outcome[0] = "failed"; }
		});
		waitUntil("the coupon is saved", () -> outcome[0] != null);
		assertEquals("ok", outcome[0]);

		// After one saved coupon, remainingCoupons is 1. That is the per-user limit of 2 minus the
		// 1 held, not the total of 5 minus 1.
		assertEquals(1, Utility.getNumberOfMyCouponBoughtByDeal(deal));
		assertEquals(1, Utility.checkCoupon(deal).remainingCoupons);
		assertTrue(Utility.checkCoupon(deal).areCouponsAvailable);
	}

	@Test
	public void onlyAUserInTheDealersRoleIsAMerchant() throws Exception {
		String dealerId = create("Dealer", "title", "Bottega", "pfLocation", geo(lat, lon));
		String merchant = unique("merchant"), buyer = unique("buyer");
		// signUp returns the new user's id, which addMerchant attaches to the dealer. The buyer
		// gets no such link.
		addMerchant(dealerId, signUp(merchant, "Password1!"));
		signUp(buyer, "Password1!");

		ParseUser.logIn(buyer, "Password1!");
		// linking oneself to a dealer, with a role or without one yet, does not make a merchant
		assertFalse(Utility.linkMeToMerchantForMerchantWithId(dealerId));
		assertFalse(Utility.linkMeToMerchantForMerchantWithId(create("Dealer", "title", "Altra", "pfLocation", geo(lat, lon))));
		// The buyer's own link attempts return false and leave isUserMerchant false. Only the user
		// added through addMerchant passes.
		assertFalse(Utility.isUserMerchant());
		ParseUser.logIn(merchant, "Password1!");
		assertTrue(Utility.isUserMerchant());
	}
}
