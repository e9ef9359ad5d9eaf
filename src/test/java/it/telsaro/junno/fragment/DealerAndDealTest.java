/*
 * Opens the dealer page and the deal dialog on the main activity through their newInstance
 * factories, then checks what each shows and what each tap starts. The dealer tests cover the rows
 * and the contact actions, a push refresh, banners finishing after the page is left, the fallback
 * to the Icona image, and a hidden dealer. The dialog tests cover the deal and its dealer, and the
 * button states for paid, expired and sold-out deals. Started intents are read in order from
 * Robolectric's shadow activity. The deal helper creates a current deal with defaults and then
 * overwrites any key and value pairs passed to it.
 */
package it.telsaro.junno.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import org.apache.commons.lang3.text.WordUtils;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import de.greenrobot.event.EventBus;
import it.telsaro.junno.R;
import it.telsaro.junno.activity.BaseActivity;
import it.telsaro.junno.activity.FirstLevelActivity;
import it.telsaro.junno.testing.Neighbourhood;
import it.telsaro.junno.testing.Screens;

import static it.telsaro.junno.testing.Backend.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dealer's page (job 3) and the deal dialog (job 4), each opened as the app opens them.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DealerAndDealTest extends BrowseTest {

	/**
	 * Sets the one-day offsets for deal start and end dates, and the expired deal's end a day in
	 * the past.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	@Test
	public void theDealersPageShowsItsImagesInfosDealsAndContactsEachBehindItsQuestion() throws Exception {
		Neighbourhood world = new Neighbourhood();
		// deal rows show their titles with each word capitalised
		String secondDeal = WordUtils.capitalizeFully(unique("Zuppa")), hiddenDeal = unique("Nascosta");
		String secondDealId = deal(secondDeal, world.dealerId, "price", 0);
		deal(hiddenDeal, world.dealerId, "hidden", true);
		choosePlace(unique("Centro"), world.lat, world.lon, 5);
		FirstLevelActivity activity = startMain();
		// The page is added directly rather than reached from Home, and the wait needs both the
		// action-bar title and more than two rows.
		activity.addContent(DealerDetailFragment.newInstance(activity, world.dealerId));
		ListView list = (ListView) activity.findViewById(R.id.dealerDetailList);
		waitUntil("the dealer is shown", () -> world.dealerTitle.equals(activity.getSupportActionBar().getTitle())
				&& list.getAdapter().getCount() > 2);
		// Reads the first image URL from the backend record, so the wait checks the same address
		// the page loads.
		String image = get("Dealer", world.dealerId).getJSONArray("images").getJSONObject(0).getString("url");
		waitUntil("its image is shown", () -> loaded(image));
		Screens.save(activity, "dealer");
		View page = content(activity).getView();
		// The dealer's single image gives the pager one page.
		assertEquals(1, ((ViewPager) page.findViewById(R.id.pager)).getAdapter().getCount());
		assertEquals("Aperto tutti i giorni", text(page, R.id.dealerInfos));
		String rows = rows(list);
		// The rows must appear in this order: deals header, both visible deals, infos header,
		// address, phone, website and mail.
		assertTrue(rows, rows.contains(activity.getString(R.string.lbl_deals) + "|" + WordUtils.capitalizeFully(world.dealTitle) + "|\n" + secondDeal + "|\n"
				+ activity.getString(R.string.lbl_infos) + "|Via Roma 1, Torino|\n0110000000|\nhttp://127.0.0.1/negozio|\nnegozio@example.org|"));
		assertFalse(rows, rows.contains(hiddenDeal));

		// a push refresh shows the same rows again, not twice
		EventBus.getDefault().post(new BaseActivity.PushReceivedRefershContentDealer());
		DealerDetailFragment dealerPage = (DealerDetailFragment) content(activity);
		waitUntil("the page is loaded again", () -> !dealerPage.isLoading);
		assertEquals(rows, rows(list));

		// the deal tapped is the one that opens, not the dealer's first
		tapRow(list, secondDeal);
		assertEquals(secondDealId, dealDialog(activity).mDealObjectId);
		dealDialog(activity).dismiss();
		advance(0);

		// Each getNextStartedActivity call takes the next started intent from the shadow's queue,
		// so every action below reads its own intent.
		ShadowActivity screen = shadowOf(activity);
		tapRow(list, "Via Roma 1, Torino");
		confirm(R.string.navigate);
		// The expected destination puts the dealer a thousandth of a degree east of the chosen
		// place.
		assertEquals("http://maps.google.com/maps?daddr=" + world.lat + "," + (world.lon + 0.001),
				screen.getNextStartedActivity().getDataString());

		tapRow(list, "0110000000");
		// Tapping the phone row first asks for CALL_PHONE.
		assertEquals(Manifest.permission.CALL_PHONE, screen.getLastRequestedPermission().requestedPermissions[0]);
		screen.getNextStartedActivity(); // the system's question
		// The queue must hold nothing more, so no call intent is started before the permission.
		assertNull("no call before the permission", screen.getNextStartedActivity());
		// The grant alone is not enough: the result must reach the activity with
		// PHONE_PERMISSION_REQUEST before the dial confirmation appears.
		grantPermissions(Manifest.permission.CALL_PHONE);
		activity.onRequestPermissionsResult(BaseActivity.PHONE_PERMISSION_REQUEST, new String[] {Manifest.permission.CALL_PHONE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		confirm(R.string.dial);
		Intent call = screen.getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0110000000", call.getDataString());

		tapRow(list, "http://127.0.0.1/negozio");
		confirm(R.string.go_to_website);
		assertEquals("http://127.0.0.1/negozio", screen.getNextStartedActivity().getDataString());

		tapRow(list, "negozio@example.org");
		confirm(R.string.send);
		// The mail address travels as a one-element EXTRA_EMAIL array on a send intent.
		Intent mail = screen.getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"negozio@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		choose(activity, R.string.menu_share);
		// Sharing starts a chooser, and the send intent is wrapped inside it under EXTRA_INTENT.
		Intent share = screen.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains(world.dealerTitle) && text.contains("Via Roma 1, Torino"));
	}

	@Test
	public void aDealerLeftBeforeItsBannersLoadKeepsNoBannerTimer() {
		Neighbourhood world = new Neighbourhood();
		choosePlace(unique("Centro"), world.lat, world.lon, 5);
		FirstLevelActivity activity = startMain();
		DealerDetailFragment dealer = DealerDetailFragment.newInstance(activity, world.dealerId);
		activity.addContent(dealer);
		activity.onBackPressed(); // left at once, while its banners still load
		waitUntil("its banners have loaded", () -> dealer.mBanners != null && dealer.mBanners.size() == 1);
		assertNull("no banner rotation runs for the page left", dealer.bannerTimer);
	}

	@Test
	public void aDealerWithoutImagesShowsItsIcona() {
		Neighbourhood world = new Neighbourhood();
		// Borrows the macro-category's image file name as the Icona, so it names an image the
		// backend holds.
		String icona = get("MacroCategory", world.macroId).optJSONObject("imageFile").optString("name");
		// With the images array emptied, the pager still has one page, and the image loaded is
		// img_base_url followed by the Icona.
		update("Dealer", world.dealerId, "images", array(), "Icona", icona);
		choosePlace(unique("Centro"), world.lat, world.lon, 5);
		FirstLevelActivity activity = startMain();
		activity.addContent(DealerDetailFragment.newInstance(activity, world.dealerId));
		waitUntil("the dealer is shown", () -> world.dealerTitle.equals(activity.getSupportActionBar().getTitle()));
		assertEquals(1, ((ViewPager) content(activity).getView().findViewById(R.id.pager)).getAdapter().getCount());
		waitUntil("the Icona is shown", () -> loaded(activity.getString(R.string.img_base_url) + icona));

		// a dealer no longer shown: the page says so and stops loading
		activity.addContent(DealerDetailFragment.newInstance(activity, create("Dealer", "title", unique("Chiuso"), "hidden", true)));
		View closed = content(activity).getView().findViewById(R.id.progressBar);
		waitUntil("the page stops loading", () -> closed.getVisibility() == View.GONE);
		assertEquals(activity.getString(R.string.problems_retrieving_data), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theDealDialogShowsTheDealItsStockAndItsDealer() throws Exception {
		Neighbourhood world = new Neighbourhood();
		choosePlace(unique("Centro"), world.lat, world.lon, 5);
		FirstLevelActivity activity = startMain();
		View dialog = showDeal(activity, world.dealId);
		Screens.save(dealDialog(activity).getDialog(), "deal");
		assertEquals(world.dealTitle, text(dialog, R.id.dealTitle));
		assertEquals(world.dealerTitle, text(dialog, R.id.dealerTitle));
		assertEquals("Un caffè in omaggio", text(dialog, R.id.dealDescription));
		// The end date is parsed from the backend's ISO string in UTC, then formatted in the
		// default zone, as the dialog shows it.
		Date end = parseIso(get("Deal", world.dealId).getJSONObject("availabilityEndDate").getString("iso"));
		assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(end), text(dialog, R.id.dealValidity));
		assertEquals(1, ((ViewPager) dialog.findViewById(R.id.pager)).getAdapter().getCount());
		assertEquals("10", text(dialog, R.id.dealDisp));
		Button button = (Button) dialog.findViewById(R.id.btnSave);
		assertEquals(activity.getString(R.string.coupon_book), button.getText().toString());
		assertTrue(button.isEnabled());

		// As on the dealer page, sharing goes through a chooser, and the text must name both the
		// deal and its dealer.
		dialog.findViewById(R.id.btnShare).performClick();
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains(world.dealTitle) && text.contains(world.dealerTitle));

		// Tapping the dealer area closes the dialog and opens that dealer's page.
		dialog.findViewById(R.id.dealerContainer).performClick();
		advance(0);
		assertNull(dealDialog(activity));
		assertEquals(world.dealerId, content(activity).getArguments().getString("pObjectId"));
	}

	@Test
	public void theButtonTellsPaidExpiredAndSoldOutDeals() {
		Neighbourhood world = new Neighbourhood();
		// A price of 25 makes the button read as buy-now.
		String paid = deal(unique("Cena"), world.dealerId, "price", 25);
		String poster = get("MacroCategory", world.macroId).optJSONObject("imageFile").optString("name");
		// Ending a day ago makes the deal expired. The images array is emptied so the poster
		// becomes its only picture.
		String expired = deal(unique("Passata"), world.dealerId, "images", array(), "Locandina", poster,
				"availabilityEndDate", date(new Date(System.currentTimeMillis() - DAY)));
		// Two Coupon records with statusNumber 1 against an availability of 2. The dialog must
		// then show 0 left, hide the stock, and keep the save label.
		String soldOut = deal(unique("Esaurita"), world.dealerId, "couponAvailabilityNumber", 2);
		for (int i = 0; i < 2; i++) {
			create("Coupon", "deal", pointer("Deal", soldOut), "statusNumber", 1);
		}
		choosePlace(unique("Centro"), world.lat, world.lon, 5);
		FirstLevelActivity activity = startMain();

		View dialog = showDeal(activity, paid);
		assertEquals(activity.getString(R.string.coupon_buy_now), text(dialog, R.id.btnSave));
		dealDialog(activity).dismiss();

		dialog = showDeal(activity, expired);
		assertEquals(activity.getString(R.string.coupon_expired), text(dialog, R.id.btnSave));
		assertFalse(dialog.findViewById(R.id.btnSave).isEnabled());
		assertEquals(View.INVISIBLE, dialog.findViewById(R.id.dispContainer).getVisibility());
		// without images the deal shows its poster ("Locandina")
		assertEquals(1, ((ViewPager) dialog.findViewById(R.id.pager)).getAdapter().getCount());
		waitUntil("the poster is shown", () -> loaded(activity.getString(R.string.img_base_url) + poster));
		dealDialog(activity).dismiss();

		dialog = showDeal(activity, soldOut);
		assertEquals(activity.getString(R.string.coupon_save), text(dialog, R.id.btnSave));
		assertEquals("0", text(dialog, R.id.dealDisp));
		assertEquals(View.INVISIBLE, dialog.findViewById(R.id.dispContainer).getVisibility());
	}

	/** Opens the deal's dialog as Home's deal offers do; its view once the deal is in. */
	private static View showDeal(FirstLevelActivity activity, String dealId) {
		// DialogFragment.show commits its transaction asynchronously, so advance(0) runs before it
		// to settle earlier work and after it so dealDialog finds the fragment.
		advance(0);
		DealDetailFragment.newInstance(activity, dealId, true).show(activity.getSupportFragmentManager(), "dealDetail");
		advance(0);
		View view = dealDialog(activity).getView();
		// The deal_detail view becomes visible only once the deal has loaded, so the returned view
		// is ready to read.
		waitUntil("the deal is shown", () -> view.findViewById(R.id.deal_detail).getVisibility() == View.VISIBLE);
		return view;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** True once the image loader holds the picture from that address. */
	private static boolean loaded(String url) {
		// MemoryCacheUtil lists the cached bitmaps for that URI at any size, so any entry means
		// the picture was decoded into memory.
		return !MemoryCacheUtil.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache()).isEmpty();
	}

	/** A deal of the dealer, on for a day more, 10 coupons; other fields as key, value pairs. */
	private static String deal(String title, String dealerId, Object... fields) {
		// The new deal starts current, free and visible, with 10 coupons and the dealer's own
		// images. The update then overwrites these with the given pairs, such as "images" with an
		// empty array.
		String id = create("Deal", "title", title, "dealer", pointer("Dealer", dealerId), "infos", "Per due persone",
				"images", get("Dealer", dealerId).optJSONArray("images"), "hidden", false, "price", 0,
				"availabilityStartDate", date(new Date(System.currentTimeMillis() - DAY)),
				"availabilityEndDate", date(new Date(System.currentTimeMillis() + DAY)),
				"couponAvailabilityNumber", 10, "maxCouponsPerUser", 2);
		update("Deal", id, fields);
		return id;
	}

	private static Date parseIso(String iso) throws Exception {
		// The pattern takes Z as a literal, so the zone is set to UTC; otherwise the time would be
		// read in the local zone and shifted.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		return format.parse(iso);
	}
}
