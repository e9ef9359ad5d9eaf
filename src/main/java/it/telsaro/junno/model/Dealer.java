/*
 * Serializable record for a dealer: name, description, geo location, address parts, contact
 * details, icon, images and a list of deal objects. newInstance forwards to the private full
 * constructor. The public empty constructor leaves every field null.
 */
package it.telsaro.junno.model;

import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import java.io.Serializable;
import java.util.ArrayList;

public class Dealer implements Serializable
{
    /**
     * Java serialization writes every non-transient field. Non-null ParseGeoPoint, ParseFile or
     * ParseObject values held here must themselves be serializable, or writing throws
     * NotSerializableException.
     */
    public String title;
    public String infos;
    public ParseGeoPoint location;
    public String city;
    public String address;
    public String streetNumber;
    public String objectId;
    public String email;
    public String icona;
    public String phone;
    public String webSite;
    public ArrayList<ParseFile> images;
    public ArrayList<ParseObject> deals; // Array include deals id. same as pointer.

    public Dealer()
    {}

    /**
     * The parameter order (objectId first, then title, location and so on, ending with images,
     * icona and deals) differs from the field order. Most parameters are Strings, so swapped
     * arguments still compile; callers must follow this signature.
     */
    private Dealer(String objectId, String title, ParseGeoPoint location, String city, String address, String streetNumber, String email, String infos, String phone, String webSite, ArrayList<ParseFile> images, String icona, ArrayList<ParseObject> deals)
    {
        this.title = title;
        this.location = location;
        this.city = city;
        this.address = address;
        this.streetNumber = streetNumber;
        this.objectId = objectId;
        this.email = email;
        this.infos = infos;
        this.phone = phone;
        this.webSite = webSite;
        this.images = images;
        this.icona = icona;
        this.deals = deals;
    }

    public static Dealer newInstance(String objectId, String title, ParseGeoPoint location, String city, String address, String streetNumber, String email, String infos, String phone, String webSite, ArrayList<ParseFile> images, String icona, ArrayList<ParseObject> deals)
    {

        return new Dealer(objectId, title, location, city, address, streetNumber, email, infos, phone, webSite, images, icona, deals);
    }
}
