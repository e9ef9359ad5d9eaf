package it.telsaro.junno.ar.ui;

import android.location.Location;

import it.telsaro.junno.model.Dealer;

/**
 * A point shown on the AR screen: a name at a position, and the dealer it stands for.
 */
public class Marker
{
	public Dealer dealer;

	private final String mName;
	private final Location mLocation;

	public Marker(String name, double latitude, double longitude)
	{
		mName = name;
		mLocation = new Location("marker");
		mLocation.setLatitude(latitude);
		mLocation.setLongitude(longitude);
	}

	public String getName()
	{
		return mName;
	}

	Location getLocation()
	{
		return mLocation;
	}
}
