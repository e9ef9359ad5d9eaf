package it.telsaro.junno.ar.data;

import it.telsaro.junno.ar.ui.Marker;

import java.util.List;

/**
 * A remote source of markers: builds the request URL for a position and radius, then downloads
 * and parses it.
 */
public abstract class NetworkDataSource
{
	public abstract String createRequestURL(double lat, double lon, double alt, float radius, String locale);

	public abstract List<Marker> parse(String url);
}
