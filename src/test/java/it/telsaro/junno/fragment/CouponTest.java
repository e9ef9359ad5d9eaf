/*
 * Tests coupon flows under Robolectric against a live backend. Each test gets a fresh
 * Neighbourhood holding the ids, titles and coordinates of a macro-category, dealer and deal. The
 * test makes that point both the chosen place and the device location, then signs up a buyer. Some
 * tests add Coupon rows straight to the backend. The deal dialog is opened the way the app opens
 * it and is driven by waiting for its button text. A purchase captures the intent for
 * PaymentActivity, runs that activity with a filled card form and hands its result back to the
 * main activity. Checks read both the screens and the stored rows.
 */
package it.telsaro.junno.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;
import com.stripe.android.Payments;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import it.telsaro.junno.R;
import it.telsaro.junno.activity.FirstLevelActivity;
import it.telsaro.junno.activity.PaymentActivity;
import it.telsaro.junno.model.Coupon;
import it.telsaro.junno.testing.AppTest;
import it.telsaro.junno.testing.Neighbourhood;

import static it.telsaro.junno.testing.Backend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Coupons: the free one from the deal dialog, buying a paid deal through PaymentActivity and the
 * billing stand-in, and the buyer's "My coupons" with select and delete; against the project's
 * Parse Server.
 */
public class CouponTest extends AppTest {

	/**
	 * One day in milliseconds, used to place an expired deal's window from three days ago to one
	 * day ago.
	 */
	private static final long DAY = 24L * 3600 * 1000;
	private static final String PASSWORD = "Segreta1";

	/**
	 * Rebuilt before every test, so its ids do not collide with earlier runs. Its deal allows two
	 * coupons per user, as the "(ancora 2)" button texts show.
	 */
	private Neighbourhood world;
	/**
	 * email doubles as the username. userId, returned by signUp, is compared with the user pointer
	 * of saved coupons.
	 */
	private String email, userId;
	private FirstLevelActivity activity;

	@Before
	public void aNeighbourhoodAndABuyer() {
		world = new Neighbourhood();
		choosePlace(world.macroTitle, world.lat, world.lon, 5);
		grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		setDeviceLocation(world.lat, world.lon);
		email = unique("buyer").replace(' ', '.') + "@example.org";
		userId = signUp(email, PASSWORD, "email", email);
	}

	/**
	 * Payments is set through static calls and keeps its setting, so resetting it to decline after
	 * each test stops an approving test from affecting the next.
	 */
	@After
	public void billingDeclinesAgain() {
		Payments.declineAll();
	}

	@Test
	public void freeCouponIsSavedForTheLoggedUserAndAskedLoginOtherwise() throws Exception {
		// logged out: the dialog asks to log in, and leads to Login
		start();
		// Logged out, pressing the button asks for login. Accepting closes the deal dialog, opens
		// Login and saves no coupon.
		DealDetailFragment deal = openDeal(world.dealId);
		Button save = saveButton(deal, "Prenota il coupon");
		save.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Accesso richiesto", shadowOf(ask).getTitle());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		advance(0);
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("dealDetail"));
		assertTrue(content(activity) instanceof LoginFragment);
		assertEquals(0, find("Coupon", "deal", pointer("Deal", world.dealId)).length());

		// logged in: saved for the user, the button counts down
		ParseUser.logIn(email, PASSWORD);
		deal = openDeal(world.dealId);
		// The count is this user's remaining allowance: 2 before the save, 1 after it.
		save = saveButton(deal, "Prenota il coupon (ancora 2)");
		save.performClick();
		saveButton(deal, "Prenota il coupon (ancora 1)");
		JSONArray coupons = find("Coupon", "deal", pointer("Deal", world.dealId));
		assertEquals(1, coupons.length());
		JSONObject coupon = coupons.getJSONObject(0);
		assertEquals(userId, coupon.getJSONObject("user").getString("objectId"));
		assertEquals(0, coupon.getInt("statusNumber"));
		// Exactly three ACL entries: public read, write for the role named by the dealer's id, and
		// write for the buyer.
		JSONObject acl = coupon.getJSONObject("ACL");
		assertEquals(3, acl.length());
		assertEquals("{\"read\":true}", acl.getJSONObject("*").toString());
		assertEquals("{\"write\":true}", acl.getJSONObject("role:" + world.dealerId).toString());
		assertEquals("{\"write\":true}", acl.getJSONObject(userId).toString());
	}

	@Test
	public void anUnpaidPurchaseBuysNothingAndClosesTheDeal() throws Exception {
		// With no approveAll, billing declines, so PaymentActivity finishes cancelled and shows a
		// failure toast.
		ShadowActivity.IntentForResult started = startPurchase();
		PaymentActivity payment = pay(started.intent, 2);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).getResultCode());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Pagamento non riuscito"));

		// receiveResult delivers PaymentActivity's result to the main activity as the system
		// would. A cancelled result closes the deal dialog and saves nothing.
		shadowOf(activity).receiveResult(started.intent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
		advance(0);
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("dealDetail"));
		assertEquals(0, find("Coupon", "deal", pointer("Deal", world.dealId)).length());
	}

	@Test
	public void aPaidPurchaseSavesEachCouponWithTheTransaction() throws Exception {
		String token = unique("tok").replace(' ', '_');
		// approveAll makes billing accept with this token, which each saved coupon's transaction
		// must carry.
		Payments.approveAll(token);
		ShadowActivity.IntentForResult started = startPurchase();
		PaymentActivity payment = pay(started.intent, 2);
		assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());

		shadowOf(activity).receiveResult(started.intent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
		advance(0);
		AlertDialog success = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(success.isShowing());
		assertEquals("Acquisto riuscito", shadowOf(success).getTitle());
		// The coupons are written after the success dialog shows, so their count is polled.
		// Quantity 2 gives two coupons, each recording quantity 2.
		waitUntil("both coupons are saved", () -> find("Coupon", "deal", pointer("Deal", world.dealId)).length() == 2);
		JSONArray coupons = find("Coupon", "deal", pointer("Deal", world.dealId));
		for (int i = 0; i < coupons.length(); i++) {
			JSONObject coupon = coupons.getJSONObject(i);
			assertEquals(userId, coupon.getJSONObject("user").getString("objectId"));
			// Read through toString and parsed again, so the check holds whether the field comes
			// back as a JSON object or a string.
			JSONObject transaction = new JSONObject(coupon.get("stripeTransaction").toString());
			assertEquals(token, transaction.getString("token"));
			assertEquals(2, transaction.getInt("quantity"));
		}
	}

	@Test
	public void afterAPaidPurchaseTheButtonStillOffersToBuy() throws Exception {
		Payments.approveAll(unique("tok").replace(' ', '_'));
		ShadowActivity.IntentForResult started = startPurchase();
		PaymentActivity payment = pay(started.intent, 1);
		shadowOf(activity).receiveResult(started.intent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
		// One of the two allowed coupons is bought, so the button still offers a purchase, now
		// with "(ancora 1)".
		saveButton((DealDetailFragment) activity.getSupportFragmentManager().findFragmentByTag("dealDetail"), "Compra ora (ancora 1)");
	}

	@Test
	public void myCouponsListsActiveAndOthersAndDeletesTheSelected() throws Exception {
		// The seeded coupons: two with status 0 on the current deal, which show as active, and
		// three for the other tab. Those are one on the expired deal plus statuses 1 and 2,
		// grouped under the Rifiutati, Scaduti and Usati headers.
		String expiredDeal = create("Deal", "title", unique("Scaduta"), "dealer", pointer("Dealer", world.dealerId),
				"availabilityStartDate", date(new Date(System.currentTimeMillis() - 3 * DAY)),
				"availabilityEndDate", date(new Date(System.currentTimeMillis() - DAY)), "price", 0, "hidden", false);
		// The title the list shows is the stored one, so it is read back from the backend.
		String expiredTitle = get("Deal", expiredDeal).getString("title");
		coupon(world.dealId, 0);
		coupon(world.dealId, 0);
		coupon(expiredDeal, 0);
		coupon(world.dealId, 1);
		coupon(world.dealId, 2);
		ParseUser.logIn(email, PASSWORD);
		start();
		activity.findViewById(R.id.item_coupon).performClick();
		waitForMyCoupons();

		ListView active = list(CouponListActiveFragment.class);
		assertEquals(2, active.getAdapter().getCount());
		assertEquals(Arrays.asList(world.dealTitle, world.dealTitle), shownTitles(active));
		ListView others = list(CouponListNotActiveFragment.class);
		assertEquals(Arrays.asList("Rifiutati", world.dealTitle, "Scaduti", expiredTitle, "Usati", world.dealTitle),
				shownTitles(others));
		assertEquals(Arrays.asList("Seleziona"), options());

		// Select, then Cancel: back to the buyer's menu (12), not the merchant's (9)
		shadowOf(activity).clickMenuItem(R.string.menu_select);
		advance(100);
		assertEquals(Arrays.asList("Elimina", "Annulla"), options());
		// While selecting, the active tab's menu type is 10.
		assertEquals(10, activeTab().getFragmentActionBar().getMenuType());
		assertEquals(View.VISIBLE, checkbox(active, 0).getVisibility());
		shadowOf(activity).clickMenuItem(R.string.menu_cancel);
		advance(100);
		assertEquals(View.GONE, checkbox(active, 0).getVisibility());
		assertEquals(12, activeTab().getFragmentActionBar().getMenuType());
		assertEquals(Arrays.asList("Seleziona"), options());

		// Select one, Delete: gone from the backend, the list reloads without it
		shadowOf(activity).clickMenuItem(R.string.menu_select);
		advance(100);
		checkbox(active, 0).performClick();
		// The first row's objectId is taken before Delete so its absence from the backend can be
		// checked afterwards.
		String deleted = ((Coupon) active.getAdapter().getItem(0)).objectId;
		shadowOf(activity).clickMenuItem(R.string.menu_delete);
		waitForMyCoupons();
		assertEquals(0, find("Coupon", "objectId", deleted).length());
		assertEquals(1, list(CouponListActiveFragment.class).getAdapter().getCount());
		// Five seeded coupons minus the deleted one leave four for this user.
		assertEquals(4, find("Coupon", "user", pointer("_User", userId)).length());
		assertEquals(12, ((BaseFragment) content(activity)).getFragmentActionBar().getMenuType());
		assertEquals(Arrays.asList("Seleziona"), options());
	}

	@Test
	public void leavingMyCouponsWhileTheyLoadGoesHome() throws Exception {
		ParseUser.logIn(email, PASSWORD);
		start();
		activity.findViewById(R.id.item_coupon).performClick();
		activity.findViewById(R.id.item_home).performClick();
		// Home's load runs after the coupons' one, which finishes on the left screen
		ListView home = (ListView) activity.findViewById(R.id.categoryList);
		waitUntil("Home lists the macro-category", () -> home.getAdapter() != null && home.getAdapter().getCount() > 0);
		assertTrue(content(activity) instanceof HomeFragment);
	}

	@Test
	public void aUserWithAllTheCouponsAllowedCannotTakeMore() throws Exception {
		// Two held coupons equal the per-user allowance, so the button says so and is disabled.
		coupon(world.dealId, 0);
		coupon(world.dealId, 0);
		ParseUser.logIn(email, PASSWORD);
		start();
		Button save = saveButton(openDeal(world.dealId), "Hai già tutti i coupon concessi");
		assertFalse(save.isEnabled());
	}

	private void start() {
		activity = Robolectric.buildActivity(FirstLevelActivity.class).setup().get();
	}

	/** Opens the deal dialog as Home and the search lists do. */
	private DealDetailFragment openDeal(String dealId) {
		// Shown under the tag "dealDetail", the tag tests look up later to see whether the dialog
		// closed.
		DealDetailFragment deal = DealDetailFragment.newInstance(activity, dealId, true);
		deal.show(activity.getSupportFragmentManager(), "dealDetail");
		advance(0);
		return deal;
	}

	/** The deal's button, once it shows the text. */
	private static Button saveButton(DealDetailFragment deal, String text) {
		Button save = (Button) deal.getView().findViewById(R.id.btnSave);
		// The wait requires both the text and a hidden loading view, so the button's state is
		// settled before anyone clicks it.
		waitUntil("the button shows " + text, () -> save.getText().toString().equals(text)
				&& deal.getView().findViewById(R.id.loading).getVisibility() == View.GONE);
		return save;
	}

	/** Logged in, the paid deal's button starts PaymentActivity; returns the intent it started. */
	private ShadowActivity.IntentForResult startPurchase() throws Exception {
		// A price above zero turns the button into "Compra ora". The value 2.5 appears as "2,50 €"
		// on PaymentActivity's price line.
		update("Deal", world.dealId, "price", 2.5);
		ParseUser.logIn(email, PASSWORD);
		start();
		saveButton(openDeal(world.dealId), "Compra ora (ancora 2)").performClick();
		// Returns the intent together with its request code, which receiveResult needs to route
		// the answer back.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PaymentActivity.class.getName(), started.intent.getComponent().getClassName());
		return started;
	}

	/** Fills PaymentActivity's form and pays; returns it once it has finished. */
	private PaymentActivity pay(Intent intent, int quantity) {
		// Built from the captured intent, so it receives the deal's title and price from the main
		// screen.
		PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
		assertEquals(world.dealTitle, payment.getTitle());
		assertEquals("Prezzo per coupon: 2,50 €", ((TextView) payment.findViewById(R.id.paymentPrice)).getText().toString());
		((EditText) payment.findViewById(R.id.paymentQuantity)).setText(String.valueOf(quantity));
		((EditText) payment.findViewById(R.id.paymentCardNumber)).setText("4242424242424242");
		((EditText) payment.findViewById(R.id.paymentExpMonth)).setText("12");
		((EditText) payment.findViewById(R.id.paymentExpYear)).setText("2030");
		((EditText) payment.findViewById(R.id.paymentCvc)).setText("123");
		payment.findViewById(R.id.paymentButtonPay).performClick();
		// The activity finishes by itself once billing answers, whether the payment succeeded or
		// failed.
		waitUntil("the payment ends", payment::isFinishing);
		return payment;
	}

	private void coupon(String dealId, int status) {
		// Written straight to the backend for the buyer, without going through the app's screens.
		create("Coupon", "deal", pointer("Deal", dealId), "user", pointer("_User", userId), "statusNumber", status);
	}

	private void waitForMyCoupons() {
		waitUntil("My coupons shows its tabs", () -> content(activity) instanceof CouponPagerFragment
				&& ((ViewPager) content(activity).getView().findViewById(R.id.pager)).getAdapter() != null);
		// After the pager appears, advance(100) gives its tabs time before the tests read their
		// lists.
		advance(100);
	}

	private CouponListActiveFragment activeTab() {
		// The tabs are child fragments of the pager screen. Failing with AssertionError marks a
		// missing tab as a test failure.
		for (Fragment tab : content(activity).getChildFragmentManager().getFragments()) {
			if (tab instanceof CouponListActiveFragment) {
				return (CouponListActiveFragment) tab;
			}
		}
		throw new AssertionError("no active tab");
	}

	private ListView list(Class<? extends Fragment> tabClass) {
		for (Fragment tab : content(activity).getChildFragmentManager().getFragments()) {
			if (tabClass.isInstance(tab)) {
				return (ListView) tab.getView().findViewById(R.id.couponList);
			}
		}
		throw new AssertionError("no tab " + tabClass.getSimpleName());
	}

	private static CheckBox checkbox(ListView list, int row) {
		// getChildAt counts only rows laid out on screen, so row 0 is the first row shown.
		return (CheckBox) list.getChildAt(row).findViewById(R.id.couponCheckbox);
	}

	/** The headers and deal titles the list shows, top to bottom (dates left out). */
	private static List<String> shownTitles(ListView list) {
		List<String> texts = new ArrayList<>();
		// Walks the laid-out rows, skipping hidden views and buttons. The regex then drops texts
		// shaped as a year-month-day date followed by hours and minutes.
		for (int i = 0; i < list.getChildCount(); i++) {
			collect(list.getChildAt(i), texts);
		}
		texts.removeIf(text -> text.matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d"));
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && !(view instanceof Button)) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** The titles of the option menu the activity shows now. */
	private List<String> options() {
		// A fresh RoboMenu is filled through onCreateOptionsMenu, so the titles reflect the menu
		// type in force at the moment of the call.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
		}
		return titles;
	}
}
