/*
 * Collects first name, last name, email, password and confirmation, checks them in a fixed order
 * with RegistrationUtils, and signs up the current Parse user in the background once every check
 * passes. newInstance stores the context and title, onCreateView inflates the form and wires the
 * register button, and onResume puts the title back each time the fragment returns. The click
 * handler reads the fields at tap time, so it uses whatever is on screen then. On a successful
 * sign-up the hosting BaseActivity switches to a coupon pager; on failure an error dialog is
 * shown.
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
import com.parse.SignUpCallback;

import it.telsaro.junno.R;
import it.telsaro.junno.activity.BaseActivity;
import it.telsaro.junno.activity.FirstLevelActivity;
import it.telsaro.junno.activity.dialog.ErrorDialogFragment;
import it.telsaro.junno.core.RegistrationUtils;
import it.telsaro.junno.core.Utility;

public class RegistrationFragment extends BaseFragment {

	/**
	 * Used for strings and dialogs; set by newInstance or, if still null, filled in onCreateView.
	 */
	private Context mContext;
	/**
	 * Applied again in onResume, since another fragment may have changed the action bar title in
	 * the meantime.
	 */
	String mFragmentTitle;
	/**
	 * Captured in onCreateView; onResume and the sign-up callback both depend on it being set
	 * first.
	 */
	BaseActivity mBaseActivity;

	public static RegistrationFragment newInstance(Context context) {
		RegistrationFragment f = new RegistrationFragment();
		f.mContext = context;
		f.mFragmentTitle = context.getString(R.string.login_registration);
		// set the action bar title
		f.getFragmentActionBar()
				.setTitle(context.getString(R.string.login_registration));
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		final View view = inflater.inflate(R.layout.registration, null);
		
		// A fragment built without newInstance has no context yet, so the activity's application
		// context is used instead.
		if (mContext == null) {
			mContext = getActivity().getApplicationContext();
		}
		
		mBaseActivity  = (BaseActivity) this.getActivity();
		
		Button button_register = (Button) view.findViewById(R.id.button_register);
		button_register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				EditText edittext_firstname = (EditText) view.findViewById(R.id.edittext_firstname);
				EditText edittext_lastname = (EditText) view.findViewById(R.id.edittext_lastname);
				EditText edittext_email = (EditText) view.findViewById(R.id.edittext_email);
				EditText edittext_password = (EditText) view.findViewById(R.id.edittext_password);
				EditText edittext_confirm_password = (EditText) view.findViewById(R.id.edittext_confirm_password);
				
				// The listeners are attached here, so clear-on-touch only works after the first
				// tap on the button, and each tap replaces them with new ones.
				edittext_firstname.setOnTouchListener(new OnTouchListenerCustom(edittext_firstname));
				edittext_lastname.setOnTouchListener(new OnTouchListenerCustom(edittext_lastname));
				edittext_email.setOnTouchListener(new OnTouchListenerCustom(edittext_email));
				edittext_password.setOnTouchListener(new OnTouchListenerCustom(edittext_password));
				edittext_confirm_password.setOnTouchListener(new OnTouchListenerCustom(edittext_confirm_password));
				
				String strFirstname = edittext_firstname.getText().toString();
				String strLastname = edittext_lastname.getText().toString();
				String strEmail = edittext_email.getText().toString();
				String strPassword = edittext_password.getText().toString();
				String strConfirmPassword = edittext_confirm_password.getText().toString();
							
				// Only the first failing check shows a dialog, so the order matters: with an empty
				// first name and an invalid email, only the first-name dialog appears.
				if(RegistrationUtils.isEmpty(strFirstname)) {
					String message = mContext.getResources().getString(R.string.login_hint_firstname);
					RegistrationUtils.showDialogRequired(mContext, message);
				} else if(RegistrationUtils.isEmpty(strLastname)) {
					String message = mContext.getResources().getString(R.string.login_hint_lastname);
					RegistrationUtils.showDialogRequired(mContext, message);
				} else if(RegistrationUtils.isEmailNotValid(strEmail)) {
					String title = mContext.getResources().getString(R.string.login_invalid_email);
					String message = mContext.getResources().getString(R.string.login_invalid_email_message);
					RegistrationUtils.showDialog(mContext, title, message);
				} else if(RegistrationUtils.isPasswordNotValid(strPassword)) {
					String title = mContext.getResources().getString(R.string.login_stronger_password);
					String message = mContext.getResources().getString(R.string.login_stronger_password_message);
					RegistrationUtils.showDialog(mContext, title, message);
				} else if(RegistrationUtils.isPasswordsNotMatch(strPassword, strConfirmPassword)) {
					String title = mContext.getResources().getString(R.string.login_passwords_not_match);
					String message = mContext.getResources().getString(R.string.login_passwords_not_match_message);
					RegistrationUtils.showDialog(mContext, title, message);
				} else {
					// The sign-up is applied to the existing current user; if there is none, the
					// tap ends without any dialog.
					ParseUser mUser = ParseUser.getCurrentUser();
					Utility.log("button_facebook - currentUser: " + mUser);
					if(mUser != null) {
						// The email serves as both username and email, so an address already in
						// use comes back as USERNAME_TAKEN or DUPLICATE_VALUE below.
						mUser.setUsername(strEmail);
						mUser.setEmail(strEmail);
						mUser.setPassword(strPassword);
						mUser.put("firstName", strFirstname);
						mUser.put("lastName", strLastname);
						
						mUser.signUpInBackground(new SignUpCallback() {
						  public void done(ParseException e) {
						    if (e != null) {
						    	// Either duplicate code shows the fixed already-registered
						    	// message; any other error shows the server's own message under a
						    	// generic title.
						    	if((e.getCode() == ParseException.USERNAME_TAKEN) || (e.getCode() == ParseException.DUPLICATE_VALUE)) {
						    		ErrorDialogFragment.newInstance(R.string.login_registered, "Utente già registrato")
									.show(getActivity().getSupportFragmentManager(), "error");
						    	} else {
						    		ErrorDialogFragment.newInstance(R.string.error_title, e.getMessage())
									.show(getActivity().getSupportFragmentManager(), "error");
						    	}
						    } else {
						    	Utility.log("button_facebook - saved");
						    	// Only a FirstLevelActivity host has its user menu refreshed;
						    	// other hosts go straight to the content switch.
						    	if (mBaseActivity instanceof FirstLevelActivity) {
						    		((FirstLevelActivity) mBaseActivity).updateMenuUser();
								}
						    	
						    	CouponPagerFragment fragment = CouponPagerFragment.newInstance(mContext);
								mBaseActivity.switchContent(fragment);
						    }
						  }
						});
					}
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
		
		
		// Runs on every resume and relies on mBaseActivity, which onCreateView sets before
		// onResume is called.
		mBaseActivity.setOptionMenu(0);
	}
	/**
	 * Clears its field when a press lands on the field's right compound drawable.
	 */
	public class OnTouchListenerCustom implements View.OnTouchListener {
		private EditText text_field = null;
		
		public OnTouchListenerCustom(EditText et){
			this.text_field = et;
		}
		
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			
			
			if (event.getAction() == MotionEvent.ACTION_DOWN){
				// Index 2 of getCompoundDrawables is the right drawable; without one, nothing is
				// cleared.
				if (text_field.getCompoundDrawables()[2] != null){
					
					// touch on the right drawable clears the field
					if (event.getX() > view.getWidth() - view.getPaddingRight() - text_field.getCompoundDrawables()[2].getIntrinsicWidth()){
						// With width 400, right padding 16 and a drawable 48 pixels wide, a press
						// at any x above 336 clears the text.
						if (text_field != null)
							text_field.setText("");
					}
				}
			}
			
			// Focus is reset on every touch, not only on presses on the drawable.
			view.clearFocus();
			view.requestFocus();
			// Returning false leaves the event unconsumed, so the EditText still handles it and
			// places the cursor as usual.
			return false;
		}
	}
}
