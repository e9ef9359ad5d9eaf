/*
 * A named place with a geo point and a boxed Double radius, which may be null.
 */
package it.telsaro.junno.model;

import com.parse.ParseGeoPoint;

public class Place implements Comparable<Place>
{
    public String title;
    public ParseGeoPoint location;
    public Double radius;

    public Place()
    {}

    private Place(String title, ParseGeoPoint location, Double radius)
    {
        this.title = title;
        this.location = location;
        this.radius = radius;
    }

    public static Place newInstance(String title, ParseGeoPoint location, Double radius)
    {
        return new Place(title, location, radius);
    }

    /**
     * Sorts by title with case-sensitive String.compareTo. A null title on either side throws
     * NullPointerException.
     */
    @Override
    public int compareTo(Place place)
    {
        return this.title.compareTo(place.title);
    }
}
