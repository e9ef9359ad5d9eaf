/*
 * Runs a first launch from end to end against the backend. The test seeds one place at the
 * neighbourhood, takes SplashActivity through the explanation dialog and the location grant, picks
 * that place in SelectLocationActivity, then opens FirstLevelActivity and its drawer. Each
 * activity is built from the intent its predecessor started, so the extras passed between screens
 * are exercised too.
 */
package it.telsaro.junno;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import it.telsaro.junno.activity.FirstLevelActivity;
import it.telsaro.junno.activity.SelectLocationActivity;
import it.telsaro.junno.activity.SplashActivity;
import it.telsaro.junno.testing.AppTest;
import it.telsaro.junno.testing.Neighbourhood;
import it.telsaro.junno.testing.Screens;

import static it.telsaro.junno.testing.Backend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (README: the start command): the splash asks for the position, the first run
 * lists the places, the chosen one opens the main screen with the menu and Home. Each screen it
 * reaches is written to target/screens.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

	@Test
	public void firstRunFromSplashThroughThePlacesToHome() {
		Neighbourhood world = new Neighbourhood();
		// Emptying Place leaves a list of two rows: row 0 is the device's own position and row 1
		// the place created here.
		purge("Place");
		String placeTitle = unique("Torino");
		create("Place", "title", placeTitle, "location", geo(world.lat, world.lon), "radius", 10);

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Screens.save(splash, "1-splash");
		// One second of looper time lets the splash show its explanation.
		advance(1000);
		Dialog explanation = ShadowDialog.getLatestDialog();
		Screens.save(explanation, "2-permission");
		// Dismissing the explanation leads to the permission request, and advance(0) runs the
		// posted work so that the request is recorded.
		explanation.dismiss();
		advance(0);
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
		// The test grants the permission in the shadow and then delivers the result itself, with
		// request code 101.
		grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		splash.onRequestPermissionsResult(101, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
				new int[] {PackageManager.PERMISSION_GRANTED});
		// The clock is stepped 100 ms per poll until the splash finishes and has started its next
		// screen.
		waitUntil("the splash moves on", () -> {
			advance(100);
			return splash.isFinishing();
		});
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(SelectLocationActivity.class.getName(), next.getComponent().getClassName());

		SelectLocationActivity places = Robolectric.buildActivity(SelectLocationActivity.class, next).setup().get();
		ListView list = (ListView) places.findViewById(R.id.placesList);
		// The places load in the background, so the row count is polled.
		waitUntil("the places are listed", () -> list.getAdapter().getCount() == 2);
		Screens.save(places, "3-places");
		// Position 1 is the created place. Choosing it stores its title under mLocationTitle and
		// starts FirstLevelActivity.
		list.performItemClick(null, 1, 0);
		assertEquals(placeTitle, prefs().getString("mLocationTitle", null));
		next = shadowOf(places).getNextStartedActivity();
		assertEquals(FirstLevelActivity.class.getName(), next.getComponent().getClassName());

		FirstLevelActivity main = Robolectric.buildActivity(FirstLevelActivity.class, next).setup().get();
		ListView home = (ListView) main.findViewById(R.id.categoryList);
		// The adapter stays null until Home has its macro-categories.
		waitUntil("Home lists the macro-categories", () -> home.getAdapter() != null && home.getAdapter().getCount() > 0);
		Screens.save(main, "4-home");
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		// Passing false opens the drawer without animation, so advance(0) is enough before
		// isDrawerOpen is checked.
		drawer.openDrawer(GravityCompat.START, false);
		advance(0);
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
		Screens.save(main, "5-menu");
	}
}
