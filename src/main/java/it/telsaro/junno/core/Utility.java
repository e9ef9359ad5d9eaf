/*
 * Static helpers that read Parse rows (MacroCategory, Category, Offer, Dealer, Deal, Banner,
 * Coupon and roles) and build the app's model objects from them; they also write coupons, check
 * merchant roles, show confirmation dialogs and log in debug mode. Most readers call find,
 * getFirst or count synchronously, so they block the calling thread and belong off the Android
 * main thread; saveCoupon and saveCouponBuy save in the background instead. Failures are mostly
 * swallowed: a method returns the partial result, an empty list, null or zero, and callers rarely
 * see the difference between an error and an empty result. Cache policy and age are set per query,
 * with mMaxCacheAge for catalogue data and zero or mMinCacheAge where counts and coupons must be
 * fresh.
 */
package it.telsaro.junno.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRole;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import it.telsaro.junno.R;
import it.telsaro.junno.model.Banner;
import it.telsaro.junno.model.Category;
import it.telsaro.junno.model.CheckCouponAvailability;
import it.telsaro.junno.model.Coupon;
import it.telsaro.junno.model.Deal;
import it.telsaro.junno.model.Dealer;
import it.telsaro.junno.model.MacroCategory;
import it.telsaro.junno.model.MacroCategoryFiles;
import it.telsaro.junno.model.Offer;
import it.telsaro.junno.model.OfferDeal;
import it.telsaro.junno.model.OfferDealer;
import it.telsaro.junno.model.SearchResult;
import it.telsaro.junno.model.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Utility {
    
    /**
     * Cache age in milliseconds for catalogue queries: 1000*60*60*24 = 86,400,000 ms, one day.
     * Cached results older than that are refetched under CACHE_ELSE_NETWORK.
     */
    public static long mMaxCacheAge = 1000*60*60*24*1; //24 ore

    /**
     * One millisecond, used by the coupon queries so that a cached entry is practically always too
     * old and the network is tried.
     */
    public static long mMinCacheAge = 1;

    /**
     * Constant false, so log and traceTime produce nothing; returning true turns on Logcat output
     * under the WUT tag with timestamps.
     */
    public static boolean isDebugMode() {
        return false;
    }
    
    /**
     * Rounds by adding 0.5 before the int cast truncates. With density 1.5, dp 10 gives 15.0 + 0.5
     * = 15.5, which becomes 15, and dp 11 gives 16.5 + 0.5 = 17.0, which becomes 17.
     */
    public static int ConvertDpToPx(Context c, int dp) {

        return (int) (dp * c.getResources().getDisplayMetrics().density + 0.5f);
    }
    
    /**
     * Joins address, street number and city, skipping null or empty parts. "Via Roma", "5",
     * "Milano" gives "Via Roma 5, Milano"; without an address the result starts with the
     * separator, as in " 5, Milano", and with no parts it is the empty string.
     */
    public static String getDealerAddress(Dealer pDealer) {
        String fullAddress = "";
        
        if (!TextUtils.isEmpty(pDealer.address)) {
            fullAddress += pDealer.address;
        }
        
        if (!TextUtils.isEmpty(pDealer.streetNumber)) {
            fullAddress+= " " + pDealer.streetNumber;
        }
        if (!TextUtils.isEmpty(pDealer.city)) {
            fullAddress+= ", " + pDealer.city;
        }
        
        return fullAddress;
    }
    
    /**
     * Builds the whole home catalogue in one call: each MacroCategory with its subcategories and
     * the Offers within pRadius kilometres of pLocation. It runs two further queries per macro
     * category, so the cost grows with the number of categories. On any exception the loop stops
     * and the categories already completed are returned; a failure in the first query gives an
     * empty list.
     */
    public static ArrayList<MacroCategory> getMacrocategoriesAndOffers(ParseGeoPoint pLocation,
            double pRadius) {
        
        // CACHE_ELSE_NETWORK answers from the local query cache when an entry younger than the max
        // cache age exists, and goes to the server only otherwise.
        ParseQuery.CachePolicy mCachePolicy = ParseQuery.CachePolicy.CACHE_ELSE_NETWORK;
        
        ArrayList<MacroCategory> arrayNewMacrocategories = new ArrayList<MacroCategory>();
        
        try {

            ParseQuery<ParseObject> mQueryMacrocategories = new ParseQuery<ParseObject>("MacroCategory");
            mQueryMacrocategories.setCachePolicy(mCachePolicy);
            mQueryMacrocategories.setMaxCacheAge(mMaxCacheAge);

            //ordine decrescente per sort index: 3,2,1
            mQueryMacrocategories.orderByDescending("sortIndex");
            
            // find blocks until the cache or server answers; with descending sortIndex, a category
            // with sortIndex 3 is placed before one with 2.
            List<ParseObject> listParseObjectsMacroCategories = mQueryMacrocategories.find();

            log("getMacrocategoriesAndOffers - macrocategory prelevate");
            
            for (ParseObject macroCategory : listParseObjectsMacroCategories) {
                
                // Missing image or map pin files become empty URLs instead of failing the whole
                // category.
                MacroCategoryFiles macroCategoryFiles = getMacroCategoryFiles(macroCategory);
                
                //aggiungo macrocategorie con sottocategorie
                ParseQuery<ParseObject> mQuerySubCategories = new ParseQuery<ParseObject>("Category");
                // Subcategories are the Category rows whose parentCategory pointer equals this
                // macro category; null entries are dropped before they reach the model.
                mQuerySubCategories.whereEqualTo("parentCategory", macroCategory);
                mQuerySubCategories.setCachePolicy(mCachePolicy);
                mQuerySubCategories.setMaxCacheAge(mMaxCacheAge);
                List<ParseObject> listSubCategories = mQuerySubCategories.find();
                
                log("getMacrocategoriesAndOffers - subCategories prelevate");
                
                // The htmlColor argument is null here, while getOnlyMacrocategories reads it from
                // the row.
                MacroCategory mNewMacroCategory = MacroCategory.newInstance(macroCategory.getObjectId(),
                        macroCategory.getString("title"),
                        macroCategoryFiles ,
                        removeNullElements((ArrayList<ParseObject>)listSubCategories),
                        null);
                
                
                
                //ora aggiungo offerte alla macrocategoria
                //definisco query per l'offer
                ParseQuery<ParseObject> mQueryOfferList = new ParseQuery<ParseObject>("Offer");
                mQueryOfferList.whereEqualTo("macroCategory", macroCategory);
                mQueryOfferList.setCachePolicy(mCachePolicy);
                mQueryOfferList.setMaxCacheAge(mMaxCacheAge);
                
                // Offers are limited to the radius around pLocation and to this macro category. In
                // the Parse SDK each orderBy call replaces the earlier sort key, so the results
                // come back by descending priorityType.
                mQueryOfferList.whereWithinKilometers("location", pLocation, pRadius);
                mQueryOfferList.orderByAscending("location");
                //ordine decrescente per gestire i vari livelli di importanza dell'offerta
                mQueryOfferList.orderByDescending("priorityType");
                List<ParseObject> lOffers = mQueryOfferList.find();
                
                ArrayList<Offer> arrayOffers = new ArrayList<Offer>();
                
                for (ParseObject pOffer : lOffers) {
                    
                    ParseFile pImageFile = null;
                    
                    // A failed cast of imageFile leaves pImageFile null rather than aborting the
                    // offer list; a missing field already reads as null.
                    try {
                        pImageFile = (ParseFile) pOffer.get("imageFile");
                    } catch (Exception e) {

                    }
                    
                    //define new offer
                    Offer mNewOffer = Offer.newInstance(pOffer.getString("title"),
                            pOffer.getString("address"),
                            pOffer.getString("discountDescription"),
                            (ParseGeoPoint) pOffer.get("location"),
                            pImageFile,
                            pOffer.getInt("badgeType"),
                            pOffer.getInt("referenceObjectType"),
                            pOffer.getString("referenceObjectId"));
                    //add to offers array
                    arrayOffers.add(mNewOffer);
                }
                
                //attach offers to the macroCategory
                mNewMacroCategory.offers = arrayOffers;
                // The category is added only after its offers are attached, so an exception in its
                // offer query drops this category and ends the loop.
                arrayNewMacrocategories.add(mNewMacroCategory);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return arrayNewMacrocategories;
    }
    
    /**
     * Reads the imageFile and mapPinFile URLs in separate try blocks. A missing field makes get
     * return null, getUrl then throws, and the catch substitutes an empty string, so one absent
     * file does not blank the other. defaultImageName is passed through as stored, possibly null.
     */
    private static MacroCategoryFiles getMacroCategoryFiles(ParseObject macroCategory) {
        ParseFile mParseFileImg;
        String mUrlFileImg = "";
        try {
            mParseFileImg = (ParseFile) macroCategory .get("imageFile");
            mUrlFileImg = mParseFileImg.getUrl();
        } catch (Exception e) {
            mUrlFileImg = "";
        }
        
        ParseFile mParseFileMapPin;
        String mUrlFileMapPin = "";
        try {
            mParseFileMapPin = (ParseFile) macroCategory.get("mapPinFile");
            mUrlFileMapPin = mParseFileMapPin.getUrl();
        } catch (Exception e) {
            mUrlFileMapPin = "";
        }
        
        return MacroCategoryFiles.newInstance(mUrlFileImg, mUrlFileMapPin, macroCategory.getString("defaultImageName"));
    }
    
    /**
     * Returns the visible dealers within radiusInKm of pPosition whose category is one of
     * pMacroCategory.subCategories. Unlike most readers here, it returns null rather than an empty
     * list when anything throws, so callers must check for null; an empty list means the query ran
     * and matched nothing.
     */
    public static ArrayList<Dealer> getDealerByMacrocategory(MacroCategory pMacroCategory, ParseGeoPoint pPosition, double radiusInKm) {
        
        ParseQuery.CachePolicy mCachePolicy = ParseQuery.CachePolicy.CACHE_ELSE_NETWORK;
        
        ArrayList<Dealer> arrayNewDealer =  null; 
        
        try {

            ParseQuery<ParseObject> queryDealer = new ParseQuery<ParseObject>("Dealer");
            queryDealer.setCachePolicy(mCachePolicy);
            queryDealer.setMaxCacheAge(mMaxCacheAge);
            
            // setLimit(1000) raises the per-query cap above the Parse default of 100; dealers
            // beyond the first 1000 in range are not returned.
            queryDealer.setLimit(1000);
            queryDealer.whereWithinKilometers("pfLocation", pPosition, radiusInKm);
            // whereContainedIn matches the dealer's category pointer against the macro category's
            // subcategory objects, so an empty subCategories list matches no dealer.
            queryDealer.whereContainedIn("category", pMacroCategory.subCategories);
            // whereNotEqualTo also keeps rows where hidden is unset, so only dealers explicitly
            // marked hidden are excluded.
            queryDealer.whereNotEqualTo("hidden",true);
            // include makes the deals array arrive as full Deal objects rather than bare pointers;
            // Dealer.newInstance receives that array as a raw ArrayList.
            queryDealer.include("deals");
            
            List<ParseObject> lDealers = queryDealer.find();
            arrayNewDealer = new ArrayList<Dealer>();
                    
            for (ParseObject mDealer : lDealers) {
                
                // Icona goes through checkStringForNull, so a missing or non-string value becomes
                // an empty string. The images and deals arrays are raw casts and may be null.
                Dealer mNewDealer = Dealer.newInstance(mDealer.getObjectId(),
                        mDealer.getString("title"),
                        (ParseGeoPoint) mDealer.get("pfLocation"),
                        mDealer.getString("city"),
                        mDealer.getString("address"),
                        mDealer.getString("streetNumber"),
                        mDealer.getString("email"),
                        mDealer.getString("infos"),
                        mDealer.getString("phoneNumber"),
                        mDealer.getString("webAddress"),
                        (ArrayList)mDealer.get("images"),
                        checkStringForNull( mDealer.get("Icona")),
                        (ArrayList)mDealer.get("deals"));
                arrayNewDealer.add(mNewDealer);
            }
            
            if (arrayNewDealer != null) {
                log("Dealer trovati: "+arrayNewDealer.size());
            }

        } catch (Exception e) {
            arrayNewDealer = null;
        }
        

        return arrayNewDealer;
    }
    
    /**
     * Uses the same filters as getDealerByMacrocategory but returns the raw ParseObjects, without
     * the deals include. Any failure leaves the empty list created up front.
     */
    public static List<ParseObject> getParseDealerByMacrocategory(MacroCategory pMacroCategory, ParseGeoPoint pPosition, double radiusInKm) {
        
        ParseQuery.CachePolicy mCachePolicy = ParseQuery.CachePolicy.CACHE_ELSE_NETWORK;
        List<ParseObject> lDealers = new ArrayList<ParseObject>();
        try {
            ParseQuery<ParseObject> queryDealer = new ParseQuery<ParseObject>("Dealer");
            queryDealer.setCachePolicy(mCachePolicy);
            queryDealer.setMaxCacheAge(mMaxCacheAge);
            queryDealer.setLimit(1000);
            
            queryDealer.whereWithinKilometers("pfLocation", pPosition, radiusInKm);
            queryDealer.whereContainedIn("category", pMacroCategory.subCategories);
            queryDealer.whereNotEqualTo("hidden",true);
            
            lDealers = queryDealer.find();

        } catch (Exception e) {
        }

        return lDealers;
    }
    
    /**
     * Searches dealers and then deals near pLocation whose tags contain the upper-cased text,
     * returning the dealer results first with each group sorted by title. pSearchText must be
     * non-null: only ParseException is caught, so a NullPointerException from toUpperCase reaches
     * the caller. If the deal query fails, the dealer results already collected are still
     * returned.
     */
    public static ArrayList<SearchResult> getSearchResult(ParseGeoPoint pLocation,
            double radiusInKm, String pSearchText) {
        
        ParseQuery.CachePolicy mCachePolicy = ParseQuery.CachePolicy.CACHE_ELSE_NETWORK;
        ArrayList<SearchResult> searchResult = new ArrayList<SearchResult>();

        try {
            ParseQuery<ParseObject> queryDealer = new ParseQuery<ParseObject>("Dealer");
            queryDealer.setCachePolicy(mCachePolicy);
            queryDealer.setMaxCacheAge(mMaxCacheAge);
            queryDealer.whereWithinKilometers("pfLocation", pLocation, radiusInKm);
            
            // whereContains is a case-sensitive substring match, so the upper-cased input finds
            // only tags stored in upper case; "piz" becomes "PIZ" and matches a tag such as
            // "PIZZA".
            String upperSearch = pSearchText.toUpperCase();
            
            queryDealer.whereContains("tags", upperSearch);
            queryDealer.whereNotEqualTo("hidden",true);
            queryDealer.orderByAscending("title");
            
            List<ParseObject> lDealers = queryDealer.find();
            
            for (ParseObject mDealer : lDealers) {
                
                Dealer dealer = Dealer.newInstance(mDealer.getObjectId(),
                        mDealer.getString("title"),
                        (ParseGeoPoint) mDealer.get("pfLocation"),
                        mDealer.getString("city"),
                        mDealer.getString("address"),
                        mDealer.getString("streetNumber"),
                        mDealer.getString("email"),
                        mDealer.getString("infos"),
                        mDealer.getString("phoneNumber"),
                        mDealer.getString("webAddress"),
                        (ArrayList)mDealer.get("images"),
                        checkStringForNull( mDealer.get("Icona")),
                        (ArrayList)mDealer.get("deals"));
                
                // A dealer hit carries a null deal and a deal hit a null dealer; SearchResultType
                // tells the consumer which field is set.
                SearchResult mNewSearchResult = SearchResult.newInstance(SearchResult.SearchResultType.DEALER,
                        dealer,
                        null);
                
                searchResult.add(mNewSearchResult);
            }
            
            ParseQuery<ParseObject> queryDeal = new ParseQuery<ParseObject>("Deal");
            // include("dealer") fetches each deal's dealer along with it. The distance filter
            // below applies to the pfLocation stored on the Deal row itself.
            queryDeal.include("dealer");
            queryDeal.setCachePolicy(mCachePolicy);
            queryDeal.setMaxCacheAge(mMaxCacheAge);
            queryDeal.whereContains("tags", upperSearch);
            queryDeal.whereNotEqualTo("hidden",true);
            queryDeal.whereWithinKilometers("pfLocation", pLocation, radiusInKm);
            queryDeal.orderByAscending("title");
            
            List<ParseObject> lDeals = queryDeal.find();
            
            for (ParseObject mDeal : lDeals) {

                Date availabilityStartDate = mDeal.getDate("availabilityStartDate");
                Date availabilityEndDate = mDeal.getDate("availabilityEndDate");
                // getBoolean yields false when hidden is unset, so this check agrees with the
                // query's filter and drops only rows explicitly marked hidden; the same holds in
                // the other deal loops below.
                Boolean hidden = mDeal.getBoolean("hidden");
                
                if (!hidden) {
                    Deal deal = Deal.newInstance(mDeal.getObjectId(),
                            mDeal.getString("title"),
                            mDeal.getString("infos"),
                            (ArrayList)mDeal.get("images"),
                            mDeal.getString("Locandina"),
                            availabilityStartDate,
                            availabilityEndDate,
                            mDeal.getInt("couponAvailabilityNumber"),
                            mDeal.getInt("maxCouponsPerUser"),
                            mDeal,
                            mDeal.getDouble("price"),
                            mDeal.getString("paypalURLString"));
                    
                    SearchResult mNewSearchResult = SearchResult.newInstance(SearchResult.SearchResultType.DEAL,
                            null,
                            deal);
                    
                    searchResult.add(mNewSearchResult);
                }
            }
        } catch (ParseException e) {
        }
        
        return searchResult;
    }
    
    /**
     * Lists the visible deals of one dealer, sorted by title. The dealer is matched through an
     * inner query on objectId and hidden, so a hidden dealer yields no deals even if its deals are
     * visible. A ParseException from find leaves the list empty.
     */
    public static ArrayList<Deal> getDealsByDealer(Dealer pDealer) {
        
        ArrayList<Deal> arrayNewDealers = new ArrayList<Deal>(); 
        
        ParseQuery.CachePolicy mCachePolicy = ParseQuery.CachePolicy.CACHE_ELSE_NETWORK;
        
        try {
            ParseQuery<ParseObject> queryInnerDealer = ParseQuery.getQuery("Dealer");
            queryInnerDealer.setCachePolicy(mCachePolicy);
            queryInnerDealer.setMaxCacheAge(mMaxCacheAge);
            queryInnerDealer.include("deals");
            queryInnerDealer.whereEqualTo("objectId", pDealer.objectId);
            queryInnerDealer.whereNotEqualTo("hidden",true);
            
            ParseQuery<ParseObject> queryDeals = new ParseQuery<ParseObject>("Deal");
            queryDeals.setCachePolicy(mCachePolicy);
            queryDeals.setMaxCacheAge(mMaxCacheAge);
            queryDeals.whereMatchesQuery("dealer", queryInnerDealer);
            queryDeals.whereNotEqualTo("hidden",true);
            queryDeals.orderByAscending("title");

            List<ParseObject> lDeals = queryDeals.find();
            
            for (ParseObject mDeal : lDeals) {
                
                Date dateEnd = mDeal.getDate("availabilityEndDate");
                Date dateStart = mDeal.getDate("availabilityStartDate");
                
                Boolean hidden = mDeal.getBoolean("hidden");
                
                if (!hidden) {
                    Deal mNewDeal = Deal.newInstance(mDeal.getObjectId(),
                            mDeal.getString("title"),
                            mDeal.getString("infos"),
                            (ArrayList)mDeal.get("images"),
                            mDeal.getString("Locandina"),
                            dateStart,
                            dateEnd,
                            mDeal.getInt("couponAvailabilityNumber"),
                            mDeal.getInt("maxCouponsPerUser"),
                            mDeal,
                            mDeal.getDouble("price"),
                            mDeal.getString("paypalURLString"));
                    
                    arrayNewDealers.add(mNewDeal);
                }
            }
        } catch (ParseException e) {
        }
        
        return arrayNewDealers;
    }
    
    /**
     * Loads one visible dealer by objectId and builds its Category, whose macro category is the
     * MacroCategory holding the dealer's category pointer. getFirst throws a ParseException when
     * nothing matches. A missing dealer therefore yields an OfferDealer with both parts null, and
     * a missing macro category yields the dealer with a null category.
     */
    public static OfferDealer getOfferDealerById(String pDealerId) {
        
        Dealer dealer = null;
        Category category = null;
        
        ParseQuery.CachePolicy mCachePolicy = ParseQuery.CachePolicy.CACHE_ELSE_NETWORK;
        
        try {
            
            ParseQuery<ParseObject> queryDealer = ParseQuery.getQuery("Dealer");
            queryDealer.include("category");
            queryDealer.setCachePolicy(mCachePolicy);
            queryDealer.setMaxCacheAge(mMaxCacheAge);
            queryDealer.include("deals");
            queryDealer.whereEqualTo("objectId", pDealerId);
            queryDealer.whereNotEqualTo("hidden",true);

            ParseObject mDealer = queryDealer.getFirst();
            
            dealer = Dealer.newInstance(mDealer.getObjectId(),
                    mDealer.getString("title"),
                    (ParseGeoPoint) mDealer.get("pfLocation"),
                    mDealer.getString("city"),
                    mDealer.getString("address"),
                    mDealer.getString("streetNumber"),
                    mDealer.getString("email"),
                    mDealer.getString("infos"),
                    mDealer.getString("phoneNumber"),
                    mDealer.getString("webAddress"),
                    (ArrayList)mDealer.get("images"),
                    checkStringForNull( mDealer.get("Icona")),
                    (ArrayList)mDealer.get("deals"));
            
            ParseObject categoryPointer = (ParseObject)mDealer.get("category");
            ParseQuery<ParseObject> queryMacro = new ParseQuery<ParseObject>("MacroCategory");
            // whereEqualTo on an array field matches rows whose array contains the value, so this
            // finds the macro category that lists this subcategory; when several do, getFirst
            // takes one of them.
            queryMacro.whereEqualTo("subCategories", categoryPointer);
            queryMacro.setCachePolicy(mCachePolicy);
            queryMacro.setMaxCacheAge(mMaxCacheAge);
            
            ParseObject macroCategoryForSubCategory = queryMacro.getFirst();

            MacroCategoryFiles macroCategoryFiles = getMacroCategoryFiles(macroCategoryForSubCategory);
            
            category = Category.newInstance(categoryPointer.getObjectId(),
                    categoryPointer.getString("title"),
                    macroCategoryForSubCategory.getString("title"),
                    macroCategoryForSubCategory.getObjectId(), 
                    macroCategoryFiles);

        } catch (ParseException e) {
            String error = e.getLocalizedMessage();
        }

        
        return OfferDealer.newInstance(dealer, category);
    }
    
    /**
     * Loads a deal, then its dealer and category, in two separate try blocks. A dealer failure
     * still returns the deal, and a deal failure skips the dealer lookup. Any part that could not
     * be loaded is null in the returned OfferDeal.
     */
    public static OfferDeal getOfferDealById(String pObjectId) {
        
        Dealer offerDealer = null;
        Deal offerDeal = null;
        Category offerDealerCategory = null;
        
        ParseObject dealObject = null;
        
        ParseQuery.CachePolicy mCachePolicy = ParseQuery.CachePolicy.CACHE_ELSE_NETWORK;
        
        try {
            
            log("getOfferDealById - deal - pObjectId: "+pObjectId);
            
            //riprendo deal
            ParseQuery<ParseObject> queryDeal = new ParseQuery<ParseObject>("Deal");
            queryDeal.setCachePolicy(mCachePolicy);
            queryDeal.setMaxCacheAge(mMaxCacheAge);
            queryDeal.whereEqualTo("objectId", pObjectId);
            queryDeal.whereNotEqualTo("hidden",true);
            
            // getFirst throws if no visible deal has this id; offerDeal and dealObject then stay
            // null, and the dealer lookup below is skipped.
            dealObject = queryDeal.getFirst();
            
            log("getOfferDealById - deal: "+dealObject.getString("title"));
            
            Date dateEnd = dealObject.getDate("availabilityEndDate");
            Date dateStart = dealObject.getDate("availabilityStartDate");
            
            int couponAvailabilityNumber = dealObject.getInt("couponAvailabilityNumber");
            int maxCouponsPerUser = dealObject.getInt("maxCouponsPerUser");
            
            Boolean hidden = dealObject.getBoolean("hidden");
            
            if (!hidden) {
                offerDeal = Deal.newInstance(dealObject.getObjectId(),
                        dealObject.getString("title"),
                        dealObject.getString("infos"),
                        (ArrayList)dealObject.get("images"),
                        dealObject.getString("Locandina"),
                        dateStart,
                        dateEnd,
                        couponAvailabilityNumber,
                        maxCouponsPerUser,
                        dealObject,
                        dealObject.getDouble("price"),
                        dealObject.getString("paypalURLString"));
            }
            
        } catch (ParseException e) {
            e.printStackTrace();
            log("getOfferDealById - deal errore: "+e.getMessage());
        }
        
        try {
            
            if (dealObject==null) {
                log("getOfferDealById - dealer - deal null");
            }
            else {
                log("getOfferDealById - dealer loading");
                
                //riprendo dealer
                ParseObject dealerPointer = (ParseObject)dealObject.get("dealer");
                
                log("getOfferDealById - dealer objectId: "+dealerPointer.getObjectId());
                
                ParseQuery<ParseObject> queryDealer = ParseQuery.getQuery("Dealer");
                queryDealer.include("category");
                queryDealer.include("deals");
                queryDealer.setCachePolicy(mCachePolicy);
                queryDealer.setMaxCacheAge(mMaxCacheAge);
                queryDealer.whereEqualTo("objectId", dealerPointer.getObjectId());
                queryDealer.whereNotEqualTo("hidden",true);
    
                ParseObject mDealer = queryDealer.getFirst();
                
                offerDealer = Dealer.newInstance(mDealer.getObjectId(),
                        mDealer.getString("title"),
                        (ParseGeoPoint) mDealer.get("pfLocation"),
                        mDealer.getString("city"),
                        mDealer.getString("address"),
                        mDealer.getString("streetNumber"),
                        mDealer.getString("email"),
                        mDealer.getString("infos"),
                        mDealer.getString("phoneNumber"),
                        mDealer.getString("webAddress"),
                        (ArrayList)mDealer.get("images"),
                        checkStringForNull( mDealer.get("Icona")),
                        (ArrayList)mDealer.get("deals"));
            
                ParseObject categoryPointer = (ParseObject)mDealer.get("category");
                ParseQuery<ParseObject> queryMacro = new ParseQuery<ParseObject>("MacroCategory");
                queryMacro.whereEqualTo("subCategories", categoryPointer);
                queryMacro.setCachePolicy(mCachePolicy);
                queryMacro.setMaxCacheAge(mMaxCacheAge);
                ParseObject macroCategoryForSubCategory = queryMacro.getFirst();
                
                MacroCategoryFiles macroCategoryFiles = getMacroCategoryFiles(macroCategoryForSubCategory);

                offerDealerCategory = Category.newInstance(categoryPointer.getObjectId(),
                        categoryPointer.getString("title"),
                        macroCategoryForSubCategory.getString("title"),
                        macroCategoryForSubCategory.getObjectId(), 
                        macroCategoryFiles);
            }
            
        } catch (ParseException e) {
            e.printStackTrace();
            log("getOfferDealById dealer errore: "+e.getMessage());
        }
        
        return OfferDeal.newInstance(offerDeal, offerDealer, offerDealerCategory);
    }
    
    /**
     * Returns a new list with the non-null entries of pArray in their original order. A null
     * pArray gives an empty list, and the input is only read, never modified.
     */
    public static ArrayList<ParseObject> removeNullElements(ArrayList<ParseObject> pArray) {
        
        ArrayList<ParseObject> cleanArray = new ArrayList<ParseObject>();
        
            if (pArray!=null) {
                
                for (int i = 0; i < pArray.size(); i++) {
                    if (pArray.get(i)!=null) {
                        
                        try {
                            cleanArray.add(pArray.get(i));
                        } catch (Exception e) {

                        }
                    }
                }
            }
        
        return cleanArray;
    }
    
    /**
     * Returns pString when it is a String. For null, or for another type whose cast fails and is
     * caught, it returns the empty string, so an Integer 42 also gives the empty string.
     */
    public static String checkStringForNull(Object pString) {
        String value = "";
        
        try {
            //cast immidiatly to string
            if (pString!=null) {
                value = (String) pString;
            }
            
        } catch (Exception e) {
        }

        return value;
    }
    
    /**
     * Asks for confirmation before opening pUrl with ACTION_VIEW; the No button only cancels. An
     * AlertDialog needs an Activity context rather than the application context. startActivity is
     * not guarded, so an ActivityNotFoundException from a URL no app handles reaches the click
     * handler.
     */
    public static void clickOnWebsite(final Context pContext, final String pUrl) {
        //alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(pContext);
        builder.setTitle(pContext.getResources().getString(R.string.warning));
        builder.setMessage(pContext.getResources().getString(R.string.go_to_website));

        builder.setPositiveButton(pContext.getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
                        Uri.parse(pUrl));
                pContext.startActivity(browserIntent);
            }
        });
        
        builder.setNegativeButton(pContext.getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }
    
    public static void clickOnMail(final Context pContext, final String pMailAddress) {
        //alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(pContext);
        builder.setTitle(pContext.getResources().getString(R.string.warning));
        builder.setMessage(pContext.getResources().getString(R.string.send));

        builder.setPositiveButton(pContext.getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                Intent emailIntent = null;

                try {

                    emailIntent = new Intent(Intent.ACTION_SEND);

                    emailIntent.setType("message/rfc822");
                }
                catch (Exception ex) {
                    emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("plain/text");
                }
                // EXTRA_EMAIL takes an array of recipients, hence the one-element wrapper around
                // pMailAddress.
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{pMailAddress});

                pContext.startActivity(emailIntent);
            }
        });
        
        builder.setNegativeButton(pContext.getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }
    
    public static void clickOnPhone(final Context pContext, final String pPhoneNumber) {

        AlertDialog.Builder builder = new AlertDialog.Builder(pContext);
        builder.setTitle(pContext.getResources().getString(R.string.warning));
        builder.setMessage(pContext.getResources().getString(R.string.dial));
        builder.setPositiveButton(pContext.getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // ACTION_CALL dials directly and needs the CALL_PHONE permission. Any failure to
                // start it, including a missing permission, is swallowed, so the dialog simply
                // closes.
                Intent i = new Intent(Intent.ACTION_CALL);
                i.setData(Uri.parse("tel:" + pPhoneNumber));
                try {
                    pContext.startActivity(i);
                } catch (Exception e) {
                }
            }
        });
        builder.setNegativeButton(pContext.getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }
    
    public static void clickOnAddress(final Context pContext, final double pLat, final double pLng) {

        AlertDialog.Builder builder = new AlertDialog.Builder(pContext);
        builder.setTitle(pContext.getResources().getString(R.string.warning));
        builder.setMessage(pContext.getResources().getString(R.string.navigate));
        builder.setPositiveButton(pContext.getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                
                // The coordinates go into the daddr destination parameter: pLat 45.5 and pLng 9.2
                // give daddr=45.5,9.2. String.valueOf on a double always uses a dot as the decimal
                // separator, whatever the locale.
                String url = "http://maps.google.com/maps?daddr="+String.valueOf(pLat)+","+ String.valueOf(pLng);
                
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(url));
                pContext.startActivity(intent);  
            }
        });
        builder.setNegativeButton(pContext.getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }
    
    /**
     * Returns the banners within pRadiusInKm of pLocation, highest priorityType first. Each banner
     * is converted in its own try, so one malformed row is skipped without losing the rest; a
     * failed query returns an empty list.
     */
    public static ArrayList<Banner> getBanners(ParseGeoPoint pLocation, double pRadiusInKm) {

        ParseQuery.CachePolicy mCachePolicy = ParseQuery.CachePolicy.CACHE_ELSE_NETWORK;
        ArrayList<Banner> arrayBanners = new ArrayList<Banner>();
        
        ParseFile mImageFile = null;
        
        try {

            ParseQuery<ParseObject> bannerQuery = new ParseQuery<ParseObject>("Banner");
            bannerQuery.setCachePolicy(mCachePolicy);
            bannerQuery.setMaxCacheAge(mMaxCacheAge);

            bannerQuery.whereWithinKilometers("location", pLocation, pRadiusInKm);
            bannerQuery.orderByDescending("priorityType");
            List<ParseObject> arrayObjectsBanner = bannerQuery.find();
            
            for (ParseObject bannerObject : arrayObjectsBanner) {
                
                try {
                    mImageFile = (ParseFile) bannerObject.get("imageFile");

                    // targetDealer is passed as an unfetched pointer. getInt returns 0 for unset
                    // radius, priorityType or rotationPeriod.
                    Banner mBanner = Banner.newInstance(mImageFile,
                            bannerObject.getParseObject("targetDealer"),
                            bannerObject.getInt("radius"),
                            (ParseGeoPoint) bannerObject.get("location"),
                            bannerObject.getInt("priorityType"),
                            bannerObject.getInt("rotationPeriod"),
                            bannerObject.getString("targetURL"));

                    arrayBanners.add(mBanner);
                    
                } catch (Exception e) { }
            }
        } catch (Exception e) {
        }
        
        return arrayBanners;
    }
    
    /**
     * Loads every macro category with subcategories, files and htmlColor but no offers, each with
     * an empty offers list ready for getOffersByMacroCategory to fill. The query sorts by
     * descending sortIndex and the list is then reversed, so rows with 3, 2, 1 come back as 1, 2,
     * 3. The reversed copy is made only after the loop, so an exception anywhere returns an empty
     * list.
     */
    public static ArrayList<MacroCategory> getOnlyMacrocategories(ParseGeoPoint pLocation,
            double pRadius) {
        
        ParseQuery.CachePolicy mCachePolicy = ParseQuery.CachePolicy.CACHE_ELSE_NETWORK;
        
        ArrayList<MacroCategory> arrayNewMacrocategories = new ArrayList<MacroCategory>();
        
        try {

            ParseQuery<ParseObject> mQueryMacrocategories = new ParseQuery<ParseObject>("MacroCategory");
            mQueryMacrocategories.setCachePolicy(mCachePolicy);
            mQueryMacrocategories.setMaxCacheAge(mMaxCacheAge);

            //ordine decrescente per sort index: 3,2,1
            mQueryMacrocategories.orderByDescending("sortIndex");
            
            List<ParseObject> listParseObjectsMacroCategories = mQueryMacrocategories.find();

            log("getOnlyMacrocategories - macrocategory prelevate");
            
            //lista temporanea, poi copiata in ordine inverso
            ArrayList<MacroCategory> arrayMacrocategoriesInvertite = new ArrayList<MacroCategory>();
            
            for (ParseObject macroCategory : listParseObjectsMacroCategories) {
                
                //aggiungo macrocategorie con sottocategorie
                ParseQuery<ParseObject> mQuerySubCategories = new ParseQuery<ParseObject>("Category");
                mQuerySubCategories.whereEqualTo("parentCategory", macroCategory);
                mQuerySubCategories.setCachePolicy(mCachePolicy);
                mQuerySubCategories.setMaxCacheAge(mMaxCacheAge);
                List<ParseObject> listSubCategories = mQuerySubCategories.find();
                
                log("getOnlyMacrocategories - subCategories prelevate per title: "+macroCategory.getString("title"));
                
                MacroCategoryFiles macroCategoryFiles = getMacroCategoryFiles(macroCategory);
                
                //prelevo colore html per la macrocategoria
                String htmlColor = macroCategory.getString("htmlColor");
                
                log("getOnlyMacrocategories - htmlColor: "+htmlColor);
                
                MacroCategory mNewMacroCategory = MacroCategory.newInstance(macroCategory.getObjectId(),
                        macroCategory.getString("title"),
                        macroCategoryFiles ,
                        removeNullElements((ArrayList<ParseObject>)listSubCategories),
                        htmlColor);
                //inizialmente vuoto
                mNewMacroCategory.offers = new ArrayList<Offer>();
                
                //add to macrocategories array
                arrayMacrocategoriesInvertite.add(mNewMacroCategory);

            }
            
            //ricopio in ordine inverso
            for (int i = arrayMacrocategoriesInvertite.size()-1; i >= 0; i--) {
                arrayNewMacrocategories.add(arrayMacrocategoriesInvertite.get(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return arrayNewMacrocategories;
    }
    
    /**
     * Fills pMacroCategory.offers with the Offers within pRadius of pLocation that belong to that
     * macro category, and returns the same object, changed in place. Only pMacroCategory.objectId
     * is used, through the inner query. On any exception offers keeps its previous value, such as
     * the empty list from getOnlyMacrocategories.
     */
    public static MacroCategory getOffersByMacroCategory(ParseGeoPoint pLocation,
            double pRadius, MacroCategory pMacroCategory) {
        
        ParseQuery.CachePolicy mCachePolicy = ParseQuery.CachePolicy.CACHE_ELSE_NETWORK;
        
        try {
            
            //1 query per la macrocategoria
            ParseQuery<ParseObject> queryMacroCategory = ParseQuery.getQuery("MacroCategory");
            queryMacroCategory.setCachePolicy(mCachePolicy);
            queryMacroCategory.setMaxCacheAge(mMaxCacheAge);
            queryMacroCategory.whereEqualTo("objectId", pMacroCategory.objectId);
            
            //2  definisco query per l'offer
            ParseQuery<ParseObject> mQueryOfferList = new ParseQuery<ParseObject>("Offer");
            mQueryOfferList.setCachePolicy(mCachePolicy);
            mQueryOfferList.setMaxCacheAge(mMaxCacheAge);
            mQueryOfferList.whereWithinKilometers("location", pLocation, pRadius);
            // As in getMacrocategoriesAndOffers, the later orderByDescending replaces this
            // ascending order, so offers come back by descending priorityType.
            mQueryOfferList.orderByAscending("location");
            //ordine decrescente per gestire i vari livelli di importanza dell'offerta
            mQueryOfferList.orderByDescending("priorityType");
            
            //filtro per macrocategoria
            mQueryOfferList.whereMatchesQuery("macroCategory", queryMacroCategory);
            
            //3  eseguo query
            List<ParseObject> lOffers = mQueryOfferList.find();
            
            //dati offerte convertiti per macrocategoria
            ArrayList<Offer> arrayOffers = new ArrayList<Offer>();
            
            //converto parseobject in dati
            for (ParseObject pOffer : lOffers) {
                
                ParseFile pImageFile = null;
                
                try {
                    pImageFile = (ParseFile) pOffer.get("imageFile");
                } catch (Exception e) {

                }
                
                Offer mNewOffer = Offer.newInstance(pOffer.getString("title"),
                        pOffer.getString("address"),
                        pOffer.getString("discountDescription"),
                        (ParseGeoPoint) pOffer.get("location"),
                        pImageFile,
                        pOffer.getInt("badgeType"),
                        pOffer.getInt("referenceObjectType"),
                        pOffer.getString("referenceObjectId"));
                //add to offers array
                arrayOffers.add(mNewOffer);
            }
            //push offers in corresponding macrocategory
            pMacroCategory.offers = arrayOffers;

        } catch (Exception e) {
        }
        
        return pMacroCategory;
    }
    
    /**
     * Counts, fresh from the server, the coupons of pDeal whose statusNumber equals
     * Coupon.kCouponStatus_Burned; coupons in other statuses are not included. checkCoupon
     * compares this figure with couponAvailabilityNumber. A failed count returns 0, which reads
     * the same as no burned coupons.
     */
    public static int getNumberOfCouponBoughtByDeal(Deal pDeal) {
        
        int couponCount = 0;
        ParseQuery.CachePolicy mCachePolicy = ParseQuery.CachePolicy.NETWORK_ONLY;
        try {

            ParseQuery<ParseObject> queryDeal = ParseQuery.getQuery("Deal");
            queryDeal.whereEqualTo("objectId", pDeal.objectId);
            
            ParseQuery<ParseObject> queryCoupon = new ParseQuery<ParseObject>("Coupon");
            queryCoupon.setCachePolicy(mCachePolicy);
            //forzo ad ogni chiamata un network refresh
            queryCoupon.setMaxCacheAge(0);
            queryCoupon.whereMatchesQuery("deal", queryDeal);
            //cerco solo quelli con statusNumber 1
            queryCoupon.whereEqualTo("statusNumber", Coupon.kCouponStatus_Burned);
            
            couponCount = queryCoupon.count();
            
        } catch (Exception e) {

        }
        
        return couponCount;
    }
    
    /**
     * Counts the current user's coupons for pDeal in every status, straight from the network, and
     * returns 0 on any failure. checkCoupon compares this number with maxCouponsPerUser.
     */
    public static int getNumberOfMyCouponBoughtByDeal(Deal pDeal) {
        
        int couponCount = 0;
        ParseQuery.CachePolicy mCachePolicy = ParseQuery.CachePolicy.NETWORK_ONLY;

        try {
          //verifico se l'utente ha già comprato un coupoon
            ParseUser mCurrentParseUser = ParseUser.getCurrentUser();
            
            ParseQuery<ParseObject> queryDeal = ParseQuery.getQuery("Deal");
            queryDeal.whereEqualTo("objectId", pDeal.objectId);
            
            ParseQuery<ParseObject> queryCoupon = new ParseQuery<ParseObject>("Coupon");
            queryCoupon.setCachePolicy(mCachePolicy);
            //forzo ad ogni chiamata un network refresh
            queryCoupon.setMaxCacheAge(0);
            queryCoupon.whereMatchesQuery("deal", queryDeal);
            queryCoupon.whereEqualTo("user", mCurrentParseUser);
            
            couponCount = queryCoupon.count();
            
        } catch (Exception e) {
        }
        
        return couponCount;
    }
    
    /**
     * Lists coupons newest first, each with its deal, for mCurrentUser; when mCurrentUser is null,
     * no user filter is applied. Coupons whose deal is hidden are left out. A coupon without a
     * deal pointer raises a NullPointerException at getDate, and the catch then returns the
     * coupons built so far.
     */
    public static ArrayList<Coupon> getCoupon(ParseUser mCurrentUser) {
        
        ArrayList<Coupon> coupons = new ArrayList<Coupon>(); 
        
        ParseQuery.CachePolicy mCachePolicy = ParseQuery.CachePolicy.CACHE_ELSE_NETWORK;

        Date availabilityStartDate;
        Date availabilityEndDate;
        
        try {
            
            ParseQuery<ParseObject> queryCoupon = new ParseQuery<ParseObject>("Coupon");
            queryCoupon.include("deal");
            queryCoupon.setCachePolicy(mCachePolicy);
            // With mMinCacheAge, any cached entry older than a millisecond is stale, so under
            // CACHE_ELSE_NETWORK this query practically always goes to the network.
            queryCoupon.setMaxCacheAge(mMinCacheAge);
            
            if (mCurrentUser!=null) {
                queryCoupon.whereEqualTo("user", mCurrentUser);
            }
            queryCoupon.orderByDescending("createdAt");
            
            List<ParseObject> listCoupon = queryCoupon.find();
            
            log("getCoupon - coupon prelevati "+listCoupon.size());

            for (ParseObject parseObject : listCoupon) {

                ParseObject parseObjectDeal = null;
                
                parseObjectDeal = parseObject.getParseObject("deal");
                log("getCoupon - parseObjectDeal: "+parseObjectDeal);
                
                availabilityEndDate = parseObjectDeal.getDate("availabilityEndDate");
                availabilityStartDate = parseObjectDeal.getDate("availabilityStartDate");
                
                Boolean hidden = parseObjectDeal.getBoolean("hidden");
                
                if (!hidden) {
                    Deal deal = Deal.newInstance(parseObjectDeal.getObjectId(),
                            parseObjectDeal.getString("title"),
                            parseObjectDeal.getString("infos"),
                            (ArrayList)parseObjectDeal.get("images"),
                            parseObjectDeal.getString("Locandina"),
                            availabilityStartDate,
                            availabilityEndDate,
                            parseObjectDeal.getInt("couponAvailabilityNumber"),
                            parseObjectDeal.getInt("maxCouponsPerUser"), 
                            parseObjectDeal, 
                            parseObjectDeal.getDouble("price"),
                            parseObjectDeal.getString("paypalURLString"));
                    
                    Coupon mCoupon = Coupon.newInstance(parseObject.getObjectId(),
                            parseObject.getInt("statusNumber"),
                            parseObject.getCreatedAt());
                    // Coupon.newInstance takes only id, status and creation time; the deal is
                    // attached afterwards through the public field.
                    mCoupon.deal = deal;
                    coupons.add(mCoupon);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return coupons;

    }
    
    //Coupon di un deal
    public static ArrayList<Coupon> getCouponByDeal(Deal pDeal) {
        
        // Lists every coupon of pDeal with its owner, newest first, trying the network before the
        // cache. Each Coupon gets the passed pDeal, not a reloaded copy, plus a User built from
        // the included user row. A coupon whose user pointer is missing ends the loop through the
        // catch, keeping the coupons already built.
        ArrayList<Coupon> coupons = new ArrayList<Coupon>(); 
        
        ParseQuery.CachePolicy mCachePolicy = ParseQuery.CachePolicy.NETWORK_ELSE_CACHE;

        try {
            
            ParseQuery<ParseObject> queryDeal = ParseQuery.getQuery("Deal");
            queryDeal.whereEqualTo("objectId", pDeal.objectId);
            
            ParseQuery<ParseObject> queryCoupon = new ParseQuery<ParseObject>("Coupon");
            queryCoupon.include("user");
            queryCoupon.setCachePolicy(mCachePolicy);
            queryCoupon.setMaxCacheAge(mMinCacheAge);
            
            // The inner objectId query restricts coupons to this deal without needing its
            // ParseObject.
            queryCoupon.whereMatchesQuery("deal", queryDeal);
            
            queryCoupon.orderByDescending("createdAt");
            
            List<ParseObject> listCoupon = queryCoupon.find();
            
            log("getCouponByDeal - coupon prelevati "+listCoupon.size());

            for (ParseObject parseObject : listCoupon) {

                ParseObject parseObjectUser = parseObject.getParseObject("user");
                log("getCouponByDeal - parseObjectUser: "+parseObjectUser);

                User user = User.newInstance(parseObjectUser.getObjectId(),
                        parseObjectUser.getString("username"),
                        parseObjectUser.getString("firstName"),
                        parseObjectUser.getString("lastName"),
                        parseObjectUser.getString("email"));
                
                Coupon mCoupon = Coupon.newInstance(parseObject.getObjectId(),
                        parseObject.getInt("statusNumber"),
                        parseObject.getCreatedAt());
                mCoupon.deal = pDeal;
                mCoupon.user = user;
                coupons.add(mCoupon);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return coupons;

    }
    
    /**
     * Completion callback for saveCoupon and saveCouponBuy. Both pass the tag "saveCoupon", so a
     * listener shared by the two methods cannot tell which one finished.
     */
    public interface ParseInterface {
        public void onComplete(String pCall);
        public void onFailure(String pCall);
    }
    
    /**
     * Creates one Active coupon for the current user and pDeal, then adds it to the user's coupons
     * relation and saves the user. onComplete fires only after both saves succeed; either failure
     * calls onFailure. An exception thrown before the background save starts, such as from a null
     * pDealer, is only printed and no callback runs, so a caller waiting on the interface gets no
     * answer.
     */
    public static void saveCoupon(Deal pDeal, Dealer pDealer, final ParseInterface pParseInterface) {
        
        try {
            // The current user is read once and captured by the callbacks, so the coupon's user
            // pointer, its ACL and the relation all refer to this same instance.
            final ParseUser user = ParseUser.getCurrentUser();
            final ParseObject coupon = new ParseObject("Coupon");
            coupon.put("deal", pDeal.parseObject);
            coupon.put("statusNumber", Coupon.kCouponStatus_Active);
            coupon.put("user", user);
            
            String objectIdDealer = pDealer.objectId;
            
            // Anyone may read the coupon. Write access goes to the role named after the dealer's
            // objectId, the same naming linkMeToMerchantForMerchantWithId uses, and to the buying
            // user, so both merchant and customer can later change its status.
            ParseACL mAcl = new ParseACL();
            // Give public read access
            mAcl.setPublicReadAccess(true);
            mAcl.setRoleWriteAccess(objectIdDealer, true);
            //inserisco permesso di scrittura per utente loggato
            mAcl.setWriteAccess(user, true);
            coupon.setACL(mAcl);
            
            coupon.saveInBackground(new SaveCallback() {
                public void done(ParseException e) {
                    if (e == null) {
                        
                        // The relation is changed only after the coupon save succeeds, since a
                        // relation can reference only an object that already has an objectId.
                        user.getRelation("coupons").add(coupon);
                        user.saveInBackground(new SaveCallback() {
                            
                            @Override
                            public void done(ParseException e) {
                                if (e==null) {
                                    pParseInterface.onComplete("saveCoupon");
                                }
                                else {
                                    pParseInterface.onFailure("saveCoupon");
                                }
                                
                            }
                        });
                        
                    } else {
                        // Notify the user we have a problem.
                        pParseInterface.onFailure("saveCoupon");
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    
    //salvo pItems coupons, ognuno associato alla transazione
    public static void saveCouponBuy(Object pTransactionBuy, Deal pDeal, Dealer pDealer, int pItems, final ParseInterface pParseInterface) {
        
        // Saves pItems coupons for the same deal, each a separate ParseObject carrying the payment
        // record, with the same ACL and relation steps as saveCoupon. The saves run concurrently
        // and each one calls the interface once, so pItems = 3 produces three onComplete or
        // onFailure calls; pItems of 0 or less saves nothing and calls nothing.
        final ParseUser user = ParseUser.getCurrentUser();
        
        for (int i = 0; i < pItems; i++) {
            try {
                
                
                final ParseObject coupon = new ParseObject("Coupon");
                coupon.put("deal", pDeal.parseObject);
                coupon.put("statusNumber", Coupon.kCouponStatus_Active);
                coupon.put("user", user);
                
                // A PayPal PaymentConfirmation is stored as its JSON under paypalTransaction. Any
                // other object is stored as-is under stripeTransaction, so it must be a type Parse
                // accepts; otherwise put throws and this iteration's catch handles it.
                if (pTransactionBuy instanceof PaymentConfirmation) {
                    coupon.put("paypalTransaction", ((PaymentConfirmation) pTransactionBuy).toJSONObject());
                }
                else {
                    coupon.put("stripeTransaction", pTransactionBuy);
                }
                
                String objectIdDealer = pDealer.objectId;
                
                ParseACL mAcl = new ParseACL();
                // Give public read access
                mAcl.setPublicReadAccess(true);
                mAcl.setRoleWriteAccess(objectIdDealer, true);
                //inserisco permesso di scrittura per utente loggato
                mAcl.setWriteAccess(user, true);
                coupon.setACL(mAcl);
                
                coupon.saveInBackground(new SaveCallback() {
                    public void done(ParseException e) {
                        if (e == null) {
                            
                            user.getRelation("coupons").add(coupon);
                            user.saveInBackground(new SaveCallback() {
                                
                                @Override
                                public void done(ParseException e) {
                                    if (e==null) {
                                        pParseInterface.onComplete("saveCoupon");
                                    }
                                    else {
                                        pParseInterface.onFailure("saveCoupon");
                                    }
                                    
                                }
                            });
                            
                        } else {
                            // Notify the user we have a problem.
                            pParseInterface.onFailure("saveCoupon");
                        }
                    }
                });

            } catch (Exception e) {
                // A failure while building one coupon is printed and the loop goes on to the next,
                // so some of the pItems may be saved and others not.
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Decides whether the current user may take a coupon for pDeal, reloading the deal first so
     * the limits are current. If the reload returns null (hidden, missing or failed), the pDeal
     * passed in is used as is. The two network counts run only inside the validity window.
     */
    public static CheckCouponAvailability checkCoupon(Deal pDeal) {

        //forzo a prelevare sempre l'ultima versione da parse
        Deal dealUpdated = getDealById(pDeal.objectId);

        if (dealUpdated!=null) {
            pDeal = dealUpdated;
        }
        
        CheckCouponAvailability mCheck = new CheckCouponAvailability();
        
        // Worked case where the pool is not exhausted: availability 100, burned 40, max per user
        // 2. With the user's own count at 1, 100 > 40 and 2 > 1, so available is true, finished is
        // false and remaining is 2 - 1 = 1. With the user's count at 2, 2 > 2 fails, so finished
        // is true and available is false.
        boolean areCouponsAvailable = false;
        int numberOfCouponsAlreadyBought = 0;
        int numberOfCouponsBoughtByMe = 0;
        boolean isDealOutOfDate = false;
        boolean areCouponFinishedForMe = false;
        // The validity check below is inclusive at both ends. A missing start or end date counts
        // as out of date, so the deal skips the counts and returns isDealOutOfDate true.
        int remainingCoupons = 0;
        
        //data now per verificare in quale range di validità siamo
        Date now = new Date();
        
        //se è fuori validità temporale non c'è nulla da fare
        if (pDeal.availabilityStartDate!=null && pDeal.availabilityEndDate!=null &&
                now.compareTo(pDeal.availabilityStartDate) >= 0 &&
                now.compareTo(pDeal.availabilityEndDate) <= 0 ) {
            
            //1//verifico se sono ancora presenti sconti
            numberOfCouponsAlreadyBought = getNumberOfCouponBoughtByDeal(pDeal);
            
            //2//check utente se ha già raggiunto il numero di couponsPerUser massimo
            numberOfCouponsBoughtByMe = getNumberOfMyCouponBoughtByDeal(pDeal);
            
            //compare
            if (pDeal.couponAvailabilityNumber > numberOfCouponsAlreadyBought) {
                
                //puo' prendere in quanto il numero totale di coupons non è stato ancora esaurito
                
                //ci possono essere copuons
                areCouponsAvailable = true;
                //limite utente ammesso
                if (pDeal.maxCouponsPerUser > numberOfCouponsBoughtByMe) {
                    //si può ancora aggiungere
                    areCouponFinishedForMe = false;
                }
                else {
                    //coupon finiti per me
                    areCouponFinishedForMe = true;
                    //si annulla perchè non vi sono più coupon rimasti x l'utente
                    areCouponsAvailable = false;
                }
            }
            else {
                //non ci sono più coupon
                areCouponsAvailable = false;
                
                // Reached when couponAvailabilityNumber is not above the burned count. The user
                // counts as finished only when the pool is positive and their own count equals
                // maxCouponsPerUser exactly. With availability 10, burned 10 and max 2, a user
                // count of 2 gives finished true, while 3 gives false.
                if (pDeal.couponAvailabilityNumber > 0 && 
                        numberOfCouponsBoughtByMe==pDeal.maxCouponsPerUser) {
                    //ho raggiunto il limite per me
                    areCouponFinishedForMe = true;
                    //annullo
                    areCouponsAvailable = false;
                }
                else {
                    areCouponFinishedForMe = false;
                }
            }
            
            //informazioni
            remainingCoupons = pDeal.maxCouponsPerUser - numberOfCouponsBoughtByMe;
        }
        else {
            //fuori validità temporale
            areCouponsAvailable = false;
            numberOfCouponsAlreadyBought = 0;
            numberOfCouponsBoughtByMe = 0;
            isDealOutOfDate = true;
            areCouponFinishedForMe = false;
            remainingCoupons = 0;
        }
        
        //assegno
        mCheck.couponAvailabilityNumber = pDeal.couponAvailabilityNumber;
        mCheck.areCouponsAvailable = areCouponsAvailable;
        mCheck.numberOfCouponsAlreadyBought = numberOfCouponsAlreadyBought;
        mCheck.numberOfCouponsBoughtByMe = numberOfCouponsBoughtByMe;
        mCheck.isDealOutOfDate = isDealOutOfDate;
        mCheck.areCouponFinishedForMe = areCouponFinishedForMe;
        // remainingCoupons is the user's own allowance, maxCouponsPerUser minus the user's
        // coupons, not what is left in the deal's pool; outside the window it is 0.
        mCheck.remainingCoupons = remainingCoupons;
        mCheck.maxCouponPerUser = pDeal.maxCouponsPerUser;
        
        return mCheck;
    }
    
    /**
     * Fetches the Coupon by id, sets statusNumber and saves it, all synchronously, so the calling
     * thread blocks. Any failure, including an unknown id, is only printed.
     */
    public static void updateCoupon(String pId, int pStatusNumber) {
        try {
            log("updateCoupon - objectId: "+pId+" updating...");
            
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Coupon");
            ParseObject coupon = query.get(pId);
            coupon.put("statusNumber", pStatusNumber);
            coupon.save();
            
            log("updateCoupon - objectId: "+pId+" updated");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Fetches and then deletes the Coupon by id, both blocking. A ParseException, for instance
     * when no coupon has that id, is printed and not rethrown.
     */
    static public void deleteCoupon(String pId) {

            try {
                ParseQuery<ParseObject> query = ParseQuery.getQuery("Coupon");
            
                query.get(pId).delete();
                
                log("deleteCoupon - objectId: "+pId+" deleted");
            } catch (ParseException e) {
                e.printStackTrace();
            }
    }

    
    /**
     * Returns, wrapped in a list, the visible deal whose objectId equals the literal in the query,
     * or null on any exception. An empty list means the query ran but found nothing visible.
     */
    public static ArrayList<Deal> getDealByMerchant(ParseUser pUser) {
        

        ParseQuery.CachePolicy mCachePolicy = ParseQuery.CachePolicy.CACHE_ELSE_NETWORK;
        
        ArrayList<Deal> arrayNewDeal =  null; 
        
        try {

            ParseQuery<ParseObject> queryDeal = new ParseQuery<ParseObject>("Deal");
            queryDeal.setCachePolicy(mCachePolicy);
            queryDeal.setMaxCacheAge(mMaxCacheAge);
            queryDeal.whereNotEqualTo("hidden",true);
            queryDeal.whereEqualTo("objectId","VxsQdsxOAA");
            List<ParseObject> lDeal = queryDeal.find();
            arrayNewDeal = new ArrayList<Deal>();
                    
            for (ParseObject mDeal : lDeal) {
                
                Date dateEnd = mDeal.getDate("availabilityEndDate");
                Date dateStart = mDeal.getDate("availabilityStartDate");
                
                Boolean hidden = mDeal.getBoolean("hidden");
                
                if (!hidden) {
                    Deal mNewDeal = Deal.newInstance(mDeal.getObjectId(),
                            mDeal.getString("title"),
                            mDeal.getString("infos"),
                            (ArrayList)mDeal.get("images"),
                            mDeal.getString("Locandina"),
                            dateStart,
                            dateEnd,
                            mDeal.getInt("couponAvailabilityNumber"),
                            mDeal.getInt("maxCouponsPerUser"),
                            mDeal,
                            mDeal.getDouble("price"),
                            mDeal.getString("paypalURLString"));
                    
                    arrayNewDeal.add(mNewDeal);
                }
            }
            
            if (arrayNewDeal != null) {
                log("Deal trovati: "+arrayNewDeal.size());
            }

        } catch (Exception e) {
            arrayNewDeal = null;
        }
        return arrayNewDeal;
    }
    
    /**
     * True when the current user belongs to at least one role; membership in any role counts, not
     * only a dealer role. A null current user or a failed query gives false.
     */
    public static boolean isUserMerchant() {
        
        ParseQuery.CachePolicy mCachePolicy = ParseQuery.CachePolicy.NETWORK_ELSE_CACHE;
        
        //ok utente loggato
        boolean isMerchant = false;
        try {
            ParseUser mCurrentUser = ParseUser.getCurrentUser();
            //check se è merchant, oppure customer
            ParseQuery<ParseUser> mUserQuery = ParseUser.getQuery();
            mUserQuery.setCachePolicy(mCachePolicy);
            mUserQuery.setMaxCacheAge(0);
            //filtro per id utente di quello corrente
            mUserQuery.whereEqualTo("objectId", mCurrentUser.getObjectId());
            
            ParseQuery<ParseRole> mRoleQuery = ParseRole.getQuery();
            mRoleQuery.setCachePolicy(mCachePolicy);
            mRoleQuery.setMaxCacheAge(0);
            //filtro per utente
            mRoleQuery.whereMatchesQuery("users", mUserQuery);
            // Roles are matched through their users relation using the inner query on the user's
            // objectId; count fetches only the number of matching rows.
            int count = mRoleQuery.count();
            
            if (count>0) {
                isMerchant = true;
            }
        } catch (Exception e) {
        }
        
        return isMerchant;
    }
    
    /**
     * Makes the current user a member of the role named pDealerId, creating that role when the
     * lookup fails. It returns true only when the membership save succeeds. A null current user,
     * or one without an objectId, gives false.
     */
    public static boolean linkMeToMerchantForMerchantWithId(String pDealerId) {
        
        ParseRole merchantRole = null;
        
        boolean isLinkCompleted = false;
        
        try {

            ParseUser mCurrentUser = ParseUser.getCurrentUser();
            
            //l'id dell'utente non è null, proseguo
            if (mCurrentUser.getObjectId()!=null) {
                
                //check se ho già difinito il role, altrimenti lo definisco
                try {
                    ParseQuery<ParseRole> mRoleQuery = ParseRole.getQuery();
                    mRoleQuery.setMaxCacheAge(0);
                    //filtro per nome role cercato
                    mRoleQuery.whereEqualTo("name", pDealerId);

                    // getFirst throws when no role has this name; that, or any other
                    // ParseException from the lookup, sends control to the catch that creates the
                    // role.
                    merchantRole = mRoleQuery.getFirst();
                } catch (ParseException e) {
                    
                    //exception handled, define role and set permissions: only its members may change it
                    ParseACL roleACL = new ParseACL();
                    roleACL.setPublicReadAccess(true);
                    roleACL.setRoleWriteAccess(pDealerId, true);

                    //Role is created if not present, with no members yet
                    merchantRole = new ParseRole(pDealerId, roleACL);
                    // This save is not wrapped, so a failure here leaves the inner catch and
                    // reaches the outer catch, which returns false.
                    merchantRole.save();
                    
                }
                
                try {
                    //add user to merchant group: the server lets only a member of the role do it
                    merchantRole.getRelation("users").add(mCurrentUser);
                    merchantRole.save();
                    
                } catch (ParseException e) {
                    return false;
                }
                
                isLinkCompleted = true;
            }

        } catch (Exception e) {

        }
        
        return isLinkCompleted;
    }
    
    /**
     * Finds the Dealer behind the current user's roles, using each role name as a Dealer objectId.
     * With several roles the loop overwrites dealer each time, so the last one found wins. A role
     * with no visible dealer makes getFirst throw, which ends the loop with whatever was set
     * before, or null. Only ParseException is caught, so a null current user's
     * NullPointerException reaches the caller.
     */
    public static Dealer getDealerForUserMerchant() {
        
        ArrayList<ParseRole> mUserRole = new ArrayList<ParseRole>();
        Dealer dealer = null;
        
        ParseQuery.CachePolicy mCachePolicy = ParseQuery.CachePolicy.NETWORK_ELSE_CACHE;
        
        try {
            ParseUser mCurrentUser = ParseUser.getCurrentUser();
            //check se è merchant, oppure customer
            ParseQuery<ParseUser> mUserQuery = ParseUser.getQuery();
            mUserQuery.setCachePolicy(mCachePolicy);
            mUserQuery.setMaxCacheAge(0);
            //filtro per id utente di quello corrente
            mUserQuery.whereEqualTo("objectId", mCurrentUser.getObjectId());

            ParseQuery<ParseRole> mRoleQuery = ParseRole.getQuery();
            mRoleQuery.setCachePolicy(mCachePolicy);
            mRoleQuery.setMaxCacheAge(0);
            //filtro per utente
            mRoleQuery.whereMatchesQuery("users", mUserQuery);
            
            // The user query serves as a subquery, so roles are found by the current user's
            // membership in their users relation.
            List<ParseRole> lparseRole = mRoleQuery.find();
            //per ogni role del merchant
            for (ParseRole mParseRole : lparseRole) {

                //prendo il dealer associato al role del merchant
                ParseQuery<ParseObject> queryDealer = ParseQuery.getQuery("Dealer");
                queryDealer.setCachePolicy(mCachePolicy);
                queryDealer.setMaxCacheAge(mMaxCacheAge);
                queryDealer.whereEqualTo("objectId", mParseRole.getString("name"));
                queryDealer.whereNotEqualTo("hidden",true);

                ParseObject mDealer = queryDealer.getFirst();
                
                dealer = Dealer.newInstance(mDealer.getObjectId(),
                        mDealer.getString("title"),
                        (ParseGeoPoint) mDealer.get("pfLocation"),
                        mDealer.getString("city"),
                        mDealer.getString("address"),
                        mDealer.getString("streetNumber"),
                        mDealer.getString("email"),
                        mDealer.getString("infos"),
                        mDealer.getString("phoneNumber"),
                        mDealer.getString("webAddress"),
                        (ArrayList)mDealer.get("images"),
                        checkStringForNull( mDealer.get("Icona")),
                        (ArrayList)mDealer.get("deals"));
            }

        } catch (ParseException e) {
        }
        
        return dealer;
    }
    
    /**
     * Collects the visible deals of each dealer tied to the current user's roles, sorted by title
     * within each dealer. Each deal gets numberOfCoupons from its own network count query; a
     * failed count leaves 0 for that deal only. A ParseException from a role or deal query ends
     * the whole loop with the deals gathered so far.
     */
    public static List<Deal> getDealForUserMerchant() {
        
        ArrayList<ParseRole> mUserRole = new ArrayList<ParseRole>();
        List<Deal> arrayNewDealers = new ArrayList<Deal>();
        
        ParseQuery.CachePolicy mCachePolicy = ParseQuery.CachePolicy.NETWORK_ELSE_CACHE;
        
        try {
            ParseUser mCurrentUser = ParseUser.getCurrentUser();
            //check se è merchant, oppure customer
            ParseQuery<ParseUser> mUserQuery = ParseUser.getQuery();
            mUserQuery.setCachePolicy(mCachePolicy);
            mUserQuery.setMaxCacheAge(0);
            //filtro per id utente di quello corrente
            mUserQuery.whereEqualTo("objectId", mCurrentUser.getObjectId());

            ParseQuery<ParseRole> mRoleQuery = ParseRole.getQuery();
            mRoleQuery.setCachePolicy(mCachePolicy);
            mRoleQuery.setMaxCacheAge(0);
            //filtro per utente
            mRoleQuery.whereMatchesQuery("users", mUserQuery);
            
            List<ParseRole> lparseRole = mRoleQuery.find();
            //per ogni role del merchant
            for (ParseRole mParseRole : lparseRole) {

                //prendo il dealer associato al role del merchant
                ParseQuery<ParseObject> queryDealer = ParseQuery.getQuery("Dealer");
                queryDealer.setCachePolicy(mCachePolicy);
                queryDealer.setMaxCacheAge(mMaxCacheAge);
                queryDealer.whereEqualTo("objectId", mParseRole.getString("name"));
                queryDealer.whereNotEqualTo("hidden",true);

                //prendo deal da dealer
                ParseQuery<ParseObject> queryDeals = new ParseQuery<ParseObject>("Deal");
                queryDeals.include("dealer");
                queryDeals.setCachePolicy(mCachePolicy);
                queryDeals.setMaxCacheAge(mMaxCacheAge);
                // The dealer is matched through the inner query that uses the role name as
                // objectId, so a hidden dealer contributes no deals.
                queryDeals.whereMatchesQuery("dealer", queryDealer);
                queryDeals.whereNotEqualTo("hidden",true);
                queryDeals.orderByAscending("title");

                List<ParseObject> lDeals = queryDeals.find();
                
                for (ParseObject mDeal : lDeals) {
                    
                    Date dateEnd = mDeal.getDate("availabilityEndDate");
                    Date dateStart = mDeal.getDate("availabilityStartDate");
                    
                    Boolean hidden = mDeal.getBoolean("hidden");
                    
                    if (!hidden) {
                        Deal mNewDeal = Deal.newInstance(mDeal.getObjectId(),
                                mDeal.getString("title"),
                                mDeal.getString("infos"),
                                (ArrayList)mDeal.get("images"),
                                mDeal.getString("Locandina"),
                                dateStart,
                                dateEnd,
                                mDeal.getInt("couponAvailabilityNumber"),
                                mDeal.getInt("maxCouponsPerUser"),
                                mDeal,
                                mDeal.getDouble("price"),
                                mDeal.getString("paypalURLString"));
                        
                        //recupero numero di coupons già venduti
                        int couponCount = 0;
                        try {
                            ParseQuery<ParseObject> queryDeal = ParseQuery.getQuery("Deal");
                            queryDeal.whereEqualTo("objectId", mDeal.getObjectId());
                            
                            ParseQuery<ParseObject> queryCoupon = new ParseQuery<ParseObject>("Coupon");
                            queryCoupon.setCachePolicy(mCachePolicy);
                            queryCoupon.setMaxCacheAge(0);
                            queryCoupon.whereMatchesQuery("deal", queryDeal);
                            
                            // Unlike getNumberOfCouponBoughtByDeal, this count has no statusNumber
                            // filter, so coupons in every status are included.
                            couponCount = queryCoupon.count();
                            
                        } catch (Exception e) {

                        }
                        mNewDeal.numberOfCoupons = couponCount;
                        
                        arrayNewDealers.add(mNewDeal);
                    }
                }
            }

        } catch (ParseException e) {
        }
        
        return arrayNewDealers;
    }
    
    /**
     * Reloads one deal by id, network first with the cache as fallback. The query does not filter
     * hidden, yet a hidden deal still yields null, as do an unknown id (getFirst throws) and any
     * other failure. checkCoupon relies on that null to fall back to its own copy.
     */
    public static Deal getDealById(String pDealId) {
        
        Deal offerDeal = null;
        
        ParseObject dealObject = null;
        
        ParseQuery.CachePolicy mCachePolicy = ParseQuery.CachePolicy.NETWORK_ELSE_CACHE;
        
        try {
            //riprendo deal
            ParseQuery<ParseObject> queryDeal = ParseQuery.getQuery("Deal");
            queryDeal.setCachePolicy(mCachePolicy);
            queryDeal.setMaxCacheAge(0);
            queryDeal.whereEqualTo("objectId", pDealId);
            
            dealObject = queryDeal.getFirst();
            
            Date dateEnd = dealObject.getDate("availabilityEndDate");
            Date dateStart = dealObject.getDate("availabilityStartDate");
            
            Boolean hidden = dealObject.getBoolean("hidden");
            
            if (!hidden) {
                offerDeal = Deal.newInstance(dealObject.getObjectId(),
                        dealObject.getString("title"),
                        dealObject.getString("infos"),
                        (ArrayList)dealObject.get("images"),
                        dealObject.getString("Locandina"),
                        dateStart,
                        dateEnd,
                        dealObject.getInt("couponAvailabilityNumber"),
                        dealObject.getInt("maxCouponsPerUser"),
                        dealObject,
                        dealObject.getDouble("price"),
                        dealObject.getString("paypalURLString"));
            }

        } catch (Exception e) {

        }

        return offerDeal;
    }
    
    /**
     * Returns the first deal whose dealer pointer matches pDealerId, or null when there is none or
     * the query fails. If that first deal is hidden, the result is null rather than another deal
     * of the same dealer.
     */
    public static Deal getDealByIdDealer(String pDealerId) {
        
        Deal offerDeal = null;
        
        ParseObject dealObject = null;
        
        ParseQuery.CachePolicy mCachePolicy = ParseQuery.CachePolicy.NETWORK_ELSE_CACHE;
        
        try {
            //riprendo deal
            ParseQuery<ParseObject> queryDeal = ParseQuery.getQuery("Deal");
            queryDeal.setCachePolicy(mCachePolicy);
            queryDeal.setMaxCacheAge(0);
            // createWithoutData builds the pointer locally from the id, without fetching the
            // dealer.
            queryDeal.whereEqualTo("dealer", ParseObject.createWithoutData("Dealer", pDealerId));
            
            dealObject = queryDeal.getFirst();
            
            Date dateEnd = dealObject.getDate("availabilityEndDate");
            Date dateStart = dealObject.getDate("availabilityStartDate");
            
            Boolean hidden = dealObject.getBoolean("hidden");
            
            if (!hidden) {
                offerDeal = Deal.newInstance(dealObject.getObjectId(),
                        dealObject.getString("title"),
                        dealObject.getString("infos"),
                        (ArrayList)dealObject.get("images"),
                        dealObject.getString("Locandina"),
                        dateStart,
                        dateEnd,
                        dealObject.getInt("couponAvailabilityNumber"),
                        dealObject.getInt("maxCouponsPerUser"),
                        dealObject,
                        dealObject.getDouble("price"),
                        dealObject.getString("paypalURLString"));
            }

        } catch (Exception e) {

        }

        return offerDeal;
    }
    
    /**
     * Logged in means a current user exists and has a non-empty username; any exception reads as
     * not logged in.
     */
    public static boolean isUserLogged() {
        boolean isLogged = false;
        try {
            ParseUser mCurrentUser = ParseUser.getCurrentUser();
            if (mCurrentUser != null) {
                String username = mCurrentUser.getUsername();
                if (username!=null && !username.equals("")) {
                    isLogged = true;
                }
            }
        }
        catch (Exception e) {
            
        }
        return isLogged;
    }
    
    /**
     * Shows the problems_retrieving_data string as a short toast; the call must run on a thread
     * that can show UI, normally the main thread.
     */
    public static void showMessageForNetworkError(Context pContext) {
        Toast.makeText(pContext, pContext.getString(R.string.problems_retrieving_data), Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Writes at debug level under the WUT tag, prefixed with traceTime, only while isDebugMode
     * returns true.
     */
    public static void log(String pMessage) {
        if (isDebugMode()) {
            
            traceTime();
            
            Log.d("WUT", traceTime() + " "+pMessage);
        }
    }
    
    /**
     * Returns "time: " followed by the current time in debug mode, and an empty string otherwise.
     * The pattern uses hh, a 12-hour clock with no AM/PM marker, and SSS for milliseconds.
     * Building the formatter on each call means no instance is shared between threads, which
     * SimpleDateFormat does not support.
     */
    public static String traceTime() {
        
        String message = "";
        
        if (isDebugMode()) {
            Date date = new Date();

            final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss SSS");

            message = "time: "+ dateFormat.format(date);
        }
        
        return message;
    }
}
