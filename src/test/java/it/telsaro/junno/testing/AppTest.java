package it.telsaro.junno.testing;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;

import com.parse.ParseTestReset;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import it.telsaro.junno.R;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the app (WutApplication, so Parse) runs under Robolectric against the
 * project's Parse Server; the Parse SDK's and EventBus' static state is forgotten after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@After
	public void forgetStaticState() throws Exception {
		ParseTestReset.reset();
		Field bus = EventBus.class.getDeclaredField("defaultInstance");
		bus.setAccessible(true);
		bus.set(null, null);
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds (background work goes on meanwhile). */
	public static void waitUntil(String what, Callable<Boolean> condition) {
		try {
			// counted, not timed: Robolectric's clock stands still unless the looper moves it
			for (int i = 0; i < 1500; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(what, e);
		}
		fail("timed out waiting for: " + what);
	}

	/** Moves the main looper's clock on, running what was posted for that time. */
	public static void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The screen the activity shows in its content frame. */
	protected static Fragment content(FragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Picks an option of the activity's action bar menu (sub-menus too), as the screen on top has set it up. */
	public static void chooseOption(Activity activity, int itemId) {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(itemId);
		assertNotNull("the menu offers " + activity.getString(itemId), item);
		activity.onOptionsItemSelected(item);
		advance(20);
	}

	/** Stores the centre the screens load around, as the place choice does, and ends the first run. */
	protected static void choosePlace(String title, double latitude, double longitude, double radiusKm) {
		prefs().edit()
				.putBoolean("firstRun", false)
				.putBoolean("myLocationPreference", false)
				.putString("mCenterLatitude", String.valueOf(latitude))
				.putString("mCenterLongitude", String.valueOf(longitude))
				.putString("mCenterPointRadius", String.valueOf(radiusKm))
				.putString("mLocationTitle", title)
				.commit();
	}

	protected static SharedPreferences prefs() {
		return app().getSharedPreferences("userPreferences", Context.MODE_MULTI_PROCESS);
	}

	protected static void grantPermissions(String... permissions) {
		shadowOf(app()).grantPermissions(permissions);
	}

	/** The device's position, as the location manager reports it. */
	protected static void setDeviceLocation(double latitude, double longitude) {
		LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).simulateLocation(location);
	}
}
