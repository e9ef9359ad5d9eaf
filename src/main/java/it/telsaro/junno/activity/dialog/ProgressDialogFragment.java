/*
 * Shows a progress dialog whose message is a string resource id passed to newInstance and kept in
 * the fragment arguments.
 */
package it.telsaro.junno.activity.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {
	
	public static ProgressDialogFragment newInstance(int msgId) {
		ProgressDialogFragment f = new ProgressDialogFragment();
		
		Bundle args = new Bundle();
		args.putInt("msgId", msgId);
		f.setArguments(args);

		return f;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		int msgId = getArguments().getInt("msgId");

		ProgressDialog progress = new ProgressDialog(getActivity());
        // The id is resolved to text when the dialog is built; an id that is not a string resource
        // makes getString throw Resources.NotFoundException.
        progress.setMessage(getActivity().getResources().getString(msgId));

        return progress;
	}
}
