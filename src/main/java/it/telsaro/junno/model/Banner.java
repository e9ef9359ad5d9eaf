/*
 * Plain holder for one banner's data: an image file, a dealer object, a radius, a geo point, a
 * priority level, a rotation period and a URL. All fields are public and mutable. newInstance only
 * forwards to the full constructor. The empty constructor leaves every reference null and every
 * int at zero.
 */
package it.telsaro.junno.model;

import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

public class Banner
{
    /**
     * These are the allowed values for priorityType, but nothing here checks them. A
     * default-constructed Banner has 0, which equals PRIORITY_BASIC.
     */
    public static final int PRIORITY_BASIC = 0;
    public static final int PRIORITY_SILVER = 1;
    public static final int PRIORITY_GOLD = 2;

    public ParseFile imageFile;
    public ParseObject targetDealer;
    public int radius;
    public ParseGeoPoint location;
    public int priorityType;
    public int rotationPeriod;
    public String targetURL;

    public Banner()
    {}

    public Banner(ParseFile imageFile, ParseObject targetDealer, int radius, ParseGeoPoint location, int priorityType, int rotationPeriod, String targetURL)
    {
        this.imageFile = imageFile;
        this.targetDealer = targetDealer;
        this.radius = radius;
        this.location = location;
        this.priorityType = priorityType;
        this.rotationPeriod = rotationPeriod;
        this.targetURL = targetURL;
    }

    public static Banner newInstance(ParseFile imageFile, ParseObject targetDealer, int radius, ParseGeoPoint location, int priorityType, int rotationPeriod, String targetURL)
    {
        return new Banner(imageFile, targetDealer, radius, location, priorityType, rotationPeriod, targetURL);
    }
}
