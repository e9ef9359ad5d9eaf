package it.telsaro.junno.ar.data;

import android.content.res.Resources;

import it.telsaro.junno.ar.ui.Marker;
import it.telsaro.junno.model.Dealer;

import java.util.ArrayList;
import java.util.List;

/**
 * Markers for dealers already loaded by the app: one per dealer that has a location.
 */
public class LocalDataSource
{
	private final List<Dealer> mDealers;

	/** The markers are drawn without icons, so the resources are not needed. */
	public LocalDataSource(Resources res, List<Dealer> dealers)
	{
		mDealers = dealers;
	}

	public List<Marker> getMarkers()
	{
		List<Marker> markers = new ArrayList<Marker>();
		for (Dealer dealer : mDealers) {
			if (dealer.location == null)
				continue;
			Marker marker = new Marker(dealer.title, dealer.location.getLatitude(), dealer.location.getLongitude());
			marker.dealer = dealer;
			markers.add(marker);
		}
		return markers;
	}
}
