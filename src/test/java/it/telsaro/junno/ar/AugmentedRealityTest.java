/*
 * Exercises the AR screen under Robolectric with fake sensors. setUp chooses the neighbourhood as
 * the place and registers an accelerometer and a magnetometer. The menu's AR item or startAr opens
 * the screen, and showDealerFrom places the device due south of the dealer. face feeds readings
 * for a compass direction. markerX finds the drawn marker by rendering the view into a bitmap, and
 * tap sends a down and an up at one point. Assertions cover the marker's name, its side of the
 * screen, the zoom radius, the macro-category drop-down and what a tap opens.
 */
package it.telsaro.junno.ar;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import it.telsaro.junno.R;
import it.telsaro.junno.activity.FirstLevelActivity;
import it.telsaro.junno.ar.activity.AugmentedRealityActivity;
import it.telsaro.junno.ar.data.ARData;
import it.telsaro.junno.ar.fragment.AugmentedRealityFragment;
import it.telsaro.junno.ar.ui.ArView;
import it.telsaro.junno.fragment.DealerDetailFragment;
import it.telsaro.junno.testing.AppTest;
import it.telsaro.junno.testing.Neighbourhood;
import it.telsaro.junno.testing.Screens;

import static it.telsaro.junno.testing.Backend.purge;
import static it.telsaro.junno.testing.Backend.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The AR screen: the neighbourhood's dealer becomes a marker, placed by its bearing from the
 * device and the direction the camera faces (the screen is landscape, held upright).
 */
@Config(qualifiers = "land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AugmentedRealityTest extends AppTest {

	private Neighbourhood place;
	/**
	 * face writes to these two sensors.
	 */
	private Sensor accelerometer, magnetic;
	/**
	 * startAr sets this; the toast test saves its screen.
	 */
	private AugmentedRealityActivity activity;

	@Before
	public void setUp() {
		// ARData is static: forget the markers of earlier tests
		ARData.removeMarkers();
		place = new Neighbourhood();
		choosePlace(place.macroTitle, place.lat, place.lon, 5);
		grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
		// Both sensors are added to the SensorManager shadow, so the AR screen finds them when it
		// starts listening.
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensors()).addSensor(accelerometer);
		shadowOf(sensors()).addSensor(magnetic);
	}

	@Test
	public void fromTheMenuTappingTheDealerOpensItsDetail() {
		FirstLevelActivity main = Robolectric.buildActivity(FirstLevelActivity.class).setup().get();
		main.findViewById(R.id.item_ar).performClick();
		// The AR item locks the main activity to landscape at once, before the fragment arrives
		// 500 ms later.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
		advance(500);
		Fragment ar = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertTrue(ar instanceof AugmentedRealityFragment);
		// The device stands 0.005 degrees (about 556 m) due south of the dealer, so facing 0 puts
		// the dealer straight ahead.
		ArView view = showDealerFrom((ArView) ar.getView(), 0.005);
		assertEquals(1, ARData.getMarkers().size());
		assertEquals(place.dealerTitle, ARData.getMarkers().get(0).getName());
		face(0);
		Screens.save(main, "ar_menu");

		// The tap lands where the marker is drawn, at mid-height. From the menu it opens
		// DealerDetailFragment with the dealer's object id.
		tap(view, markerX(view), view.getHeight() / 2f);

		Fragment detail = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertTrue(detail instanceof DealerDetailFragment);
		assertEquals(place.dealerId, detail.getArguments().getString("pObjectId"));
	}

	@Test
	public void theDropDownListsTheMacroCategoriesAndChoosingOneShowsItsDealers() {
		String macro2 = unique("Macro"), dealer2 = unique("Negozio");
		place.addMacroCategoryWithDealer(macro2, dealer2);
		FirstLevelActivity main = Robolectric.buildActivity(FirstLevelActivity.class).setup().get();
		main.findViewById(R.id.item_ar).performClick();
		advance(500);
		// The markers start with the first macro-category, the neighbourhood's.
		waitUntil("the first macro-category's dealer", () -> ARData.getMarkers().size() == 1
				&& place.dealerTitle.equals(ARData.getMarkers().get(0).getName()));
		ActionBar bar = main.getSupportActionBar();
		// AR switches the action bar to list navigation, with one entry per macro-category: the
		// neighbourhood's and the one added here.
		assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
		assertEquals(2, bar.getNavigationItemCount());

		// Choosing entry 1 reloads the markers. The poll steps the looper 20 ms at a time until
		// only the second dealer is shown.
		bar.setSelectedNavigationItem(1);
		waitUntil("the second macro-category's dealer", () -> {
			advance(20);
			return ARData.getMarkers().size() == 1 && dealer2.equals(ARData.getMarkers().get(0).getName());
		});
	}

	@Test
	public void tappingTheDealerAheadShowsItsNameInAToast() {
		ArView view = startAr(0.005);
		face(0);
		// Facing due north with the dealer due north, the marker is centred to within 3 px.
		float x = markerX(view);
		assertEquals(view.getWidth() / 2f, x, 3);
		Screens.save(activity, "ar_activity");

		// In the standalone activity, a tap on the marker shows a toast whose view is a TextView
		// with the dealer's name.
		tap(view, x, view.getHeight() / 2f);

		Toast toast = ShadowToast.getLatestToast();
		assertEquals(place.dealerTitle, ((TextView) toast.getView()).getText().toString());
	}

	@Test
	public void withMyPositionChosenTheDealersAroundTheDeviceShow() {
		prefs().edit().putBoolean("myLocationPreference", true).commit();
		// With my position chosen, the markers follow the device's fix. The device is set here to
		// the spot where showDealerFrom places it.
		setDeviceLocation(place.lat - 0.005, place.lon + 0.001);
		startAr(0.005);
		assertEquals(place.dealerTitle, ARData.getMarkers().get(0).getName());
	}

	@Test
	public void withNoMacroCategoryBothArScreensOpenEmpty() throws Exception {
		purge("MacroCategory");
		// AsyncTasks run on a single-thread executor, so an empty job submitted later is done only
		// after the screens' loads.
		ExecutorService tasks = Executors.newSingleThreadExecutor();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		// The standalone activity only has to start without failing.
		Robolectric.buildActivity(AugmentedRealityActivity.class).setup();
		FirstLevelActivity main = Robolectric.buildActivity(FirstLevelActivity.class).setup().get();
		main.findViewById(R.id.item_ar).performClick();
		advance(500);
		Future<?> loaded = tasks.submit(() -> {});
		waitUntil("the screens have loaded", loaded::isDone);
		advance(0);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AugmentedRealityFragment);
		assertTrue(ARData.getMarkers().isEmpty());
		// Shuts the executor's thread down.
		tasks.shutdown();
	}

	@Test
	public void turningTheDeviceMovesTheMarkerTheOtherWay() {
		ArView view = startAr(0.005);
		// face(20) turns the camera 20° east of north, so the dealer, who is due north, falls left
		// of centre. face(-20) turns it west, and the dealer falls to the right.
		face(20);
		assertTrue("facing east of it, the dealer is on the left", markerX(view) < view.getWidth() / 2f);
		face(-20);
		assertTrue("facing west of it, the dealer is on the right", markerX(view) > view.getWidth() / 2f);
	}

	@Test
	public void zoomingInBelowTheDealersDistanceHidesIt() {
		// about 2.2 km away: within the widest radius, beyond the narrowest
		ArView view = startAr(0.02);
		face(0);
		SeekBar zoom = findZoom(view);
		zoom.setProgress(zoom.getMax());
		// x is taken before zooming in, so the later tap lands where the marker was drawn.
		float x = markerX(view);
		assertTrue("drawn within the widest radius", x > 0);

		zoom.setProgress(0);
		// markerX returns -1 when no pixel on the middle row is drawn.
		assertEquals("not drawn", -1, markerX(view), 0);
		tap(view, x, view.getHeight() / 2f);
		assertNull("not tappable", ShadowToast.getLatestToast());
	}

	/** Starts the AR screen by an explicit intent, the device that far south of the dealer. */
	private ArView startAr(double degreesSouth) {
		// An explicit intent starts the standalone activity, whose ArView is the first child of
		// the content frame.
		activity = Robolectric.buildActivity(AugmentedRealityActivity.class,
				new Intent(app(), AugmentedRealityActivity.class)).setup().get();
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		return showDealerFrom((ArView) content.getChildAt(0), degreesSouth);
	}

	/** Waits for the dealer's marker, then puts the device that far south of the dealer. */
	private ArView showDealerFrom(ArView view, double degreesSouth) {
		// Markers come from a background load, so the device moves only once one exists.
		waitUntil("the dealer's marker", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !ARData.getMarkers().isEmpty();
			}
		});
		// the neighbourhood's dealer stands at (lat, lon + 0.001)
		setDeviceLocation(place.lat - degreesSouth, place.lon + 0.001);
		// 100 ms of looper time lets the new position reach the view.
		advance(100);
		return view;
	}

	private static SensorManager sensors() {
		return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Feeds the sensors of a landscape device held upright, its camera facing the given
	 * azimuth: gravity along the device's X axis, north between its -Z (camera) and Y (left).
	 */
	private void face(double azimuthDegrees) {
		// The accelerometer reading (9.81, 0, 0) puts gravity along X. The field has a strength of
		// 40. For azimuth 0 it is (0, 0, −40), entirely along the camera's −Z. For 20° it is (0,
		// 13.7, −37.6): north tilts toward Y, so the camera faces 20° east of north.
		double a = Math.toRadians(azimuthDegrees);
		shadowOf(sensors()).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] { 9.81f, 0, 0 }).build(), accelerometer);
		shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic,
				new float[] { 0, (float) (40 * Math.sin(a)), (float) (-40 * Math.cos(a)) }).build(), magnetic);
	}

	/** Draws the screen; returns the middle of what is drawn across its middle row, or -1. */
	private static float markerX(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// Counts only the middle row.
		int y = view.getHeight() / 2, count = 0;
		long sum = 0;
		for (int x = 0; x < bitmap.getWidth(); x++) {
			// A pixel counts when its alpha is above 0x80. The result is the mean x of those
			// pixels: pixels at 310 to 329 give 319.5.
			if ((bitmap.getPixel(x, y) >>> 24) > 0x80) {
				sum += x;
				count++;
			}
		}
		return count == 0 ? -1 : (float) sum / count;
	}

	private static SeekBar findZoom(ViewGroup view) {
		// Searches only the view's direct children.
		for (int i = 0; i < view.getChildCount(); i++) {
			if (view.getChildAt(i) instanceof SeekBar) {
				return (SeekBar) view.getChildAt(i);
			}
		}
		throw new AssertionError("no zoom bar");
	}

	private static void tap(View view, float x, float y) {
		// Down and up share one point 50 ms apart, so the view sees a tap. 100 ms of looper time
		// then lets the toast or fragment change happen.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		advance(100);
	}
}
