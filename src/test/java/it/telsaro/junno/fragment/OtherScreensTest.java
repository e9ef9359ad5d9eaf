/*
 * Robolectric tests that open FirstLevelActivity on a chosen place and switch straight to the
 * Offers, Search, Categories and DealerList fragments, or tap Credits in the menu, then poll with
 * waitUntil and advance until the backend's data shows. putInTheWorld extends a Neighbourhood with
 * an empty category, a wide banner and a second macro-category with its own category, dealer and
 * offer. Tests that use it call it before start, which centres on world's coordinates, or on 45, 7
 * when world is null. The controller kept in a field lets closeTheScreen pause, stop and destroy
 * the activity after each test, and lets a test recreate it. texts and collect gather the visible,
 * non-empty TextView texts of a view tree in layout order, and the assertions compare these lists
 * with expected titles.
 */
package it.telsaro.junno.fragment;

import android.Manifest;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.telsaro.junno.R;
import it.telsaro.junno.activity.FirstLevelActivity;
import it.telsaro.junno.model.Place;
import it.telsaro.junno.testing.AppTest;
import it.telsaro.junno.testing.Neighbourhood;
import it.telsaro.junno.testing.Screens;

import static it.telsaro.junno.testing.Backend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Credits from the menu, and the screens the menu does not reach (issue 9), opened directly on the
 * main screen: Offers, Search, Categories and the Dealer list a category opens. Around the
 * neighbourhood there is a second macro-category with its own category, dealer and offer, and the
 * first macro-category has a category with no dealers.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OtherScreensTest extends AppTest {

	private Neighbourhood world;
	/**
	 * Set by putInTheWorld and left null in tests that do not call it; waitForCategories and the
	 * strip assertions read them.
	 */
	private String categoryTitle, otherMacroTitle, otherCategoryTitle, otherDealerTitle, emptyCategory, emptyCategoryTitle;
	private ActivityController<FirstLevelActivity> controller;
	private FirstLevelActivity main;

	@After
	public void closeTheScreen() {
		// stops the screens' slideshow and banner timers
		if (controller != null) {
			// Without pause, stop and destroy, the timers would keep posting work to the looper
			// after the test ends.
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void creditsFromTheMenuShowThePageWithTheAppVersion() {
		start();
		main.findViewById(R.id.item_credits).performClick();

		assertTrue(content(main) instanceof CreditsFragment);
		assertEquals("Crediti", String.valueOf(main.getSupportActionBar().getTitle()));
		// Credits loads HTML through loadDataWithBaseURL, which the shadow records so the page's
		// data and base URL can be checked.
		WebView page = (WebView) content(main).getView().findViewById(R.id.webview);
		ShadowWebView.LoadDataWithBaseURL shown = shadowOf(page).getLastLoadDataWithBaseURL();
		assertTrue(shown.data, shown.data.contains("Versione 1.0"));
		assertFalse(shown.data.contains("#1#"));
		// With the assets folder as base URL, relative references in the page resolve to the app's
		// assets.
		assertEquals("file:///android_asset/", shown.baseUrl);
		Screens.save(main, "credits");
	}

	@Test
	public void offersLoopTheCategoriesWithTheirOffersShowTheDealersOnTheMapAndMoveWithThePlace() {
		putInTheWorld();
		String placeTitle = unique("Altrove");
		// A place three degrees of latitude north of the neighbourhood, chosen later from the
		// places panel.
		double placeLat = world.lat + 3, placeLon = world.lon;
		create("Place", "title", placeTitle, "location", geo(placeLat, placeLon), "radius", 10);
		// frames come as the clock moves, as on a device: the strip's scroll listener moves the
		// pager list, which lays the screen out again on the next frame, and so on
		ShadowChoreographer.setPaused(true);
		start();
		// Opened directly because the menu does not reach Offers.
		OffersFragment offers = OffersFragment.newInstance(main);
		main.switchContent(offers);
		ListView strip = (ListView) offers.getView().findViewById(R.id.categoryList);
		ListView pagers = (ListView) offers.getView().findViewById(R.id.pagerList);
		TextView shownTitle = (TextView) offers.getView().findViewById(R.id.txtMacroCategory);
		// Holds until the strip is shown and the top pager row has at least one offer.
		waitUntil("the categories and their offers are shown", () -> {
			advance(20);
			return strip.getVisibility() == View.VISIBLE && offersShown(pagers) > 0;
		});
		Screens.save(main, "offers");
		// the strip repeats the two macro-categories (ascending sortIndex) over and over
		assertEquals(100, strip.getAdapter().getCount());
		// Positions 40 and 42 hold the neighbourhood's macro-category and 41 the second (sortIndex
		// 2), so the two alternate, with the first on even positions.
		assertEquals(world.macroTitle, title(strip, 40));
		assertEquals(otherMacroTitle, title(strip, 41));
		assertEquals(world.macroTitle, title(strip, 42));
		// the pager row of the named macro-category is in step with the strip, with its offers
		assertInStep(strip, pagers, shownTitle);
		// Moves the strip on by one row; the shown title must change and the pager list must
		// follow.
		strip.setSelection(strip.getFirstVisiblePosition() + 1);
		String before = shownTitle.getText().toString();
		waitUntil("the strip moves on", () -> {
			advance(20);
			return !before.equals(shownTitle.getText().toString()) && offersShown(pagers) > 0;
		});
		assertInStep(strip, pagers, shownTitle);

		chooseOption(main, R.string.menu_map);
		MapView map = (MapView) offers.getView().findViewById(R.id.map);
		// the dealers of the macro-category in line (the strip may still be gliding when the map opens)
		waitUntil("the map shows the dealers", () -> {
			advance(20);
			// Either macro-category may be the one in line, so either dealer alone is accepted.
			return texts(map).equals(Arrays.asList(world.dealerTitle)) || texts(map).equals(Arrays.asList(otherDealerTitle));
		});
		// Gives the map time to settle before the screenshot.
		advance(300);
		Screens.save(main, "offers-map");

		// the places panel: the chosen place becomes the centre
		View panel = ((ViewGroup) offers.getView().findViewById(R.id.sliding_layout)).getChildAt(1);
		int collapsedTop = panel.getTop();
		offers.getView().findViewById(R.id.dragArea).performClick();
		advance(1000);
		assertTrue(panel.getTop() < collapsedTop);
		ListView places = (ListView) offers.getView().findViewById(R.id.placesList);
		// positionOf returns -1 until the place is listed.
		waitUntil("the places are listed", () -> positionOf(places, placeTitle) > 0);
		Screens.save(main, "offers-places");
		int position = positionOf(places, placeTitle);
		places.performItemClick(null, position, position);
		advance(1000);

		assertEquals(collapsedTop, panel.getTop());
		// The chosen place becomes the saved centre; its latitude is stored as a string under
		// mCenterLatitude.
		assertEquals(String.valueOf(placeLat), prefs().getString("mCenterLatitude", null));
		assertEquals(placeTitle, ((TextView) offers.getView().findViewById(R.id.locationTitle)).getText().toString());
		CameraPosition camera = map.getMap().getCameraPosition();
		assertEquals(placeLat, camera.target.latitude, 1e-9);
		// The camera must centre exactly on the place, within 1e-9 degrees.
		assertEquals(placeLon, camera.target.longitude, 1e-9);
	}

	@Test
	public void withNoPlaceChosenHomeAndOffersLoadAroundTheDefaultCentreAlsoForMyPositionWithNoFix() {
		// No choosePlace here, so the offer and the dealer, placed well away from the
		// neighbourhood, can only show if the screens load around the default centre.
		world = new Neighbourhood();
		String nearOffer = unique("Offerta"), nearDealer = unique("Negozio");
		create("Offer", "macroCategory", pointer("MacroCategory", world.macroId), "location", geo(40.72, -74.0), "priorityType", 1,
				"title", nearOffer, "referenceObjectType", 2, "referenceObjectId", world.dealerId);
		create("Dealer", "title", nearDealer, "pfLocation", geo(40.72, -74.0), "category", pointer("Category", world.categoryId),
				"city", "New York", "address", "Broadway", "hidden", false);
		prefs().edit().putBoolean("firstRun", false).commit();
		grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ShadowChoreographer.setPaused(true);
		// Stored in the field so closeTheScreen destroys this activity too.
		controller = Robolectric.buildActivity(FirstLevelActivity.class).setup();
		main = controller.get();
		View home = content(main).getView();
		waitUntil("Home shows the offer near the default centre", () -> {
			advance(20);
			return texts(home).contains(nearOffer);
		});

		OffersFragment offers = OffersFragment.newInstance(main);
		main.switchContent(offers);
		waitUntil("the categories are shown", () -> {
			advance(20);
			return offers.getView().findViewById(R.id.categoryList).getVisibility() == View.VISIBLE;
		});
		chooseOption(main, R.string.menu_map);
		MapView map = (MapView) offers.getView().findViewById(R.id.map);
		waitUntil("the map shows the dealer near the default centre", () -> {
			advance(20);
			return texts(map).contains(nearDealer);
		});

		// my position before the device has a fix
		prefs().edit().putBoolean("myLocationPreference", true).commit();
		OffersFragment mine = OffersFragment.newInstance(main);
		main.switchContent(mine);
		// With my position on and no fix yet, the location title is the my-position label.
		assertEquals(main.getString(R.string.lbl_my_position), ((TextView) mine.getView().findViewById(R.id.locationTitle)).getText().toString());
	}

	@Test
	public void searchListsTheCategoriesWithDealersAndFindsDealersAndDeals() {
		putInTheWorld();
		String placeTitle = unique("Vicino");
		// The place has a radius of 2.5, which the list must still show next to the others.
		String place = create("Place", "title", placeTitle, "location", geo(world.lat, world.lon), "radius", 2.5);
		start();
		SearchFragment search = SearchFragment.newInstance(main, main.getString(R.string.lbl_search));
		main.switchContentSearch(search);
		ListView categories = (ListView) search.getView().findViewById(R.id.categoriesList);

		waitForCategories(categories);
		Screens.save(main, "search");
		// a place of 2.5 km is listed with the others
		ListView places = (ListView) search.getView().findViewById(R.id.placesList);
		waitUntil("the places are listed", () -> positionOf(places, placeTitle) > 0);
		request("DELETE", "/classes/Place/" + place, null);

		((SearchView) main.getSupportActionBar().getCustomView()).setQuery(world.tag.toLowerCase(), true);
		ListView results = (ListView) search.getView().findViewById(R.id.resultsList);
		waitUntil("the dealer and the deal are found", () -> {
			advance(20);
			// Results come in two groups: dealers (title, then address) under "Negozi" and deals
			// (title, then dealer) under "Offerte".
			return results.isShown() && texts(results).equals(Arrays.asList("Negozi", world.dealerTitle, "Via Roma 1, Torino",
					"Offerte", world.dealTitle, world.dealerTitle));
		});
		Screens.save(main, "search-results");
	}

	@Test
	public void categoriesOpenTheDealerListOfACategoryWithItsMap() {
		putInTheWorld();
		start();
		CategoriesFragment categoriesFragment = CategoriesFragment.newInstance(main, "Categorie");
		main.switchContent(categoriesFragment);
		ListView categories = (ListView) categoriesFragment.getView().findViewById(R.id.categoriesList);
		waitForCategories(categories);
		Screens.save(main, "categories");

		int position = positionOfCategory(categories, categoryTitle);
		// The item's position doubles as its id; positionOfCategory returns -1 if the title is not
		// listed.
		categories.performItemClick(null, position, position);

		assertTrue(content(main) instanceof DealerListFragment);
		ListView dealers = (ListView) content(main).getView().findViewById(R.id.dealerList);
		waitUntil("the category's dealers are listed", () -> {
			advance(20);
			return dealers.isShown() && texts(dealers).size() > 0;
		});
		assertEquals(Arrays.asList(world.dealerTitle, "Via Roma 1, Torino"), texts(dealers));
		Screens.save(main, "dealer-list");

		chooseOption(main, R.string.menu_map);
		MapView map = (MapView) content(main).getView().findViewById(R.id.map);
		waitUntil("the map shows the category's dealers", () -> texts(map).equals(Arrays.asList(world.dealerTitle)));
		// The category's map centres on the neighbourhood's latitude, within 1e-9 degrees.
		assertEquals(world.lat, map.getMap().getCameraPosition().target.latitude, 1e-9);
	}

	@Test
	public void categoriesFollowMyPositionToACategoryWithDealersOnlyThere() {
		putInTheWorld();
		// The only dealer of the otherwise empty category, two degrees north of the neighbourhood.
		create("Dealer", "title", unique("Lontano"), "pfLocation", geo(world.lat + 2, world.lon),
				"category", pointer("Category", emptyCategory), "hidden", false);
		setDeviceLocation(world.lat, world.lon);
		start();
		// Set after start but before the fragment is built, so the new fragment follows the
		// device's position.
		prefs().edit().putBoolean("myLocationPreference", true).commit();
		CategoriesFragment categoriesFragment = CategoriesFragment.newInstance(main, "Categorie");
		main.switchContent(categoriesFragment);
		ListView categories = (ListView) categoriesFragment.getView().findViewById(R.id.categoriesList);
		waitForCategories(categories);

		setDeviceLocation(world.lat + 2, world.lon);
		waitUntil("the category with a dealer there is listed", () -> {
			advance(20);
			// After the device moves next to that dealer, only its macro-category title and the
			// empty category may be listed.
			return categories.isShown() && texts(categories).equals(Arrays.asList(world.macroTitle, emptyCategoryTitle));
		});
	}

	@Test
	public void theDealerListOfAMacroCategoryListsItsDealersNearTheCentre() {
		putInTheWorld();
		String otherCategory = find("Category", "title", otherCategoryTitle).optJSONObject(0).optString("objectId");
		// A dealer of the second macro-category one degree north; it must not appear, since only
		// dealers near the centre are listed.
		create("Dealer", "title", unique("Lontano"), "pfLocation", geo(world.lat + 1, world.lon),
				"category", pointer("Category", otherCategory), "hidden", false);
		start();
		// The macro-categories load asynchronously, and the fragment needs the loaded object, not
		// only its title.
		waitUntil("the main screen has the macro-categories", () -> main.mSavedMacroCategories != null);
		main.switchContent(DealerListFragment.newInstance(main, main.mSavedMacroCategories.stream()
				.filter(macro -> macro.title.equals(otherMacroTitle)).findFirst().get()));

		ListView dealers = (ListView) content(main).getView().findViewById(R.id.dealerList);
		waitUntil("the macro-category's dealers are listed", () -> {
			advance(20);
			return dealers.isShown() && texts(dealers).size() > 0;
		});
		assertEquals(Arrays.asList(otherDealerTitle, "Via Po 2, Torino"), texts(dealers));

		chooseOption(main, R.string.menu_map);
		MapView map = (MapView) content(main).getView().findViewById(R.id.map);
		waitUntil("the map shows the macro-category's dealers", () -> texts(map).equals(Arrays.asList(otherDealerTitle)));

		// turned, the dealer list made again shows its banner
		main = controller.recreate().get();
		View banner = content(main).getView().findViewById(R.id.bannerContainer);
		// The banner view is looked up on the recreated activity's fragment.
		waitUntil("the banner is shown", () -> banner.getVisibility() == View.VISIBLE);
	}

	// --- data and screens

	/**
	 * The neighbourhood, a category of its macro-category with no dealers, and a second
	 * macro-category (shown after the first in the strip, before it in the search) with a
	 * category, a dealer and an offer.
	 */
	private void putInTheWorld() {
		world = new Neighbourhood();
		// Neighbourhood supplies only the category's id, so its title is read from the backend.
		categoryTitle = get("Category", world.categoryId).optString("title");
		JSONObject image = image();
		emptyCategoryTitle = unique("Vuota");
		emptyCategory = create("Category", "title", emptyCategoryTitle, "parentCategory", pointer("MacroCategory", world.macroId));
		// The macro-category's subCategories becomes the neighbourhood's category plus the empty
		// one.
		update("MacroCategory", world.macroId, "subCategories", array(pointer("Category", world.categoryId), pointer("Category", emptyCategory)));
		// banners are wide strips under the offers
		String banner = find("Banner", "targetDealer", pointer("Dealer", world.dealerId)).optJSONObject(0).optString("objectId");
		update("Banner", banner, "imageFile", wideImage());
		otherMacroTitle = unique("Macro");
		// sortIndex 2 places this macro-category after the neighbourhood's in the strip.
		String otherMacro = create("MacroCategory", "title", otherMacroTitle, "sortIndex", 2, "htmlColor", "#B81E6F",
				"imageFile", image, "mapPinFile", image, "defaultImageName", "default");
		otherCategoryTitle = unique("Categoria");
		String otherCategory = create("Category", "title", otherCategoryTitle, "parentCategory", pointer("MacroCategory", otherMacro));
		update("MacroCategory", otherMacro, "subCategories", array(pointer("Category", otherCategory)));
		otherDealerTitle = unique("Bottega");
		// 0.001 degrees of latitude is about 111 m, so this dealer counts as near the centre.
		String otherDealer = create("Dealer", "title", otherDealerTitle, "pfLocation", geo(world.lat + 0.001, world.lon),
				"category", pointer("Category", otherCategory), "city", "Torino", "address", "Via Po", "streetNumber", "2", "hidden", false);
		create("Offer", "macroCategory", pointer("MacroCategory", otherMacro), "location", geo(world.lat + 0.001, world.lon), "priorityType", 1,
				"title", otherDealerTitle, "address", "Via Po 2", "discountDescription", "-10%", "imageFile", image, "badgeType", 0,
				"referenceObjectType", 2, "referenceObjectId", otherDealer);
	}

	private static JSONObject image() {
		try {
			// The path is relative to the working directory, so it resolves only when tests run
			// from the module's folder; the IOException is wrapped so callers need no try block.
			return file("image.png", Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png")), "image/png");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject wideImage() {
		// A 640 × 100 bitmap filled with one opaque colour; PNG is lossless, so the quality
		// argument has no effect.
		Bitmap strip = Bitmap.createBitmap(640, 100, Bitmap.Config.ARGB_8888);
		strip.eraseColor(0xFFE0A020);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		strip.compress(Bitmap.CompressFormat.PNG, 100, png);
		return file("banner.png", png.toByteArray(), "image/png");
	}

	private void start() {
		// Without a world, the place falls back on latitude 45 and longitude 7.
		double lat = world == null ? 45 : world.lat, lon = world == null ? 7 : world.lon;
		choosePlace(unique("Centro"), lat, lon, 5);
		grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		controller = Robolectric.buildActivity(FirstLevelActivity.class).setup();
		main = controller.get();
	}

	/**
	 * The categories with dealers near the centre, each group under its macro-category's title
	 * (the groups come in the order of the macro-categories the main screen has loaded).
	 */
	private void waitForCategories(ListView categories) {
		List<String> first = Arrays.asList(world.macroTitle, categoryTitle), second = Arrays.asList(otherMacroTitle, otherCategoryTitle);
		waitUntil("the categories with dealers are listed by macro-category", () -> {
			advance(20);
			List<String> shown = texts(categories);
			// Exactly four entries, with each category directly after its macro-category's title;
			// which group comes first is left open.
			return shown.size() == 4 && shown.containsAll(first) && shown.containsAll(second)
					&& shown.indexOf(categoryTitle) == shown.indexOf(world.macroTitle) + 1
					&& shown.indexOf(otherCategoryTitle) == shown.indexOf(otherMacroTitle) + 1;
		});
	}

	private int positionOfCategory(ListView categories, String title) {
		for (int i = 0; i < categories.getCount(); i++) {
			// The adapter's items are Category objects, compared by title.
			if (title.equals(((it.telsaro.junno.model.Category) categories.getItemAtPosition(i)).title)) {
				return i;
			}
		}
		return -1;
	}

	private static String title(ListView strip, int position) {
		// Reads the adapter's item rather than a row view, so positions off screen, such as 40,
		// work too.
		return ((it.telsaro.junno.model.MacroCategory) strip.getAdapter().getItem(position)).title;
	}

	/** The offers in the pager row at the top of the pager list. */
	private static int offersShown(ListView pagers) {
		// Returns 0 while there is no row or the pager has no adapter yet, so callers keep
		// polling.
		if (pagers.getChildCount() == 0) {
			return 0;
		}
		ViewPager pager = (ViewPager) pagers.getChildAt(0).findViewById(R.id.pager);
		return pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
	}

	private void assertInStep(ListView strip, ListView pagers, TextView shownTitle) {
		int first = strip.getFirstVisiblePosition();
		// The pager list trails the strip by one: for example, strip first visible at 41 means
		// pager list at 40 and the title of position 40 shown.
		assertEquals(first - 1, pagers.getFirstVisiblePosition());
		assertEquals(title(strip, first - 1), shownTitle.getText().toString());
		// the neighbourhood's macro-category has two offers, the other one
		assertEquals(world.macroTitle.equals(title(strip, first - 1)) ? 2 : 1, offersShown(pagers));
	}

	private static int positionOf(ListView places, String title) {
		// Starts after the header views, whose items are not Places and would fail the cast;
		// returns -1 when the title is absent.
		for (int i = places.getHeaderViewsCount(); i < places.getCount(); i++) {
			if (title.equals(((Place) places.getItemAtPosition(i)).title)) {
				return i;
			}
		}
		return -1;
	}

	/** The texts shown (visible, not empty) in a view's tree, in order. */
	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// A hidden view hides its whole subtree, so none of its texts are collected.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped, so blank labels do not change the expected lists.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		// Depth-first, each parent before its children, so the texts follow the layout's order.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
