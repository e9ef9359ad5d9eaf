package it.telsaro.junno.ar.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import it.telsaro.junno.ar.data.ARData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The AR screen shared by ArFragment and AugmentedReality: the camera preview, an overlay with the
 * markers of ARData placed by their bearing from the current location and the direction the
 * camera faces, and a zoom bar for the radius. It reports location fixes, taps on markers and zoom
 * changes to its Callback. The screen is landscape (device turned counter-clockwise).
 */
public class ArView extends FrameLayout
{
	private static final String TAG = "ArView";

	/** Horizontal angle of view of the screen, in degrees. */
	private static final float VIEW_ANGLE = 60f;
	/** The zoom bar sets the radius from MIN_RADIUS to MAX_RADIUS km. */
	private static final int MIN_RADIUS = 1;
	private static final int MAX_RADIUS = 100;

	public interface Callback
	{
		void onLocationChanged(Location location);

		void onMarkerTouched(Marker marker);

		void onZoomChanged();
	}

	private final Callback mCallback;
	private final SensorManager mSensorManager;
	private final LocationManager mLocationManager;
	private final Overlay mOverlay;

	private float[] mGravity;
	private float[] mGeomagnetic;
	/** Compass direction the camera faces, in degrees from north. */
	private float mAzimuth;

	public ArView(Context context, Callback callback)
	{
		super(context);
		mCallback = callback;
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		SurfaceView preview = new SurfaceView(context);
		preview.getHolder().addCallback(mPreviewCallback);
		addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mOverlay = new Overlay(context);
		addView(mOverlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		SeekBar zoom = new SeekBar(context);
		zoom.setMax(MAX_RADIUS - MIN_RADIUS);
		zoom.setProgress(Math.round(ARData.getRadius()) - MIN_RADIUS);
		zoom.setOnSeekBarChangeListener(mZoomListener);
		addView(zoom, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}

	/** Starts the orientation sensors and the location updates (from onResume). */
	public void start()
	{
		Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		if (accelerometer != null && magnetic != null) {
			mSensorManager.registerListener(mSensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
			mSensorManager.registerListener(mSensorListener, magnetic, SensorManager.SENSOR_DELAY_UI);
		}

		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (mLocationManager.getProvider(provider) == null)
				continue;
			try {
				mLocationManager.requestLocationUpdates(provider, 1000, 10, mLocationListener);
			} catch (SecurityException e) {
				Log.w(TAG, "No location permission", e);
			}
		}
	}

	/** Stops what start() started (from onPause). */
	public void stop()
	{
		mSensorManager.unregisterListener(mSensorListener);
		mLocationManager.removeUpdates(mLocationListener);
	}

	/** A marker placed on the overlay, with its distance in metres. */
	private static class Placed
	{
		Marker marker;
		float x;
		float y;
		float distance;
	}

	/**
	 * Where the markers within the radius and in front of the camera go, the farthest first (so
	 * nearer ones are drawn over them). The drawing and the taps both use this.
	 */
	private List<Placed> placeMarkers(int width, int height)
	{
		Location here = ARData.getCurrentLocation();
		float radius = ARData.getRadius() * 1000;
		List<Placed> placed = new ArrayList<Placed>();
		for (Marker marker : ARData.getMarkers()) {
			float distance = here.distanceTo(marker.getLocation());
			if (distance > radius)
				continue;
			float angle = here.bearingTo(marker.getLocation()) - mAzimuth;
			angle = ((angle % 360) + 540) % 360 - 180;
			if (Math.abs(angle) > VIEW_ANGLE / 2)
				continue;
			Placed p = new Placed();
			p.marker = marker;
			p.x = width / 2f + angle / VIEW_ANGLE * width;
			p.y = height / 2f;
			p.distance = distance;
			placed.add(p);
		}
		Collections.sort(placed, new Comparator<Placed>() {
			@Override
			public int compare(Placed a, Placed b) {
				return Float.compare(b.distance, a.distance);
			}
		});
		return placed;
	}

	private class Overlay extends View
	{
		private final float mDotRadius;
		private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		Overlay(Context context)
		{
			super(context);
			float density = getResources().getDisplayMetrics().density;
			mDotRadius = 12 * density;
			mDotPaint.setColor(Color.parseColor("#E6E53935"));
			mTextPaint.setColor(Color.WHITE);
			mTextPaint.setTextSize(14 * density);
			mTextPaint.setTextAlign(Paint.Align.CENTER);
			mTextPaint.setShadowLayer(2.75f, 0, 0, Color.BLACK);
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			for (Placed p : placeMarkers(getWidth(), getHeight())) {
				canvas.drawCircle(p.x, p.y, mDotRadius, mDotPaint);
				canvas.drawText(p.marker.getName(), p.x, p.y - mDotRadius * 1.5f, mTextPaint);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			if (event.getAction() != MotionEvent.ACTION_UP)
				return true;
			// the nearest marker under the finger, i.e. the one drawn on top
			List<Placed> placed = placeMarkers(getWidth(), getHeight());
			for (int i = placed.size() - 1; i >= 0; i--) {
				Placed p = placed.get(i);
				if (Math.hypot(event.getX() - p.x, event.getY() - p.y) <= mDotRadius * 2) {
					mCallback.onMarkerTouched(p.marker);
					break;
				}
			}
			return true;
		}
	}

	private final SensorEventListener mSensorListener = new SensorEventListener()
	{
		@Override
		public void onSensorChanged(SensorEvent event)
		{
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
				mGravity = event.values.clone();
			else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
				mGeomagnetic = event.values.clone();
			if (mGravity == null || mGeomagnetic == null)
				return;

			float[] rotation = new float[9];
			if (!SensorManager.getRotationMatrix(rotation, null, mGravity, mGeomagnetic))
				return;
			// Landscape, held upright: the device's X axis points up (new Z) and its Y axis to the
			// left (new -X), so the camera (device -Z) looks along the new Y axis, whose azimuth
			// getOrientation gives.
			float[] remapped = new float[9];
			SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_Z, SensorManager.AXIS_MINUS_X, remapped);
			float[] orientation = new float[3];
			SensorManager.getOrientation(remapped, orientation);
			mAzimuth = (float) Math.toDegrees(orientation[0]);
			mOverlay.invalidate();
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}
	};

	private final LocationListener mLocationListener = new LocationListener()
	{
		@Override
		public void onLocationChanged(Location location)
		{
			mCallback.onLocationChanged(location);
			mOverlay.invalidate();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}

		@Override
		public void onProviderEnabled(String provider)
		{
		}

		@Override
		public void onProviderDisabled(String provider)
		{
		}
	};

	private final SeekBar.OnSeekBarChangeListener mZoomListener = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			ARData.setRadius(progress + MIN_RADIUS);
			mOverlay.invalidate();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			mCallback.onZoomChanged();
		}
	};

	/** Opens the camera while the preview surface exists; without a camera the overlay still works. */
	private final SurfaceHolder.Callback mPreviewCallback = new SurfaceHolder.Callback()
	{
		private Camera mCamera;

		@Override
		public void surfaceCreated(SurfaceHolder holder)
		{
			try {
				mCamera = Camera.open();
			} catch (RuntimeException e) {
				Log.w(TAG, "Camera not available", e);
				return;
			}
			if (mCamera == null)
				return;
			try {
				mCamera.setPreviewDisplay(holder);
				mCamera.startPreview();
			} catch (IOException | RuntimeException e) {
				Log.w(TAG, "Camera preview not started", e);
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{
			if (mCamera == null)
				return;
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	};
}
