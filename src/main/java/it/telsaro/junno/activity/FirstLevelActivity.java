/*
 * Main screen with a navigation drawer: MenuFragment goes in menu_frame and the content goes in
 * the container inherited from BaseActivity, starting with HomeFragment. Intents carrying
 * PushParams open the named deal as a dialog or the dealer as a second-level screen, both at
 * creation and in onNewIntent. The drawer toggle owns the home button while the back stack is
 * empty; after that, up works as back. Granted permission requests resume the action that asked
 * for them, AR through the menu or a call on the dealer screen.
 */
package it.telsaro.junno.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;

import de.greenrobot.event.EventBus;
import it.telsaro.junno.R;
import it.telsaro.junno.fragment.BaseFragment;
import it.telsaro.junno.fragment.DealDetailFragment;
import it.telsaro.junno.fragment.DealerDetailFragment;
import it.telsaro.junno.fragment.HomeFragment;
import it.telsaro.junno.fragment.MenuFragment;
import it.telsaro.junno.model.MyActionBar;
import it.telsaro.junno.model.PushParams;

/**
 * The main screen: the side menu (MenuFragment) beside the content, Home first.
 */
public class FirstLevelActivity extends BaseActivity {

	/**
	 * Request code whose grant replays a click on the menu's AR item.
	 */
	public static final int AR_PERMISSION_REQUEST = 101;

	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private MenuFragment mMenuFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_level);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.menu_open, R.string.menu_close);
		mDrawerLayout.addDrawerListener(mDrawerToggle);
		getSupportActionBar().setHomeButtonEnabled(true);

		// Only on a first start; after recreation the fragment manager restores both fragments, so
		// the menu fragment is only looked up.
		if (savedInstanceState == null) {
			mMenuFragment = (MenuFragment) MenuFragment.newInstance();
			getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, mMenuFragment).commit();
			getSupportFragmentManager().executePendingTransactions();
			switchContent(HomeFragment.newInstance(this));
		} else {
			mMenuFragment = (MenuFragment) getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		}
		// Runs on both paths, so a push that started the activity is opened too.
		openPush(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent on the newest intent.
		setIntent(intent);
		openPush(intent);
	}

	/** Opens the deal or dealer that a tapped push notification names. */
	private void openPush(Intent intent) {
		PushParams params = (PushParams) intent.getSerializableExtra("PushParams");
		if (params == null) {
			return;
		}
		// Removed so that later reads of the same intent do not open the push again.
		intent.removeExtra("PushParams");
		if (params.dealId != null && !params.dealId.isEmpty()) {
			// A deal id wins when both ids are set; the dialog is shown and attached before the
			// refresh event is posted.
			DealDetailFragment.newInstance(this, params.dealId, true).show(getSupportFragmentManager(), "dealDetail");
			getSupportFragmentManager().executePendingTransactions();
			EventBus.getDefault().post(new PushReceivedRefershContentDeal());
		} else if (params.dealerId != null && !params.dealerId.isEmpty()) {
			// The dealer opens as a second-level screen, so back returns to the current content.
			addContent(DealerDetailFragment.newInstance(this, params.dealerId));
			EventBus.getDefault().post(new PushReceivedRefershContentDealer());
		}
	}

	@Override
	public void switchContent(BaseFragment fragment) {
		super.switchContent(fragment);
		// Picking a screen from the menu also closes the drawer.
		mDrawerLayout.closeDrawers();
	}

	/** As switchContent, with the search field in the action bar. */
	public void switchContentSearch(BaseFragment fragment) {
		switchContent(fragment);
		// Applied after switchContent, which shows the plain title bar.
		restoreActionBarSearch(fragment.getFragmentActionBar());
	}

	/** Replaces the screen on top with a fresh one, at the same depth. */
	public void refreshContent(BaseFragment fragment) {
		replaceContent(fragment);
	}

	public void updateMenuUser() {
		mMenuFragment.updateMenuUser();
	}

	public void updateMenuHome() {
		mMenuFragment.updateMenuHome();
	}

	public void updateMenuLocation() {
		mMenuFragment.updateMenuLocation();
	}

	@Override
	public void restoreActionBar(MyActionBar myActionBar) {
		super.restoreActionBar(myActionBar);
		if (mDrawerToggle != null && myActionBar != null) {
			// the menu button on first-level screens, up on the others
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			// Drawer icon on first-level screens, back arrow on second-level ones.
			mDrawerToggle.setDrawerIndicatorEnabled(!myActionBar.isSecondLevel());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Matches the toggle icon to the drawer state once the activity's saved state is restored.
		mDrawerToggle.syncState();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// On a first-level screen the home button opens and closes the menu
		if (item.getItemId() == android.R.id.home && getSupportFragmentManager().getBackStackEntryCount() == 0) {
			return mDrawerToggle.onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer before it pops any screen.
		if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			mDrawerLayout.closeDrawers();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Granted only with at least one result and every result granted; an empty array, as from
		// a cancelled request, counts as denied.
		boolean granted = grantResults.length > 0;
		for (int result : grantResults) {
			granted &= result == PackageManager.PERMISSION_GRANTED;
		}
		if (!granted) {
			return;
		}
		if (requestCode == AR_PERMISSION_REQUEST) {
			mMenuFragment.item_ar.performClick();
		} else if (requestCode == PHONE_PERMISSION_REQUEST && getCurrentContent() instanceof DealerDetailFragment) {
			((DealerDetailFragment) getCurrentContent()).startCall();
		}
	}
}
