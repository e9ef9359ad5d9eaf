/*
 * Checks the text of login, registration and password-reset fields, and shows the alert dialogs
 * that report a failed check. Each check returns true when the value fails. Callers pick the
 * message and pass it to showDialog or showDialogRequired.
 */
package it.telsaro.junno.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Patterns;

import it.telsaro.junno.R;

/**
 * Checks of the login, registration and password reset fields, and the dialogs that report them.
 */
public class RegistrationUtils {

	/** Shortest password accepted at registration. */
	public static final int PASSWORD_MIN_LENGTH = 6;

	/**
	 * Null, "" and whitespace-only text such as "   " all count as empty.
	 */
	public static boolean isEmpty(String value) {
		return TextUtils.isEmpty(value) || value.trim().length() == 0;
	}

	public static boolean isEmailNotValid(String email) {
		return isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
	}

	public static boolean isPasswordNotValid(String password) {
		// Every character counts, spaces included: "12345" (5) fails and "123456" passes. Null
		// fails.
		return password == null || password.length() < PASSWORD_MIN_LENGTH;
	}

	public static boolean isPasswordsNotMatch(String password, String confirmPassword) {
		// A null password counts as a mismatch even when the confirmation is null too. Otherwise
		// the comparison is case-sensitive.
		return password == null || !password.equals(confirmPassword);
	}

	public static void showDialog(Context context, String title, String message) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
	}

	/** The field is named by its label, e.g. "Password". */
	public static void showDialogRequired(Context context, String field) {
		// The field label fills the placeholder of the login_required_message string.
		showDialog(context, context.getString(R.string.login_required_title),
				context.getString(R.string.login_required_message, field));
	}
}
