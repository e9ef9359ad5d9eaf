package it.telsaro.junno.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import it.telsaro.junno.R;
import it.telsaro.junno.activity.FirstLevelActivity;
import it.telsaro.junno.testing.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the browse screens' tests share: the main screen, its content, menu, rows and dialogs. */
abstract class BrowseTest extends AppTest {

	private ActivityController<FirstLevelActivity> main;

	/** The main screen, with the location permission, around the centre chosen before. */
	FirstLevelActivity startMain() {
		grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		main = Robolectric.buildActivity(FirstLevelActivity.class).setup();
		return main.get();
	}

	/** Turns the device: the system makes the main screen again, with the screens it showed. */
	FirstLevelActivity turn() {
		return main.recreate().get();
	}

	/** Ends the main screen, so that its slideshow and banner timers stop with the test. */
	@After
	public void closeMain() {
		if (main != null) {
			main.pause().stop().destroy();
		}
	}

	static DealDetailFragment dealDialog(FirstLevelActivity activity) {
		return (DealDetailFragment) activity.getSupportFragmentManager().findFragmentByTag("dealDetail");
	}

	/** The action bar's option with that title (null when the bar has none). */
	static MenuItem option(FirstLevelActivity activity, int titleId) {
		advance(100); // the menu is rebuilt on the next frame
		Toolbar bar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
		return bar.getMenu().findItem(titleId);
	}

	/** Chooses the action bar's option with that title. */
	static void choose(FirstLevelActivity activity, int titleId) {
		MenuItem item = option(activity, titleId);
		assertNotNull("no option " + activity.getString(titleId), item);
		activity.onOptionsItemSelected(item);
	}

	/** The text view under root that shows exactly this text, or null. */
	static TextView shown(View root, CharSequence text) {
		if (root instanceof TextView && text.toString().equals(((TextView) root).getText().toString())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = shown(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the text shown under root: the nearest view from it upwards that takes taps. */
	static void tap(View root, String text) {
		View view = shown(root, text);
		assertNotNull("nothing shows " + text, view);
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
		advance(0);
	}

	/** Taps the list's row (as the list builds it) that shows this text. */
	static void tapRow(ListView list, String text) {
		ListAdapter adapter = list.getAdapter();
		for (int position = 0; position < adapter.getCount(); position++) {
			View row = adapter.getView(position, null, list);
			if (shown(row, text) != null) {
				list.performItemClick(row, position, adapter.getItemId(position));
				advance(0);
				return;
			}
		}
		fail("no row shows " + text);
	}

	/** The texts of the list's rows, in order. */
	static String rows(ListView list) {
		StringBuilder texts = new StringBuilder();
		ListAdapter adapter = list.getAdapter();
		for (int position = 0; position < adapter.getCount(); position++) {
			texts.append(texts(adapter.getView(position, null, list))).append('\n');
		}
		return texts.toString();
	}

	private static String texts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			return ((TextView) view).getText() + "|";
		}
		StringBuilder texts = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts.toString();
	}

	/** Says yes to the confirm dialog on screen, after checking its question. */
	static void confirm(int questionId) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no confirm dialog", dialog);
		assertEquals(dialog.getContext().getString(questionId), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		advance(0);
	}
}
