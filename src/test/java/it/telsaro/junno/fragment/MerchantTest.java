/*
 * Robolectric tests of the merchant coupon screens, run against the backend reached through the
 * static Backend helpers. setUp builds a Neighbourhood, centres the app on it, grants location and
 * signs up a merchant tied to the neighbourhood's dealer. Each test then creates Coupon rows with
 * a statusNumber of 0, 1 or 2 and drives FirstLevelActivity through a chain of helpers: start,
 * openMerchantCoupons, openCoupons, waitForNewPager and rows. The waits in openMerchantCoupons,
 * waitForNewPager and rows advance the main looper by 20 ms before each check, so asynchronous
 * loads reach the views before anything is asserted.
 */
package it.telsaro.junno.fragment;

import android.Manifest;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import it.telsaro.junno.R;
import it.telsaro.junno.activity.FirstLevelActivity;
import it.telsaro.junno.testing.AppTest;
import it.telsaro.junno.testing.Neighbourhood;
import it.telsaro.junno.testing.Screens;

import static it.telsaro.junno.testing.Backend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The merchant's screens (issue 7): a user in the role named after the neighbourhood's dealer sees
 * Merchant coupons in the menu, the dealer's deals with their coupon counts, and each deal's
 * coupons in three tabs where he accepts, rejects and sorts them.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MerchantTest extends AppTest {

	private static final String PASSWORD = "Password1!";
	/**
	 * One day in milliseconds (24 × 3600 × 1000 = 86,400,000); the first factor is a long so the
	 * product is computed as a long.
	 */
	private static final long DAY = 24L * 3600 * 1000;
	/**
	 * Each value is both the statusNumber the tests write on a coupon and the ViewPager position
	 * of the tab that lists it; the tests check that accepting sets 1 and rejecting sets 2.
	 */
	private static final int TO_ACCEPT = 0, ACCEPTED = 1, REJECTED = 2;

	private Neighbourhood world;
	/**
	 * Username that setUp signs up and attaches to the dealer; start and the first test log in
	 * with it and PASSWORD.
	 */
	private String merchant;
	/**
	 * Last name shared by every buyer, so a row's user text is the first name, a space and this
	 * value, as names() builds it.
	 */
	private String family;

	@Before
	public void setUp() {
		world = new Neighbourhood();
		// Runs before any activity is built, so the screens load around the neighbourhood.
		choosePlace(world.macroTitle, world.lat, world.lon, 5);
		grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		merchant = unique("negoziante");
		// signUp returns the new user's id, and addMerchant links that id to the dealer; the
		// merchant menu item depends on this link.
		addMerchant(world.dealerId, signUp(merchant, PASSWORD));
		family = unique("Rossi");
	}

	@Test
	public void theMenuOffersMerchantCouponsToAMerchantOnlyWithHisDealsAndShop() throws Exception {
		// A second deal of the same dealer, available from a day ago to a day ahead, so it is
		// current; its title starts with "Sconto ", which the third row assertion relies on.
		String otherDeal = create("Deal", "title", unique("Sconto"), "dealer", pointer("Dealer", world.dealerId),
				"availabilityStartDate", date(new Date(System.currentTimeMillis() - DAY)),
				"availabilityEndDate", date(new Date(System.currentTimeMillis() + DAY)));
		String anna = buyer("Anna");
		// Two coupons on the first deal and one on the other, in different statuses, so the rows
		// must read "Coupon: 2" and "Coupon: 1" whatever the status.
		coupon(world.dealId, anna, 0);
		coupon(world.dealId, anna, 1);
		coupon(otherDeal, anna, 2);
		String plain = unique("cliente");
		signUp(plain, PASSWORD);

		// A user who is not a merchant comes first: after the activity is set up, the merchant
		// item must stay hidden.
		ParseUser.logIn(plain, PASSWORD);
		FirstLevelActivity main = Robolectric.buildActivity(FirstLevelActivity.class).setup().get();
		View merchantItem = main.findViewById(R.id.item_coupon_merchant);
		// Lets the pending background tasks finish first, so GONE shows the outcome of the role
		// check rather than a check that has not yet run.
		finishBackgroundWork();
		assertEquals(View.GONE, merchantItem.getVisibility());

		ParseUser.logIn(merchant, PASSWORD);
		// Re-reads the logged-in user on the same activity, without recreating it, which must make
		// the item appear.
		main.updateMenuUser();
		waitUntil("the menu offers the merchant coupons", () -> merchantItem.getVisibility() == View.VISIBLE);
		ListView deals = openMerchantCoupons(main);
		Screens.save(main, "merchant-deals");

		// Only this dealer's two deals are listed, with the neighbourhood's deal in the first row.
		assertEquals(2, deals.getChildCount());
		assertEquals(Arrays.asList(world.dealTitle, "Coupon: 2"), texts(deals.getChildAt(0), R.id.dealTitle, R.id.dealNumberOfCoupons));
		assertTrue(texts(deals.getChildAt(1), R.id.dealTitle, R.id.dealNumberOfCoupons).get(0).startsWith("Sconto "));
		assertEquals("Coupon: 1", texts(deals.getChildAt(1), R.id.dealNumberOfCoupons).get(0));

		// My shop must open the dealer's detail, titled with the dealer's title.
		chooseOption(main, R.string.menu_my_shop);
		waitUntil("the shop's detail is shown", () -> content(main) instanceof DealerDetailFragment
				&& world.dealerTitle.equals(String.valueOf(main.getSupportActionBar().getTitle())));
	}

	@Test
	public void aDealsCouponsAreInThreeTabsWithBuyerAndDate() throws Exception {
		// One coupon per status, each from a different buyer, so each tab should hold exactly one
		// row.
		String waiting = coupon(world.dealId, buyer("Anna"), 0);
		String accepted = coupon(world.dealId, buyer("Bruno"), 1);
		String rejected = coupon(world.dealId, buyer("Carla"), 2);
		FirstLevelActivity main = start();
		// the deal's coupons left for the deals again while they load
		((ListView) content(main).getView().findViewById(R.id.couponDealList)).getChildAt(0).performClick();
		// Waits until the deal list is filled again, so that openCoupons taps a row that has been
		// laid out.
		openMerchantCoupons(main);

		MerchantCouponPagerFragment pager = openCoupons(main);
		Screens.save(main, "merchant-coupons");

		// A row shows the buyer's full name and the creation time in the form shown() produces.
		assertEquals(Arrays.asList("Anna " + family, shown(waiting)), texts(rows(pager, TO_ACCEPT).get(0), R.id.couponUser, R.id.couponCreatedAt));
		assertEquals(Arrays.asList("Bruno " + family, shown(accepted)), texts(rows(pager, ACCEPTED).get(0), R.id.couponUser, R.id.couponCreatedAt));
		assertEquals(Arrays.asList("Carla " + family, shown(rejected)), texts(rows(pager, REJECTED).get(0), R.id.couponUser, R.id.couponCreatedAt));
		assertEquals(1, rows(pager, TO_ACCEPT).size());
		assertEquals(1, rows(pager, ACCEPTED).size());
		assertEquals(1, rows(pager, REJECTED).size());
	}

	@Test
	public void acceptBurnsTheCouponAndThePagerShowsIt() throws Exception {
		String anna = coupon(world.dealId, buyer("Anna"), 0);
		coupon(world.dealId, buyer("Bruno"), 1);
		FirstLevelActivity main = start();
		MerchantCouponPagerFragment pager = openCoupons(main);

		// Accepts the only waiting coupon; the backend is read straight after the click, with no
		// wait.
		rows(pager, TO_ACCEPT).get(0).findViewById(R.id.couponButtonAccept).performClick();

		assertEquals(1, get("Coupon", anna).optInt("statusNumber"));
		// Accepting replaces the pager with a new fragment; passing the old one makes the wait
		// hold until a different instance is resumed.
		MerchantCouponPagerFragment shown = waitForNewPager(main, pager);
		assertEquals(0, rows(shown, TO_ACCEPT).size());
		// The accepted tab lists the newer coupon first, so the coupon just accepted (created
		// earlier) comes second.
		assertEquals(names("Bruno", "Anna"), users(rows(shown, ACCEPTED)));
	}

	@Test
	public void selectThenDeleteRejectsTheCheckedCouponsAndCancelLeavesSelectMode() throws Exception {
		String anna = coupon(world.dealId, buyer("Anna"), 0);
		String bruno = coupon(world.dealId, buyer("Bruno"), 0);
		String carla = coupon(world.dealId, buyer("Carla"), 0);
		FirstLevelActivity main = start();
		MerchantCouponPagerFragment pager = openCoupons(main);

		// Select mode swaps each row's accept button for a checkbox, and cancel swaps it back;
		// rows are read again after cancel because the list rebuilds its row views.
		chooseOption(main, R.string.menu_select);
		View first = rows(pager, TO_ACCEPT).get(0);
		assertEquals(View.VISIBLE, first.findViewById(R.id.couponCheckbox).getVisibility());
		assertEquals(View.GONE, first.findViewById(R.id.couponButtonAccept).getVisibility());
		chooseOption(main, R.string.menu_cancel);
		first = rows(pager, TO_ACCEPT).get(0);
		assertEquals(View.GONE, first.findViewById(R.id.couponCheckbox).getVisibility());
		assertEquals(View.VISIBLE, first.findViewById(R.id.couponButtonAccept).getVisibility());

		chooseOption(main, R.string.menu_select);
		// the newest first: Carla, Bruno, Anna; tick Carla and Anna
		((CheckBox) rows(pager, TO_ACCEPT).get(0).findViewById(R.id.couponCheckbox)).setChecked(true);
		((CheckBox) rows(pager, TO_ACCEPT).get(2).findViewById(R.id.couponCheckbox)).setChecked(true);
		Screens.save(main, "merchant-select");
		// Delete must set the checked coupons to status 2 and leave the unchecked one at 0, as the
		// next three asserts check.
		chooseOption(main, R.string.menu_delete);

		assertEquals(2, get("Coupon", anna).optInt("statusNumber"));
		assertEquals(0, get("Coupon", bruno).optInt("statusNumber"));
		assertEquals(2, get("Coupon", carla).optInt("statusNumber"));
		MerchantCouponPagerFragment shown = waitForNewPager(main, pager);
		assertEquals(Arrays.asList("Bruno " + family), users(rows(shown, TO_ACCEPT)));
		// The rejected tab is newest first, so the third coupon created comes before the first.
		assertEquals(Arrays.asList("Carla " + family, "Anna " + family), users(rows(shown, REJECTED)));
	}

	@Test
	public void sortReordersTheTabOnScreen() throws Exception {
		// created in this order, so by date: Bruno, Anna, Carla; the list comes newest first
		coupon(world.dealId, buyer("Bruno"), 0);
		coupon(world.dealId, buyer("Anna"), 0);
		coupon(world.dealId, buyer("Carla"), 0);
		// Two accepted coupons let the test show that a sort affects only the tab on screen.
		coupon(world.dealId, buyer("Dario"), 1);
		coupon(world.dealId, buyer("Elena"), 1);
		FirstLevelActivity main = start();
		MerchantCouponPagerFragment pager = openCoupons(main);
		// The default order is newest first, which reverses the creation order.
		assertEquals(names("Carla", "Anna", "Bruno"), users(rows(pager, TO_ACCEPT)));

		chooseOption(main, R.string.menu_sort_name_asc);
		assertEquals(names("Anna", "Bruno", "Carla"), users(rows(pager, TO_ACCEPT)));
		chooseOption(main, R.string.menu_sort_name_desc);
		assertEquals(names("Carla", "Bruno", "Anna"), users(rows(pager, TO_ACCEPT)));
		chooseOption(main, R.string.menu_sort_date_asc);
		assertEquals(names("Bruno", "Anna", "Carla"), users(rows(pager, TO_ACCEPT)));
		chooseOption(main, R.string.menu_sort_date_desc);
		assertEquals(names("Carla", "Anna", "Bruno"), users(rows(pager, TO_ACCEPT)));

		// on the accepted tab the sort applies to that tab
		assertEquals(names("Elena", "Dario"), users(rows(pager, ACCEPTED)));
		// rows() has just moved the pager to the accepted tab, so this sort applies there; the
		// waiting tab keeps its last order, newest first.
		chooseOption(main, R.string.menu_sort_date_asc);
		assertEquals(names("Dario", "Elena"), users(rows(pager, ACCEPTED)));
		assertEquals(names("Carla", "Anna", "Bruno"), users(rows(pager, TO_ACCEPT)));
	}

	// --- data

	/** A buyer signed up as the app's users are; the merchant's rows read his name (users are public-read). */
	private String buyer(String firstName) {
		// Creates the user with a unique username and returns its id; the first and last names are
		// what the rows show.
		return signUp(unique("cliente"), PASSWORD, "firstName", firstName, "lastName", family);
	}

	private static String coupon(String dealId, String userId, int status) {
		// Returns the new coupon's id; the deal and the buyer are stored as pointers.
		return create("Coupon", "deal", pointer("Deal", dealId), "user", pointer("_User", userId), "statusNumber", status);
	}

	private List<String> names(String... firstNames) {
		List<String> names = new ArrayList<String>();
		for (String firstName : firstNames) {
			names.add(firstName + " " + family);
		}
		return names;
	}

	/** The coupon's creation time as the rows show it. */
	private static String shown(String couponId) throws Exception {
		// The backend returns createdAt as an ISO-8601 UTC string with milliseconds, so it is
		// parsed in UTC with a US locale.
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date createdAt = iso.parse(get("Coupon", couponId).getString("createdAt"));
		// Formats in the JVM's default time zone with an Italian locale, in the pattern the rows
		// use.
		return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ITALY).format(createdAt);
	}

	// --- screens

	/** The merchant logged in, on the list of his deals. */
	private FirstLevelActivity start() throws Exception {
		ParseUser.logIn(merchant, PASSWORD);
		FirstLevelActivity main = Robolectric.buildActivity(FirstLevelActivity.class).setup().get();
		View merchantItem = main.findViewById(R.id.item_coupon_merchant);
		// Waiting for the item means the merchant role has been checked before openMerchantCoupons
		// clicks it.
		waitUntil("the menu offers the merchant coupons", () -> merchantItem.getVisibility() == View.VISIBLE);
		openMerchantCoupons(main);
		return main;
	}

	private static ListView openMerchantCoupons(FirstLevelActivity main) {
		main.findViewById(R.id.item_coupon_merchant).performClick();
		assertTrue(content(main) instanceof CouponDealListFragment);
		ListView deals = (ListView) content(main).getView().findViewById(R.id.couponDealList);
		// Holds until the adapter has at least one deal and every item has a laid-out row, so
		// callers can use getChildAt(0) safely.
		waitUntil("the deals are listed", () -> {
			advance(20);
			return deals.getAdapter() != null && deals.getAdapter().getCount() > 0 && deals.getChildCount() == deals.getAdapter().getCount();
		});
		return deals;
	}

	/** Taps the row of the neighbourhood's deal. */
	private MerchantCouponPagerFragment openCoupons(FirstLevelActivity main) {
		ListView deals = (ListView) content(main).getView().findViewById(R.id.couponDealList);
		deals.getChildAt(0).performClick();
		return waitForNewPager(main, null);
	}

	private static MerchantCouponPagerFragment waitForNewPager(FirstLevelActivity main, MerchantCouponPagerFragment old) {
		waitUntil("the coupons are loaded", () -> {
			advance(20);
			Fragment top = content(main);
			// Only the first two tab pages are required; rows() brings any tab on screen itself
			// before reading it.
			return top instanceof MerchantCouponPagerFragment && top != old && top.isResumed()
					&& page((MerchantCouponPagerFragment) top, TO_ACCEPT) != null && page((MerchantCouponPagerFragment) top, ACCEPTED) != null;
		});
		return (MerchantCouponPagerFragment) content(main);
	}

	private static CouponListFragment page(MerchantCouponPagerFragment pager, int position) {
		int pagerId = pager.getView().findViewById(R.id.pager).getId();
		// FragmentPagerAdapter tags its pages "android:switcher:<pager view id>:<position>"; the
		// result is null until that page has been created.
		return (CouponListFragment) pager.getChildFragmentManager().findFragmentByTag("android:switcher:" + pagerId + ":" + position);
	}

	/** The rows a tab shows, brought on screen (an empty tab shows its message instead of the list). */
	private static List<View> rows(MerchantCouponPagerFragment pager, int position) {
		((ViewPager) pager.getView().findViewById(R.id.pager)).setCurrentItem(position, false);
		// Lets the page switch settle so the page's views exist before the list is read.
		advance(20);
		ListView list = (ListView) page(pager, position).getView().findViewById(R.id.couponList);
		List<View> rows = new ArrayList<View>();
		// An empty tab hides its list, so the result is then an empty list rather than stale rows.
		if (list.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < list.getChildCount(); i++) {
				rows.add(list.getChildAt(i));
			}
		}
		return rows;
	}

	private static List<String> users(List<View> rows) {
		List<String> users = new ArrayList<String>();
		for (View row : rows) {
			users.add(((TextView) row.findViewById(R.id.couponUser)).getText().toString());
		}
		return users;
	}

	private static List<String> texts(View row, int... ids) {
		List<String> texts = new ArrayList<String>();
		for (int id : ids) {
			texts.add(((TextView) row.findViewById(id)).getText().toString());
		}
		return texts;
	}

	/** Lets the AsyncTasks started so far end and their results reach the screen. */
	private static void finishBackgroundWork() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in order, so the latch counts down only after
		// every task queued earlier has ended.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		waitUntil("the background tasks end", () -> done.getCount() == 0);
		// Runs what is due on the main looper, which delivers the finished tasks' results to the
		// views.
		advance(0);
	}
}
