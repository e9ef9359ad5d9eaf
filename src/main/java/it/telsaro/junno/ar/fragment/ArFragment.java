package it.telsaro.junno.ar.fragment;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.telsaro.junno.ar.data.ARData;
import it.telsaro.junno.ar.ui.ArView;
import it.telsaro.junno.ar.ui.Marker;
import it.telsaro.junno.fragment.BaseFragment;

/**
 * Base of the AR fragments: its view is the AR view (camera, markers, zoom bar). Subclasses say
 * what a tap on a marker does and may react to location fixes and zoom changes.
 */
public abstract class ArFragment extends BaseFragment
{
	private ArView mArView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		mArView = new ArView(getActivity(), new ArView.Callback()
		{
			@Override
			public void onLocationChanged(Location location)
			{
				ArFragment.this.onLocationChanged(location);
			}

			@Override
			public void onMarkerTouched(Marker marker)
			{
				markerTouched(marker);
			}

			@Override
			public void onZoomChanged()
			{
				updateDataOnZoom();
			}
		});
		return mArView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		mArView.start();
	}

	@Override
	public void onPause()
	{
		mArView.stop();
		super.onPause();
	}

	/** Called on each location fix; the fix becomes ARData's current location. */
	public void onLocationChanged(Location location)
	{
		ARData.setCurrentLocation(location);
	}

	/** Called on the UI thread when a drawn marker is tapped. */
	protected abstract void markerTouched(Marker marker);

	/** Called after the zoom bar has set ARData's radius. */
	protected void updateDataOnZoom()
	{
	}
}
