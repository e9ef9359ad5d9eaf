/*
 * Drives the account screens of FirstLevelActivity under Robolectric, against a live backend. Each
 * test seeds users with signUp, builds the activity, opens the side menu's user item and types
 * into whatever fragment is the current content. Local validation errors appear at once. Answers
 * that need the server are awaited with waitForDialog or waitUntil before closeDialog checks the
 * title and message and presses the positive button. Tests check both the screen and, through
 * find, the stored user.
 */
package it.telsaro.junno.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import it.telsaro.junno.R;
import it.telsaro.junno.activity.FirstLevelActivity;
import it.telsaro.junno.testing.AppTest;

import static it.telsaro.junno.testing.Backend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account screens reached from the side menu: login with email and password, Facebook,
 * registration and password reset, against the project's Parse Server.
 */
public class AccountTest extends AppTest {

	/**
	 * Password given to every seeded user. A different value is typed when the login must fail.
	 */
	private static final String PASSWORD = "Segreta1";

	/**
	 * Set by start(). menu, text, type and the form helpers all read views from it, so start must
	 * run before any of them.
	 */
	private FirstLevelActivity activity;

	@Before
	public void startMain() {
		// Runs before each test and therefore before start, so the activity is created with a
		// chosen place and the location permission already granted.
		choosePlace("Torino", 45.07, 7.68, 5);
		grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	@Test
	public void loginChecksTheFieldsThenOpensMyCouponsAndLogoutGoesHome() {
		String email = email("mario");
		// The username is the email itself, so the login form's email field works as the username.
		signUp(email, PASSWORD, "email", email, "firstName", "Mario", "lastName", "Rossi");
		start();
		menu(R.id.item_user);
		assertTrue(content(activity) instanceof LoginFragment);

		// Checks arrive in order: email format first, then the empty password. Both dialogs show
		// with no wait, while the wrong password needs waitForDialog because its dialog follows
		// the server's answer.
		login("non-una-email", "");
		closeDialog("Email non valida", "Inserisci un indirizzo email valido.");
		login(email, "");
		closeDialog("Campo obbligatorio", "Il campo Password è obbligatorio.");
		login(email, "Sbagliata1");
		waitForDialog();
		// The message is the server's own text, shown as it arrives.
		closeDialog("Accesso non riuscito", "Invalid username/password.");

		login(email, PASSWORD);
		// A correct login lands on My coupons, and the side menu shows the stored first and last
		// name.
		waitForMyCoupons();
		assertEquals("Mario Rossi", text(R.id.txtItemUser));
		assertEquals("I miei coupon", activity.getSupportActionBar().getTitle());

		menu(R.id.item_user);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.user_logged).getVisibility());
		assertEquals(email, text(R.id.email));
		// Logout goes back to Home and resets the menu label. getCurrentUser still returns a user,
		// but one without a username.
		activity.findViewById(R.id.button_logout).performClick();
		assertTrue(content(activity) instanceof HomeFragment);
		assertEquals(activity.getString(R.string.lbl_user), text(R.id.txtItemUser));
		assertNull(ParseUser.getCurrentUser().getUsername());
	}

	@Test
	public void facebookSignInAnsweringNotSignedInLeavesTheUserAsHeWas() throws Exception {
		// logged out: "Accedi con Facebook"
		start();
		menu(R.id.item_user);
		activity.findViewById(R.id.button_facebook).performClick();
		// advance(100) gives the click time to act. The checks then find nothing changed: still on
		// Login, no dialog and the label unchanged.
		advance(100);
		assertTrue(content(activity) instanceof LoginFragment);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.user_not_logged).getVisibility());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(activity.getString(R.string.lbl_user), text(R.id.txtItemUser));
		// Finishing here lets the logged-in half build a fresh activity that reads the newly
		// logged-in user.
		activity.finish();

		// logged in, not linked: "Collega a Facebook"
		String email = email("luca");
		// A user with an email but no Facebook link, so the screen offers the link button rather
		// than the sign-in one.
		signUp(email, PASSWORD, "email", email, "firstName", "Luca");
		ParseUser.logIn(email, PASSWORD);
		start();
		menu(R.id.item_user);
		View link = activity.findViewById(R.id.button_link_to_facebook);
		assertEquals(View.VISIBLE, link.getVisibility());
		link.performClick();
		advance(100);
		assertTrue(content(activity) instanceof LoginFragment);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.user_logged).getVisibility());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(email, ParseUser.getCurrentUser().getUsername());
	}

	@Test
	public void registrationChecksInOrderAndSignsUpTheAutomaticUser() {
		String taken = email("preso"), email = email("anna");
		signUp(taken, PASSWORD, "email", taken);
		start();
		// The user the app already holds right after starting. The final checks require that
		// registration turns this same object into the registered account.
		ParseUser automatic = ParseUser.getCurrentUser();
		menu(R.id.item_user);
		activity.findViewById(R.id.button_registration).performClick();
		assertTrue(content(activity) instanceof RegistrationFragment);
		assertEquals("Registrazione", activity.getSupportActionBar().getTitle());

		// Each call refills all five fields and raises one error. The order is first name, last
		// name (a single space counts as empty), email, password length, then whether the two
		// passwords match.
		register("", "", "", "", "");
		closeDialog("Campo obbligatorio", "Il campo Nome è obbligatorio.");
		register("Anna", " ", "", "", "");
		closeDialog("Campo obbligatorio", "Il campo Cognome è obbligatorio.");
		register("Anna", "Bianchi", "anna@", "", "");
		closeDialog("Email non valida", "Inserisci un indirizzo email valido.");
		// six characters at least: five are too few, six pass on to the match check
		register("Anna", "Bianchi", email, "abcde", "abcde");
		closeDialog("Password troppo debole", "La password deve contenere almeno 6 caratteri.");
		register("Anna", "Bianchi", email, "abcdef", "abcdeF");
		closeDialog("Le password non coincidono", "La password e la conferma devono essere uguali.");

		// A taken email passes every local check. The server's refusal shows in a DialogFragment
		// tagged "error", so the test finds it by that tag, reads its dialog and dismisses the
		// fragment itself.
		register("Anna", "Bianchi", taken, "abcdef", "abcdef");
		waitUntil("the error dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("error") != null);
		DialogFragment error = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("error");
		assertEquals("Registrazione non riuscita", shadowOf((AlertDialog) error.getDialog()).getTitle());
		assertEquals("Utente già registrato", shadowOf((AlertDialog) error.getDialog()).getMessage());
		error.dismiss();

		register("Anna", "Bianchi", email, "abcdef", "abcdef");
		waitForMyCoupons();
		// assertSame proves no second user object was made: the automatic user now carries the new
		// email as its username.
		assertSame(automatic, ParseUser.getCurrentUser());
		assertEquals(email, automatic.getUsername());
		assertEquals("Anna Bianchi", text(R.id.txtItemUser));
		// Reads the stored _User by username. It must have the automatic user's objectId, plus the
		// email and both names.
		JSONObject saved = find("_User", "username", email).optJSONObject(0);
		assertEquals(automatic.getObjectId(), saved.optString("objectId"));
		assertEquals(email, saved.optString("email"));
		assertEquals("Anna", saved.optString("firstName"));
		assertEquals("Bianchi", saved.optString("lastName"));
	}

	@Test
	public void passwordResetSendsTheMailThenGoesBackToLogin() throws Exception {
		String email = email("giulia");
		signUp(email, PASSWORD, "email", email);
		start();
		menu(R.id.item_user);
		activity.findViewById(R.id.button_forgot_password).performClick();
		assertTrue(content(activity) instanceof RestorePasswordFragment);
		assertEquals("Recupera password", activity.getSupportActionBar().getTitle());

		restore("giulia@");
		closeDialog("Email non valida", "Inserisci un indirizzo email valido.");

		// Mail files appear in backend/mail. Names present before the reset are recorded so that
		// an older mail cannot be mistaken for this one.
		File mail = new File("backend/mail");
		Set<String> before = new HashSet<>(Arrays.asList(mail.list()));
		restore(email);
		waitForDialog();
		closeDialog("Controlla la tua email", "Ti abbiamo inviato un'email con il link per reimpostare la password.");
		assertTrue(content(activity) instanceof LoginFragment);
		// Back on Login with an empty back stack, so the reset screen was removed rather than left
		// stacked.
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

		File[] sent = new File[1];
		// Polls until a file absent before and named with this email appears. sent[0] carries it
		// out of the lambda.
		waitUntil("the reset mail", () -> {
			for (File file : mail.listFiles()) {
				if (!before.contains(file.getName()) && file.getName().contains(email)) {
					sent[0] = file;
				}
			}
			return sent[0] != null;
		});
		String text = new String(Files.readAllBytes(sent[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("To: " + email));
		// The body must address this user and contain the server's password-reset path with a
		// token parameter.
		assertTrue(text, text.contains(URL + "/apps/junno/request_password_reset?token="));
	}

	/**
	 * My coupons is ready only once the content is CouponPagerFragment and its pager has an
	 * adapter. Both arrive asynchronously after login or registration.
	 */
	private void waitForMyCoupons() {
		waitUntil("My coupons shows its tabs", () -> content(activity) instanceof CouponPagerFragment
				&& ((ViewPager) content(activity).getView().findViewById(R.id.pager)).getAdapter() != null);
	}

	private void start() {
		// setup() takes the activity through create, start and resume, so its menu and content
		// views exist.
		activity = Robolectric.buildActivity(FirstLevelActivity.class).setup().get();
	}

	private void menu(int item) {
		activity.findViewById(item).performClick();
		advance(0);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Looks the field up in the current content fragment's view, so the same id reaches whichever
	 * form is on screen.
	 */
	private void type(int id, String value) {
		((EditText) content(activity).getView().findViewById(id)).setText(value);
	}

	private void login(String email, String password) {
		type(R.id.edittext_username, email);
		type(R.id.edittext_password, password);
		content(activity).getView().findViewById(R.id.button_login).performClick();
	}

	private void register(String firstName, String lastName, String email, String password, String confirm) {
		type(R.id.edittext_firstname, firstName);
		type(R.id.edittext_lastname, lastName);
		type(R.id.edittext_email, email);
		type(R.id.edittext_password, password);
		type(R.id.edittext_confirm_password, confirm);
		content(activity).getView().findViewById(R.id.button_register).performClick();
	}

	private void restore(String email) {
		// The reset form reuses the login form's username field id for the email.
		type(R.id.edittext_username, email);
		content(activity).getView().findViewById(R.id.button_send).performClick();
	}

	private static String email(String name) {
		// unique() can contain spaces. Dots replace them so the address passes the app's email
		// check.
		return unique(name).replace(' ', '.') + "@example.org";
	}

	/**
	 * Polls for a showing AlertDialog, for dialogs that appear only after a server answer.
	 */
	private static void waitForDialog() {
		waitUntil("a dialog", () -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing();
		});
	}

	/** Checks the dialog on screen and closes it with its button. */
	private static void closeDialog(String title, String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("a dialog is showing", dialog != null && dialog.isShowing());
		assertEquals(title, shadowOf(dialog).getTitle());
		assertEquals(message, shadowOf(dialog).getMessage());
		// After advance(0) the positive button must have closed the dialog. Otherwise the next
		// closeDialog could read this stale one.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		advance(0);
		assertFalse(dialog.isShowing());
	}
}
