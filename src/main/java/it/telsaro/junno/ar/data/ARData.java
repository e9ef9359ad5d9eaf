package it.telsaro.junno.ar.data;

import android.location.Location;

import it.telsaro.junno.ar.ui.Marker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Shared state of the AR screens: current location, radius (km) and markers. Everything is static
 * and guarded by one lock, because markers arrive from download threads as well as the UI thread.
 */
public class ARData
{
	private static final Object lock = new Object();

	/** Used until the first location fix arrives, so getCurrentLocation() never returns null. */
	private static Location currentLocation = new Location("default");
	private static float radius = 20f;
	private static final List<Marker> markers = new ArrayList<Marker>();

	public static Location getCurrentLocation()
	{
		synchronized (lock) {
			return currentLocation;
		}
	}

	public static void setCurrentLocation(Location location)
	{
		synchronized (lock) {
			currentLocation = new Location(location);
		}
	}

	/** Radius in km: only markers closer than this are shown. */
	public static float getRadius()
	{
		synchronized (lock) {
			return radius;
		}
	}

	public static void setRadius(float aRadius)
	{
		synchronized (lock) {
			radius = aRadius;
		}
	}

	/** A null collection (a source that parsed nothing) adds nothing. */
	public static void addMarkers(Collection<Marker> newMarkers)
	{
		if (newMarkers == null)
			return;
		synchronized (lock) {
			markers.addAll(newMarkers);
		}
	}

	public static void removeMarkers()
	{
		synchronized (lock) {
			markers.clear();
		}
	}

	/** A copy, safe to walk while other threads add markers. */
	public static List<Marker> getMarkers()
	{
		synchronized (lock) {
			return new ArrayList<Marker>(markers);
		}
	}
}
