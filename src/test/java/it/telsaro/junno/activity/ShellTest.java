/*
 * Drives the app's shell activities under Robolectric against the backend that AppTest and Backend
 * reach. Each test seeds data, builds an activity and triggers clicks, menu items, permission
 * results, device positions or push broadcasts. It then checks texts, preferences, started
 * intents, EventBus posts and the tracker's hits. Looper time moves only through advance.
 * Background AsyncTasks are awaited with waitForTasks or waitUntil before any assertion that needs
 * loaded data. The helpers at the end read texts and tracked screens, build an activity's options
 * menu and record events.
 */
package it.telsaro.junno.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;
import it.telsaro.junno.R;
import it.telsaro.junno.ar.fragment.AugmentedRealityFragment;
import it.telsaro.junno.core.WutApplication;
import it.telsaro.junno.fragment.AroundFragment;
import it.telsaro.junno.fragment.BaseFragment;
import it.telsaro.junno.fragment.CreditsFragment;
import it.telsaro.junno.fragment.DealDetailFragment;
import it.telsaro.junno.fragment.DealerDetailFragment;
import it.telsaro.junno.fragment.HomeFragment;
import it.telsaro.junno.fragment.LoginFragment;
import it.telsaro.junno.fragment.SearchWithoutCategoriesFragment;
import it.telsaro.junno.model.MacroCategory;
import it.telsaro.junno.model.PushParams;
import it.telsaro.junno.testing.AppTest;
import it.telsaro.junno.testing.Neighbourhood;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static it.telsaro.junno.testing.Backend.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's shell: the splash and the place choice, the main screen's side menu and action bar,
 * the device's position, push notifications and the analytics tracker.
 */
public class ShellTest extends AppTest {

	/**
	 * FINE is the permission every flow here asks for. PASSWORD is shared by the accounts the
	 * merchant test signs up and logs in.
	 */
	private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION, PASSWORD = "Password1!";

	@Test
	public void aDeniedPositionClosesTheAppALaterRunOpensTheMainScreenAfterTwoSeconds() {
		// back within the first second closes the splash without asking for anything
		ActivityController<SplashActivity> closed = Robolectric.buildActivity(SplashActivity.class).setup();
		// Back is pressed before the one-second mark and the activity is torn down, so advancing
		// past that mark must bring up no dialog.
		closed.get().onBackPressed();
		closed.pause().stop().destroy();
		advance(1000);
		assertNull(ShadowDialog.getLatestDialog());

		SplashActivity denied = Robolectric.buildActivity(SplashActivity.class).setup().get();
		advance(1000);
		ShadowDialog.getLatestDialog().dismiss(); // the explanation, then the request
		advance(0);
		assertEquals(FINE, shadowOf(denied).getLastRequestedPermission().requestedPermissions[0]);
		// Clearing the intents started so far makes the null check below see only what the denial
		// starts.
		shadowOf(denied).clearNextStartedActivities();
		// The denial shows a dialog with the push_disabled_position message. The activity keeps
		// running until that dialog is dismissed, then finishes without opening another screen.
		denied.onRequestPermissionsResult(101, new String[] {FINE}, new int[] {PERMISSION_DENIED});
		Dialog closing = ShadowDialog.getLatestDialog();
		assertEquals(app().getString(R.string.push_disabled_position), text(closing.findViewById(android.R.id.message)));
		assertFalse(denied.isFinishing());
		closing.dismiss();
		advance(0);
		assertTrue(denied.isFinishing());
		assertNull(shadowOf(denied).getNextStartedActivity());

		// With a place chosen and the permission already granted, this run of the splash asks
		// nothing and only waits.
		choosePlace(unique("Torino"), 45, 7.6, 10);
		grantPermissions(FINE);
		// start is read before the activity is built, so the two-second mark counts from the
		// splash's creation.
		long start = SystemClock.uptimeMillis();
		SplashActivity later = Robolectric.buildActivity(SplashActivity.class).setup().get();
		advance(1000);
		// A pending message 0 on mWaitingHandler shows that the delayed move to the next screen
		// has been posted.
		waitUntil("the splash schedules the next screen", () -> later.mWaitingHandler.hasMessages(0));
		// the splash measures on the wall clock and waits on the looper's, which runs ahead here: not before 2 s of either
		advance(start + 1999 - SystemClock.uptimeMillis());
		// For example, if uptime is start + 1200 after the first advance, the call above moves 799
		// ms to start + 1999. That is one millisecond short of two seconds, so nothing may have
		// started yet.
		assertNull(shadowOf(later).getNextStartedActivity());
		// From there the splash must finish within further 100 ms steps and open
		// FirstLevelActivity.
		waitUntil("the splash moves on", () -> {
			advance(100);
			return later.isFinishing();
		});
		assertEquals(FirstLevelActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void choosingMyPositionStoresItAndOpensTheMainScreen() {
		grantPermissions(FINE);
		SelectLocationActivity places = Robolectric.buildActivity(SelectLocationActivity.class).setup().get();
		// The place rows come from background tasks, so they must be done before row 0 is clicked.
		waitForTasks();
		((ListView) places.findViewById(R.id.placesList)).performItemClick(null, 0, 0);
		assertTrue(prefs().getBoolean("myLocationPreference", false));
		assertFalse(prefs().getBoolean("firstRun", true));
		assertEquals(FirstLevelActivity.class.getName(), shadowOf(places).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void eachMenuItemOpensItsScreenAndTellsTheTracker() {
		String place = unique("Torino");
		// The place lies at a random point with latitude 10 to 70 and longitude −150 to −50. Only
		// its title is checked in the header.
		choosePlace(place, 10 + Math.random() * 60, -150 + Math.random() * 100, 10);
		grantPermissions(FINE);
		FirstLevelActivity main = Robolectric.buildActivity(FirstLevelActivity.class).setup().get();
		assertEquals(place, text(main.findViewById(R.id.locationTitle)));
		assertEquals(app().getString(R.string.lbl_user), text(main.findViewById(R.id.txtItemUser)));
		assertTrue(content(main) instanceof HomeFragment);
		// On a fresh tracker the first hit is Home's: "&t" holds the hit type and "&cd" the screen
		// name that lastScreen reads.
		assertEquals("homeViewController", lastScreen());
		assertEquals("screenview", WutApplication.getInstance().getDefaultTracker().getHits().get(0).get("&t"));

		// Search puts a SearchView into the action bar as its custom view and turns
		// DISPLAY_SHOW_CUSTOM on.
		main.findViewById(R.id.item_search).performClick();
		assertTrue(content(main) instanceof SearchWithoutCategoriesFragment);
		ActionBar actionBar = main.getSupportActionBar();
		assertTrue(actionBar.getCustomView() instanceof SearchView);
		assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) != 0);

		main.findViewById(R.id.item_around).performClick();
		assertTrue(content(main) instanceof AroundFragment);
		assertEquals("citiesViewController", lastScreen());
		main.findViewById(R.id.item_credits).performClick();
		assertTrue(content(main) instanceof CreditsFragment);
		assertEquals("creditsViewController", lastScreen());
		main.findViewById(R.id.item_user).performClick();
		assertTrue(content(main) instanceof LoginFragment);

		// logged out: My coupons asks to log in, and Merchant coupons is not there
		main.findViewById(R.id.item_coupon).performClick();
		// The coupon item only raises a dialog, and the content stays on LoginFragment.
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.coupon_login_required), shadowOf(login).getTitle().toString());
		assertTrue(content(main) instanceof LoginFragment);
		assertEquals(View.GONE, main.findViewById(R.id.item_coupon_merchant).getVisibility());

		main.findViewById(R.id.item_home).performClick();
		assertTrue(content(main) instanceof HomeFragment);
		// Waits for the tasks Home started, so the test ends with none pending.
		waitForTasks();
	}

	@Test
	public void theMenuHeaderShowsMyPositionAndTheUserAndAMerchantSeesTheirCoupons() throws Exception {
		// With the first run done and my position chosen, the header shows the fixed "La mia
		// posizione" title.
		prefs().edit().putBoolean("firstRun", false).putBoolean("myLocationPreference", true).commit();
		// One plain account with a first and last name, and one account that addMerchant links to
		// a new dealer.
		String dealerId = create("Dealer", "title", unique("Bottega"));
		String plain = unique("cliente"), merchant = unique("esercente");
		signUp(plain, PASSWORD, "firstName", "Anna", "lastName", "Rossi");
		addMerchant(dealerId, signUp(merchant, PASSWORD));
		// The plain user is logged in before the activity is built, so the menu made in onCreate
		// shows that user.
		ParseUser.logIn(plain, PASSWORD);

		FirstLevelActivity main = Robolectric.buildActivity(FirstLevelActivity.class).setup().get();
		View merchantCoupons = main.findViewById(R.id.item_coupon_merchant);
		waitForTasks(); // the menu's role check
		assertEquals("La mia posizione", text(main.findViewById(R.id.locationTitle)));
		// A first and last name appear joined by a space. The merchant account has none and shows
		// its username, as checked at the end.
		assertEquals("Anna Rossi", text(main.findViewById(R.id.txtItemUser)));
		assertEquals(View.GONE, merchantCoupons.getVisibility());

		// After a change of user the menu refreshes only through updateMenuUser. Its role check
		// runs in the background, so the visibility is polled.
		ParseUser.logIn(merchant, PASSWORD);
		main.updateMenuUser();
		waitUntil("the merchant sees Merchant coupons", () -> merchantCoupons.getVisibility() == View.VISIBLE);
		assertEquals(merchant, text(main.findViewById(R.id.txtItemUser)));
	}

	@Test
	public void arAsksForPositionAndCameraAndOpensOnceTheyAreGrantedAndTheNextMenuItemLeavesItsLayout() {
		Neighbourhood world = new Neighbourhood();
		choosePlace(unique("Torino"), world.lat, world.lon, 10);
		FirstLevelActivity main = Robolectric.buildActivity(FirstLevelActivity.class).setup().get();
		// The AR item asks for location and camera together under code 101. Until both are
		// granted, Home stays the content even after 500 ms.
		main.findViewById(R.id.item_ar).performClick();
		PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		assertEquals(101, request.requestCode);
		assertArrayEquals(new String[] {FINE, Manifest.permission.CAMERA}, request.requestedPermissions);
		advance(500);
		assertTrue(content(main) instanceof HomeFragment);

		// Both are granted in the shadow and then the result is delivered, so AR replaces Home
		// once the looper moves 500 ms on.
		grantPermissions(request.requestedPermissions);
		main.onRequestPermissionsResult(101, request.requestedPermissions, new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED});
		advance(500);
		assertTrue(content(main) instanceof AugmentedRealityFragment);
		assertEquals("ARViewController", lastScreen());

		// Leaving AR for another menu item must restore standard action-bar navigation and release
		// the orientation that AR locks.
		main.findViewById(R.id.item_credits).performClick();
		assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, main.getSupportActionBar().getNavigationMode());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.getRequestedOrientation());
	}

	@Test
	public void aSecondLevelScreenShowsUpAndBackRestoresTheScreenBeneath() {
		Neighbourhood world = new Neighbourhood();
		choosePlace(unique("Torino"), world.lat, world.lon, 10);
		grantPermissions(FINE);
		FirstLevelActivity main = Robolectric.buildActivity(FirstLevelActivity.class).setup().get();
		// Beneath's constructor sets the title "Sotto" and menu type 12, whose menu holds the
		// select item. switchContent makes it the first-level content.
		Beneath beneath = new Beneath();
		main.switchContent(beneath);
		ActionBar actionBar = main.getSupportActionBar();
		assertEquals("Sotto", actionBar.getTitle());
		assertNotNull(options(main).findItem(R.string.menu_select));

		// addContent stacks the dealer detail on top. Its title arrives once the dealer has
		// loaded, and its menu offers share in place of select.
		main.addContent(DealerDetailFragment.newInstance(main, world.dealerId));
		waitUntil("the dealer's title is in the action bar", () -> world.dealerTitle.equals(String.valueOf(actionBar.getTitle())));
		assertNotNull(options(main).findItem(R.string.menu_share));
		assertNull(options(main).findItem(R.string.menu_select));

		// Up pops back to Beneath, resumes it exactly once and brings back its title and menu.
		shadowOf(main).clickMenuItem(android.R.id.home); // up
		assertSame(beneath, content(main));
		assertEquals(1, beneath.resumed);
		assertEquals("Sotto", actionBar.getTitle());
		assertNotNull(options(main).findItem(R.string.menu_select));
		// On the first level, up opens the drawer with a slide. A second of looper time plus a
		// full draw of the window lets that slide reach its open state.
		shadowOf(main).clickMenuItem(android.R.id.home); // on the first level it opens the menu
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		advance(1000);
		View decor = main.getWindow().getDecorView();
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888))); // the slide's end
		advance(0);
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
	}

	@Test
	public void theOptionsOfEachMenuTypePostTheirEvents() {
		choosePlace(unique("Torino"), 45, 7.6, 10);
		grantPermissions(FINE);
		FirstLevelActivity main = Robolectric.buildActivity(FirstLevelActivity.class).setup().get();
		// Each choose builds the options menu for the activity's current type and selects one
		// item. Posted keeps every event the EventBus delivers.
		Posted posted = new Posted();
		EventBus.getDefault().register(posted);

		choose(main, R.string.menu_map); // Home: type 2
		assertEquals(BaseActivity.ViewType.MAP, posted.last(BaseActivity.ChangeOfferViewType.class).offerViewType);
		// Menu type 9 offers select and the coupon sort orders. Type 10 offers delete and cancel.
		main.setOptionMenu(9);
		choose(main, R.string.menu_select);
		assertNotNull(posted.last(BaseActivity.CouponSelect.class));
		choose(main, R.string.menu_sort_date_desc);
		assertEquals(BaseActivity.CouponSortType.DATE_DESC, posted.last(BaseActivity.ChangeCouponSortType.class).couponSortType);
		main.setOptionMenu(10);
		choose(main, R.string.menu_delete);
		assertNotNull(posted.last(BaseActivity.CouponDelete.class));
		choose(main, R.string.menu_cancel);
		assertNotNull(posted.last(BaseActivity.CouponDiscard.class));
		waitForTasks();
	}

	@Test
	public void myPositionLoadsHomeAroundTheDeviceAlsoWhenTheFixComesLater() {
		Neighbourhood world = new Neighbourhood();
		prefs().edit().putBoolean("firstRun", false).putBoolean("myLocationPreference", true).commit();
		grantPermissions(FINE);
		LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// With both providers off, the device has no position until setDeviceLocation supplies
		// one.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

		// no fix yet: Home waits; then the device finds itself in the neighbourhood
		ActivityController<FirstLevelActivity> waiting = Robolectric.buildActivity(FirstLevelActivity.class).setup();
		ListView home = (ListView) waiting.get().findViewById(R.id.categoryList);
		// Without a fix, Home lists nothing even after its tasks have finished.
		waitForTasks();
		assertEquals(0, home.getAdapter().getCount());
		// A fix arriving later makes Home load the neighbourhood's macro-category, whose first row
		// holds the neighbourhood's two offers.
		setDeviceLocation(world.lat, world.lon);
		waitUntil("Home lists the neighbourhood's offers", () -> offersOfFirstRow(home) == 2);
		assertEquals(world.macroTitle, ((MacroCategory) home.getAdapter().getItem(0)).title);
		waitForTasks();
		waiting.pause().stop().destroy();

		// the device is elsewhere when Home starts: none of those offers
		setDeviceLocation(world.lat + 5, world.lon);
		// Five degrees of latitude is about 555 km. Home still lists the macro-category, but none
		// of its offers lie near the device.
		FirstLevelActivity elsewhere = Robolectric.buildActivity(FirstLevelActivity.class).setup().get();
		ListView farHome = (ListView) elsewhere.findViewById(R.id.categoryList);
		waitUntil("Home lists the macro-category", () -> farHome.getAdapter().getCount() == 1);
		waitForTasks();
		assertEquals(0, offersOfFirstRow(farHome));
	}

	@Test
	public void aPushShowsANotificationThatOpensItsDealOrDealer() {
		Neighbourhood world = new Neighbourhood();
		choosePlace(unique("Torino"), world.lat, world.lon, 10);
		grantPermissions(FINE);
		Posted posted = new Posted();
		EventBus.getDefault().register(posted);

		// push broadcasts Parse's receive action with this payload. Key "d" carries a deal id,
		// which becomes the dealId of the PushParams in the notification's intent.
		Intent openDeal = push(json("aps", json("alert", "Un caffè in omaggio"), "d", world.dealId));
		assertEquals(world.dealId, ((PushParams) openDeal.getSerializableExtra("PushParams")).dealId);
		// Starting the main screen with that intent opens the deal detail under the tag
		// "dealDetail" and posts a refresh event.
		ActivityController<FirstLevelActivity> controller = Robolectric.buildActivity(FirstLevelActivity.class, openDeal).setup();
		FirstLevelActivity main = controller.get();
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("dealDetail") instanceof DealDetailFragment);
		assertNotNull(posted.last(BaseActivity.PushReceivedRefershContentDeal.class));

		// Key "e" carries a dealer id. newIntent delivers this second push to the running
		// activity, which replaces its content with the dealer detail.
		Intent openDealer = push(json("aps", json("alert", "Novità dal negozio"), "e", world.dealerId));
		controller.newIntent(openDealer);
		assertTrue(content(main) instanceof DealerDetailFragment);
		assertNotNull(posted.last(BaseActivity.PushReceivedRefershContentDealer.class));
		waitUntil("the dealer is shown", () -> world.dealerTitle.equals(String.valueOf(main.getSupportActionBar().getTitle())));
	}

	/** Sends a push as Parse delivers it; returns the intent of the notification it shows. */
	private static Intent push(JSONObject data) {
		// The broadcast goes only to the app's package. advance(0) lets the receiver post the
		// notification, which is expected under id 1. Its text must equal the alert, and its tap
		// must open FirstLevelActivity.
		app().sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app().getPackageName())
				.putExtra("com.parse.Data", data.toString()));
		advance(0);
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(1);
		assertEquals(data.optJSONObject("aps").optString("alert"), shadowOf(notification).getContentText().toString());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(FirstLevelActivity.class.getName(), open.getComponent().getClassName());
		return open;
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static String lastScreen() {
		List<Map<String, String>> hits = WutApplication.getInstance().getDefaultTracker().getHits();
		// The screen name ("&cd") of the newest hit, or null when nothing has been tracked yet.
		return hits.isEmpty() ? null : hits.get(hits.size() - 1).get("&cd");
	}

	private static int offersOfFirstRow(ListView home) {
		// -1 means "not loaded yet" in both cases: no rows, or a first macro-category whose offers
		// are still null. A poll for a count of 0 or 2 therefore cannot match too early.
		if (home.getAdapter().getCount() == 0) {
			return -1;
		}
		MacroCategory macro = (MacroCategory) home.getAdapter().getItem(0);
		return macro.offers == null ? -1 : macro.offers.size();
	}

	/** The options menu the activity makes for its current type. */
	private static Menu options(BaseActivity activity) {
		// A new MenuBuilder on each call shows the menu for the activity's type at that moment.
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	/** Chooses an item (also one in a submenu) of the activity's options menu. */
	private static void choose(BaseActivity activity, int itemId) {
		MenuItem item = options(activity).findItem(itemId);
		// Fails the test when the current menu type has no such item.
		assertNotNull(item);
		activity.onOptionsItemSelected(item);
	}

	/** Waits until the app's AsyncTasks queued so far are done (they run one after the other). */
	private static void waitForTasks() {
		// An empty task is queued last, and its onPostExecute sets the flag only after the tasks
		// ahead of it are done. The one-element array lets the anonymous class and the lambda
		// share that flag.
		final boolean[] done = {false};
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				done[0] = true;
			}
		}.execute();
		waitUntil("the app's background tasks", () -> done[0]);
	}

	/** Records what is posted on the EventBus. */
	public static class Posted {
		private final List<Object> events = new ArrayList<>();

		/**
		 * The Object parameter lets this subscriber receive every posted event. The list keeps the
		 * order in which they were posted.
		 */
		public void onEvent(Object event) {
			events.add(event);
		}

		<T> T last(Class<T> type) {
			// The scan starts at the newest event, so the latest of that type or a subtype wins.
			// It returns null when there is none.
			for (int i = events.size() - 1; i >= 0; i--) {
				if (type.isInstance(events.get(i))) {
					return type.cast(events.get(i));
				}
			}
			return null;
		}
	}

	/** A first-level screen that counts the times it is shown again after back. */
	public static class Beneath extends BaseFragment {
		int resumed;

		/**
		 * Title and menu type are set at construction, so they apply as soon as the activity shows
		 * the fragment.
		 */
		public Beneath() {
			getFragmentActionBar().setTitle("Sotto");
			getFragmentActionBar().setMenuType(12);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return new View(getActivity());
		}

		@Override
		public void onFragmentResume() {
			// Counts the times back shows this screen again, which the up test expects to be
			// exactly 1.
			resumed++;
		}
	}
}
