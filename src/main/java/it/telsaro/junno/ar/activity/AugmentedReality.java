package it.telsaro.junno.ar.activity;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;

import it.telsaro.junno.ar.data.ARData;
import it.telsaro.junno.ar.ui.ArView;
import it.telsaro.junno.ar.ui.Marker;

/**
 * Base of the AR activities: its content is the AR view (camera, markers, zoom bar). Subclasses
 * say what a tap on a marker does and may react to location fixes and zoom changes.
 */
public abstract class AugmentedReality extends Activity
{
	private ArView mArView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mArView = new ArView(this, new ArView.Callback()
		{
			@Override
			public void onLocationChanged(Location location)
			{
				AugmentedReality.this.onLocationChanged(location);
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
		setContentView(mArView);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mArView.start();
	}

	@Override
	protected void onPause()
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
