/*
 * Record for an offer entry: title, location, address, image, discount text and badge number. It
 * also points to another object through an id and a type code.
 */
package it.telsaro.junno.model;

import com.parse.ParseFile;
import com.parse.ParseGeoPoint;

public class Offer
{
    /**
     * Values for referenceObjectType, telling whether referenceObjectId names a deal or a dealer.
     * A default-constructed Offer has 0, which matches neither.
     */
    public static final int OBJECT_TYPE_DEAL = 1;
    public static final int OBJECT_TYPE_DEALER = 2;

    public String title;
    public ParseGeoPoint location;
    public String address;
    public ParseFile offerImage;
    public String discountDescription;
    public int badgeType;
    public String referenceObjectId;
    public int referenceObjectType;

    public Offer()
    {}

    /**
     * The argument order differs from the field order: address and discountDescription come before
     * location, and the reference type comes before its id. Positional callers must follow this
     * signature.
     */
    private Offer(String title, String address, String discountDescription, ParseGeoPoint location
            , ParseFile offerImage, int badgeType, int referenceObjectType, String referenceObjectId)
    {
        this.title = title;
        this.address = address;
        this.discountDescription = discountDescription;
        this.location = location;
        this.offerImage = offerImage;
        this.badgeType = badgeType;
        this.referenceObjectType = referenceObjectType;
        this.referenceObjectId = referenceObjectId;
    }

    public static Offer newInstance(String title, String address, String discountDescription
            , ParseGeoPoint location, ParseFile offerImage, int badgeType, int referenceObjectType, String referenceObjectId)
    {
        return new Offer(title, address, discountDescription, location, offerImage, badgeType, referenceObjectType, referenceObjectId);
    }
}
