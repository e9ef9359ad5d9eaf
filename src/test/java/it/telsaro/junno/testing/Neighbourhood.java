/*
 * Builds a fresh set of linked backend objects around a random spot, after purging the classes it
 * writes, so that a test's screens show this data alone. The spot is random, latitude 10 to 70 and
 * longitude -150 to -50, and every title is unique. Objects are created in dependency order, since
 * each pointer needs the objectId returned by an earlier create, and the reverse links (a
 * macro-category's subcategories, a dealer's deals) are filled in by update afterwards.
 * addMacroCategoryWithDealer adds to the same world and reuses its stored image.
 */
package it.telsaro.junno.testing;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

import static it.telsaro.junno.testing.Backend.*;

/**
 * A small world around a spot of its own, put into an emptied backend: a macro-category with one
 * category, a dealer with one free deal, an offer for each of them and
 * a banner to the dealer.
 */
public class Neighbourhood {

	/**
	 * One day in milliseconds, 86,400,000, used to open the deal's availability window.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	public final double lat = 10 + Math.random() * 60, lon = -150 + Math.random() * 100;
	public final String macroTitle = unique("Macro"), dealerTitle = unique("Negozio"), dealTitle = unique("Offerta");
	/**
	 * For example "TAG 1a2b3c4d" becomes "TAG_1A2B3C4D", so the tag is a single upper-case word.
	 */
	public final String tag = unique("TAG").replace(' ', '_').toUpperCase();
	public final String macroId, categoryId, dealerId, dealId;

	public Neighbourhood() {
		// Places and users are not in this list and survive from earlier tests.
		purge("MacroCategory", "Category", "Offer", "Banner", "Dealer", "Deal", "Coupon");
		// Uploaded once, and the same File value is used for every image field below.
		JSONObject image = image();
		macroId = create("MacroCategory", "title", macroTitle, "sortIndex", 1, "htmlColor", "#1E6FB8",
				"imageFile", image, "mapPinFile", image, "defaultImageName", "default");
		categoryId = create("Category", "title", unique("Categoria"), "parentCategory", pointer("MacroCategory", macroId));
		// The macro-category is created first because the category points to it, then given its
		// subcategory list.
		update("MacroCategory", macroId, "subCategories", array(pointer("Category", categoryId)));
		// The dealer stands 0.001 degrees of longitude east of the spot, well inside a 5 km
		// radius.
		dealerId = create("Dealer", "title", dealerTitle, "pfLocation", geo(lat, lon + 0.001), "category", pointer("Category", categoryId),
				"city", "Torino", "address", "Via Roma", "streetNumber", "1", "phoneNumber", "0110000000",
				"email", "negozio@example.org", "webAddress", "http://127.0.0.1/negozio", "infos", "Aperto tutti i giorni",
				"tags", tag, "hidden", false, "images", array(image), "Icona", "");
		// The deal is available from one day before to one day after it is created, so it counts
		// as current while the tests run.
		dealId = create("Deal", "title", dealTitle, "dealer", pointer("Dealer", dealerId), "infos", "Un caffè in omaggio",
				"images", array(image), "Locandina", "", "availabilityStartDate", date(new Date(System.currentTimeMillis() - DAY)),
				"availabilityEndDate", date(new Date(System.currentTimeMillis() + DAY)), "couponAvailabilityNumber", 10,
				"maxCouponsPerUser", 2, "price", 0, "hidden", false, "tags", tag, "pfLocation", geo(lat, lon + 0.001));
		// Links the deal back to its dealer once the deal's id is known.
		update("Dealer", dealerId, "deals", array(pointer("Deal", dealId)));
		// The first offer refers to the deal (reference type 1) and the second to the dealer (type
		// 2).
		create("Offer", "macroCategory", pointer("MacroCategory", macroId), "location", geo(lat, lon + 0.001), "priorityType", 1,
				"title", dealTitle, "address", "Via Roma 1", "discountDescription", "-50%", "imageFile", image, "badgeType", 0,
				"referenceObjectType", 1, "referenceObjectId", dealId);
		create("Offer", "macroCategory", pointer("MacroCategory", macroId), "location", geo(lat, lon + 0.002), "priorityType", 0,
				"title", dealerTitle, "address", "Via Roma 1", "discountDescription", "Novità", "imageFile", image, "badgeType", 0,
				"referenceObjectType", 2, "referenceObjectId", dealerId);
		// The banner is centred on the spot itself with a 5 km radius and points to the dealer.
		create("Banner", "location", geo(lat, lon), "priorityType", 2, "imageFile", image, "targetDealer", pointer("Dealer", dealerId),
				"radius", 5, "rotationPeriod", 5);
	}

	/** A second macro-category, after the first, with a category and a dealer near the spot; returns the dealer's id. */
	public String addMacroCategoryWithDealer(String title, String dealer) {
		// Reads the file value stored on the first macro-category rather than uploading the image
		// again.
		JSONObject pin = get("MacroCategory", macroId).optJSONObject("mapPinFile");
		String macro = create("MacroCategory", "title", title, "sortIndex", 2, "htmlColor", "#2E7D32",
				"imageFile", pin, "mapPinFile", pin, "defaultImageName", "default");
		String category = create("Category", "title", unique("Categoria"), "parentCategory", pointer("MacroCategory", macro));
		update("MacroCategory", macro, "subCategories", array(pointer("Category", category)));
		return create("Dealer", "title", dealer, "pfLocation", geo(lat + 0.001, lon), "category", pointer("Category", category),
				"hidden", false, "address", "Via Po", "city", "Torino");
	}

	private static JSONObject image() {
		try {
			// The path is relative to the working directory the tests run in.
			return file("image.png", Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png")), "image/png");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
