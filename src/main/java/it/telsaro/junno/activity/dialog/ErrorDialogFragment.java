/*
 * Builds an alert with a title resource, message text and a single OK button. newInstance stores
 * both values in the fragment arguments so onCreateDialog can read them back, also when the system
 * recreates the fragment.
 */
package it.telsaro.junno.activity.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import it.telsaro.junno.R;

public class ErrorDialogFragment extends DialogFragment {
	
	public static ErrorDialogFragment newInstance(int titleId, String message) {
		ErrorDialogFragment f = new ErrorDialogFragment();
		
		Bundle args = new Bundle();
		args.putInt("titleId", titleId);
		args.putString("message", message);
		// Arguments survive fragment recreation, unlike fields set through a constructor.
		f.setArguments(args);

		return f;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		int titleId = getArguments().getInt("titleId");
		String message = getArguments().getString("message");

		return new AlertDialog.Builder(getActivity())
				.setTitle(titleId)
				.setMessage(message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create();
	}
}
