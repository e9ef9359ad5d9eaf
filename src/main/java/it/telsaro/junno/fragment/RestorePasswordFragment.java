/*
 * Lets the user request a password-reset email for an address typed into a single field, then
 * leaves the screen once the Parse request succeeds. newInstance stores the context and title,
 * onCreateView wires the field's clear-on-touch listener and the send button, and onResume puts
 * the title back. The address is checked locally before any network call, so an invalid one only
 * produces a dialog.
 */
package it.telsaro.junno.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

import it.telsaro.junno.R;
import it.telsaro.junno.activity.BaseActivity;
import it.telsaro.junno.core.RegistrationUtils;

public class RestorePasswordFragment extends BaseFragment {

	private Context mContext;
	String mFragmentTitle;
	BaseActivity mBaseActivity;

	public static RestorePasswordFragment newInstance(Context context) {
		RestorePasswordFragment f = new RestorePasswordFragment();
		f.mContext = context;
		f.mFragmentTitle = context.getString(R.string.lbl_restore_password);
		// set the action bar title
		f.getFragmentActionBar()
				.setTitle(context.getString(R.string.lbl_restore_password));
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		final View view = inflater.inflate(R.layout.restore_password, null);
		
		// A fragment built without newInstance has no context yet; the dialogs below need one.
		if (mContext == null) {
			mContext = getActivity().getApplicationContext();
		}
		
		mBaseActivity  = (BaseActivity) this.getActivity();
		
		final EditText edittext_username = (EditText) view.findViewById(R.id.edittext_username);
		// Attached once at creation, so clearing by the right drawable works from the start.
		edittext_username.setOnTouchListener(new OnTouchListenerCustom(edittext_username));
		
		Button button_send = (Button) view.findViewById(R.id.button_send);
		button_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String username = edittext_username.getText().toString();
				// An invalid address stops here, and no reset request is sent.
				if(RegistrationUtils.isEmailNotValid(username)) {					
					String title = mContext.getResources().getString(R.string.login_invalid_email);
					String message = mContext.getResources().getString(R.string.login_invalid_email_message);
					RegistrationUtils.showDialog(mContext, title, message);
				} else {
					ParseUser.requestPasswordResetInBackground(username,
							new RequestPasswordResetCallback() {
								public void done(ParseException e) {
									// On success the confirmation dialog is shown first, and then
									// the activity's back action leaves this screen.
									if (e == null) {
										String title = mContext.getResources().getString(R.string.restore_password_dialog_check_title);
										String message = mContext.getResources().getString(R.string.restore_password_dialog_check_message);
										RegistrationUtils.showDialog(mContext, title, message);
										mBaseActivity.onBackPressed();
									} else {
										String title = mContext.getResources().getString(R.string.restore_password_dialog_reset_title);
										// The server's message is shown as is, and the user stays
										// on the form to try again.
										RegistrationUtils.showDialog(mContext, title, e.getMessage());
									}
								}
							});
				}
			}
		});
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		//reset fragment title
		getFragmentActionBar().setTitle(mFragmentTitle);
		
		
		// Relies on mBaseActivity from onCreateView, which runs before onResume.
		mBaseActivity.setOptionMenu(0);
	}
	/**
	 * A press on the field's right drawable clears the text, and returning false lets the EditText
	 * handle the touch as well.
	 */
	public class OnTouchListenerCustom implements View.OnTouchListener {
		private EditText text_field = null;
		
		public OnTouchListenerCustom(EditText et){
			this.text_field = et;
		}
		
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			
			if (event.getAction() == MotionEvent.ACTION_DOWN){
				if (text_field.getCompoundDrawables()[2] != null){
					
					// touch on the right drawable clears the field
					if (event.getX() > view.getWidth() - view.getPaddingRight() - text_field.getCompoundDrawables()[2].getIntrinsicWidth()){
						if (text_field != null)
							text_field.setText("");
					}
				}
			}
			
			view.clearFocus();
			view.requestFocus();
			return false;
		}
	}
}
