/*
 * Shows the account screen, switching on whether Parse has a current user with a non-empty
 * username: that user gets a profile panel, anyone else gets an email/password form plus a
 * Facebook login. Email login goes through ParseUser.logInInBackground. Facebook login goes
 * through ParseFacebookUtils, and getUserDetailFromFB then asks the Graph API for id, name and
 * email and copies them onto the current Parse user. Every successful path ends in switchToCoupon
 * or switchToHome, which refresh the activity's menu when it is a FirstLevelActivity and then swap
 * the content fragment. newInstance stores the context and the title, and onResume applies the
 * title again.
 */
package it.telsaro.junno.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.widget.ProfilePictureView;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;

import it.telsaro.junno.R;
import it.telsaro.junno.activity.BaseActivity;
import it.telsaro.junno.activity.FirstLevelActivity;
import it.telsaro.junno.core.RegistrationUtils;
import it.telsaro.junno.core.Utility;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * A child fragment of BaseFragment whose Parse callbacks all run asynchronously and navigate
 * through the hosting activity captured in onCreateView.
 */
public class LoginFragment extends BaseFragment {

    /**
     * Comes from newInstance, or from the application context when the fragment was built through
     * the empty constructor; it is used for string resources, dialogs and creating the next
     * fragments.
     */
    private Context mContext;
    /**
     * Cast from getActivity() in onCreateView, so switchToCoupon, switchToHome and onResume depend
     * on onCreateView having run first.
     */
    private BaseActivity mBaseActivity;
    /**
     * Kept as a field so onCreateView can hide it when the account is already linked to Facebook.
     */
    private Button button_link_to_facebook;
    /**
     * Static, so every instance shares it; newInstance writes it and onResume reads it, and the
     * most recent newInstance call decides the title.
     */
    static String mFragmentTitle;

    /**
     * Resolves the title from the passed context and sets it on the action bar straight away,
     * before the fragment is shown.
     */
    public static LoginFragment newInstance(Context context) {
        LoginFragment f = new LoginFragment();
        f.mContext = context;
        mFragmentTitle = context.getString(R.string.lbl_account);
        f.getFragmentActionBar().setTitle(mFragmentTitle);
        return f;
    }

    /**
     * The framework needs a public no-argument constructor to recreate fragments; in that case
     * mContext stays null until onCreateView fills it.
     */
    public LoginFragment() {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.login, null);
        if (mContext == null)
            mContext = getActivity().getApplicationContext();
        mBaseActivity = (BaseActivity) getActivity();

        // Both flags start false, so when there is no current user the login form is shown and the
        // link button stays visible.
        boolean isUserLogged = false;
        boolean isUserLinkedWithFacebook = false;
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser != null) {
            String username = currentUser.getUsername(); //Get u serName
            String firstName = (String) currentUser.get("firstName"); //Get User First Name
            String lastName = (String) currentUser.get("lastName"); //Get User Last Name
            Utility.log(getClass().getSimpleName() + " - username: " + username + " - firstName: " + firstName + " - lastName: " + lastName);

            // A current user whose username is null or empty counts as not logged in and sees the
            // login form.
            isUserLogged = username != null && !username.equals("");
            isUserLinkedWithFacebook = ParseFacebookUtils.isLinked(currentUser);
        }
        View userLoggedView = v.findViewById(R.id.user_logged);
        View userNotLoggedView = v.findViewById(R.id.user_not_logged);
        // isUserLogged can only be true when currentUser is non-null, so the reads on currentUser
        // below always have a user.
        if (isUserLogged) {
            userLoggedView.setVisibility(View.VISIBLE);
            userNotLoggedView.setVisibility(View.GONE);
            ProfilePictureView userProfilePictureView = (ProfilePictureView) v.findViewById(R.id.picture);
            TextView userFirstName = (TextView) v.findViewById(R.id.firstname);
            TextView userLastName = (TextView) v.findViewById(R.id.lastname);
            TextView userEmail = (TextView) v.findViewById(R.id.email);
            // The picture is looked up by the facebookID field, which getUserDetailFromFB writes
            // after a Facebook login.
            userProfilePictureView.setProfileId(currentUser.getString("facebookID"));
            userFirstName.setText(currentUser.getString("firstName"));
            userLastName.setText(currentUser.getString("lastName"));
            userEmail.setText(currentUser.getEmail());
        } else {
            userLoggedView.setVisibility(View.GONE);
            userNotLoggedView.setVisibility(View.VISIBLE);
        }
        final EditText edittext_username = (EditText) v.findViewById(R.id.edittext_username);
        final EditText edittext_password = (EditText) v.findViewById(R.id.edittext_password);
        // Each field gets its own listener, so tapping a field's right-hand icon clears only that
        // field.
        edittext_username.setOnTouchListener(new OnTouchListenerCustom(edittext_username));
        edittext_password.setOnTouchListener(new OnTouchListenerCustom(edittext_password));

        Button button_logout = (Button) v.findViewById(R.id.button_logout);
        button_link_to_facebook = (Button) v.findViewById(R.id.button_link_to_facebook);
        if (isUserLinkedWithFacebook) {
            button_link_to_facebook.setVisibility(View.GONE);
        }
        Button button_login = (Button) v.findViewById(R.id.button_login);
        Button button_forgot_password = (Button) v.findViewById(R.id.button_forgot_password);
        Button button_registration = (Button) v.findViewById(R.id.button_registration);
        Button button_facebook = (Button) v.findViewById(R.id.button_facebook);

        button_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logging out clears Parse's cached current user before navigating home, so the
                // menu refresh in switchToHome already sees no user.
                ParseUser.logOut();
                switchToHome();
            }
        });

        button_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The username field is read as an email address and passed to Parse as the
                // username.
                String email = edittext_username.getText().toString();
                String password = edittext_password.getText().toString();
                // The email is checked first and the password second, and only input that passes
                // both reaches the network; an empty email therefore reports the email error.
                if (RegistrationUtils.isEmailNotValid(email)) {
                    String title = mContext.getResources().getString(R.string.login_invalid_email);
                    String message = mContext.getResources().getString(R.string.login_invalid_email_message);
                    RegistrationUtils.showDialog(mContext, title, message);
                } else if (RegistrationUtils.isEmpty(password)) {
                    String title = mContext.getResources().getString(R.string.login_hint_password);
                    RegistrationUtils.showDialogRequired(mContext, title);
                } else {
                    // The callback runs later: a returned user leads to the coupon screen, and a
                    // null user shows the exception's message in an error dialog.
                    ParseUser.logInInBackground(email, password, new LogInCallback() {
                        @Override
                        public void done(ParseUser parseUser, ParseException parseException) {
                            if (parseUser != null) {
                                Utility.log("button_login - user is logged in");
                                switchToCoupon();
                            } else {
                                parseException.printStackTrace();
                                Utility.log("button_login - ParseException: " + parseException.getMessage());
                                String title = mContext.getResources().getString(R.string.login_error);
                                RegistrationUtils.showDialog(mContext, title, parseException.getMessage());
                            }
                        }
                    });
                }
            }
        });

        button_forgot_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RestorePasswordFragment new_fragment;
                // Navigation happens only when the host is a FirstLevelActivity; with any other
                // host the tap does nothing.
                if (getActivity() instanceof FirstLevelActivity) {
                    new_fragment = RestorePasswordFragment.newInstance(mContext);
                    ((FirstLevelActivity) getActivity()).addContent(new_fragment);
                }
            }
        });

        button_registration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegistrationFragment new_fragment;
                // Same host check as the forgot-password button.
                if (getActivity() instanceof FirstLevelActivity) {
                    new_fragment = RegistrationFragment.newInstance(mContext);
                    ((FirstLevelActivity) getActivity()).addContent(new_fragment);
                }
            }
        });

        button_link_to_facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current user is read again at click time because a login since the view was
                // created may have changed it.
                final ParseUser currentUser = ParseUser.getCurrentUser();
                Utility.log("button_link_to_facebook - currentUser: " + currentUser);
                if (currentUser != null) {
                    if (!ParseFacebookUtils.isLinked(currentUser)) {
                        Utility.log("button_link_to_facebook - currentUser not linked");
                        // These read permissions decide which Graph fields the later me request
                        // can return, including email.
                        List<String> permissions = Arrays.asList("user_location", "user_birthday", "user_likes", "email", "user_about_me");
                        ParseFacebookUtils.logInWithReadPermissionsInBackground(getActivity(), permissions, new LogInCallback() {

                            @Override
                            public void done(ParseUser user, ParseException err) {
                                // A null user, from a cancelled or failed login, is only logged;
                                // new and returning users both go on to fetch their Facebook
                                // details.
                                if (user == null) {
                                    Log.d("MyApp", "Uh oh. The user cancelled the Facebook login.");
                                } else if (user.isNew()) {
                                    Log.d("MyApp", "User signed up and logged in through Facebook!");
                                    getUserDetailFromFB();
                                } else {
                                    Log.d("MyApp", "User logged in through Facebook!");
                                    getUserDetailFromFB();
                                }
                            }
                        });
                    } else {
                        Utility.log("button_link_to_facebook - currentUser already linked");
                        // An already linked account skips the Facebook flow and goes straight to
                        // the coupon screen.
                        switchToCoupon();
                    }
                }
            }
        });

        button_facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ParseUser currentUser = ParseUser.getCurrentUser();
                Utility.log("button_facebook - currentUser: " + currentUser);
                // The Facebook flow starts only when a Parse current user already exists; with
                // none, the tap has no effect.
                if (currentUser != null) {
                    if (!ParseFacebookUtils.isLinked(currentUser)) {
                        Utility.log("button_facebook - currentUser not linked");
                        List<String> permissions = Arrays.asList("user_location", "user_birthday", "user_likes", "email", "user_about_me");
                        ParseFacebookUtils.logInWithReadPermissionsInBackground(mBaseActivity, permissions, new LogInCallback() {

                            @Override
                            public void done(ParseUser user, ParseException err) {
                                // These logs read the user captured at click time, not the user
                                // passed to the callback.
                                Utility.log("button_facebook - ObjectId: " + currentUser.getObjectId());
                                Utility.log("button_facebook - Email: " + currentUser.getEmail());
                                // Only a new user has the profile fetched; a returning user goes
                                // straight to coupons, and a null user leaves the screen
                                // unchanged.
                                if (user != null) {
                                    if (user.isNew()) {
                                        getUserDetailFromFB();
                                    } else {
                                        switchToCoupon();
                                    }
                                }
                            }
                        });
                    } else {
                        Utility.log("button_facebook - currentUser already linked");
                        switchToCoupon();
                    }
                }
            }
        });
        return v;
    }

    /**
     * Builds a Graph "me" request with the current access token; the callback runs when the
     * response arrives, not before this method returns.
     */
    void getUserDetailFromFB() {
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {

                    @Override
                    public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                        if (jsonObject != null) {
                            ParseUser currentUser = ParseUser.getCurrentUser();
                            // Each field is parsed in its own try block, so a missing key such as
                            // email (when that permission was refused) leaves only that value
                            // null.
                            String name = null, email = null, userId = null;
                            try {
                                name = jsonObject.getString("name");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                email = jsonObject.getString("email");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                userId = jsonObject.getString("id");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (currentUser != null) {
                                // Only non-empty values overwrite the user's fields, and the full
                                // name goes into firstName: a name of "Ann Lee" is stored whole,
                                // and lastName is left as it was.
                                if (!TextUtils.isEmpty(name))
                                    currentUser.put("firstName", name);
                                if (!TextUtils.isEmpty(email))

                                    currentUser.put("email", email);
                                if (!TextUtils.isEmpty(userId))

                                    currentUser.put("facebookID", userId);
                                // The save runs in the background and navigation does not wait for
                                // it to finish.
                                currentUser.saveInBackground();
                                switchToCoupon();
                            }
                        }

                    }
                });
        // The fields parameter asks for exactly the three keys the callback parses.
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        request.executeAsync();

    }

    /**
     * Makes a tap on an EditText's right-hand compound drawable act as a clear button.
     */
    public class OnTouchListenerCustom implements View.OnTouchListener {

        private EditText text_field = null;

        public OnTouchListenerCustom(EditText text_field) {
            this.text_field = text_field;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Index 2 of getCompoundDrawables is the right-hand drawable (the order is left,
                // top, right, bottom); a field without one is never cleared.
                if (text_field.getCompoundDrawables()[2] != null) {
                    // The hit zone is the drawable's width measured in from the right padding:
                    // with width 400, right padding 16 and a 48-pixel icon, a touch counts when x
                    // > 336.
                    boolean tappedX = event.getX() > (view.getWidth() - view.getPaddingRight() - text_field.getCompoundDrawables()[2].getIntrinsicWidth());
                    if (tappedX) {
                        if (text_field != null) {
                            text_field.setText("");
                        }
                    }
                }
            }
            // Focus is cleared and requested on every event, and returning false lets the EditText
            // still handle the touch for cursor placement and the keyboard.
            view.clearFocus();
            view.requestFocus();
            return false;
        }
    }

    /**
     * Calls POST on a background thread, then shows a long toast on the hosting activity once the
     * task completes on the main thread.
     */
    public class HttpAsyncTask extends AsyncTask<String, Void, String> {

        private String url;

        public HttpAsyncTask(String url) {
            this.url = url;
        }

        @Override
        protected String doInBackground(String... params) {
            return POST();
        }

        @Override
        protected void onPostExecute(String result) {
            Toast.makeText(getActivity(), "Data Sent!", Toast.LENGTH_LONG).show();
        }

        private String POST() {
            return "";
        }
    }

    /**
     * Refreshes the user part of the menu before swapping in the coupon pager, so the menu matches
     * the new login state.
     */
    private void switchToCoupon() {
        if (mBaseActivity instanceof FirstLevelActivity) {
            FirstLevelActivity myBaseActivity = (FirstLevelActivity) mBaseActivity;
            myBaseActivity.updateMenuUser();
        }

        CouponPagerFragment new_fragment = CouponPagerFragment.newInstance(mContext);
        mBaseActivity.switchContent(new_fragment);
    }

    /**
     * Refreshes both the user and the home menu entries, then replaces the content with a new
     * HomeFragment.
     */
    private void switchToHome() {
        if (mBaseActivity instanceof FirstLevelActivity) {
            FirstLevelActivity myBaseActivity = (FirstLevelActivity) mBaseActivity;
            myBaseActivity.updateMenuUser();
            myBaseActivity.updateMenuHome();
        }

        HomeFragment new_fragment = HomeFragment.newInstance(mContext);
        mBaseActivity.switchContent(new_fragment);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The static title and menu id 0 are applied again on every resume, since another fragment
        // may have changed the action bar; mBaseActivity is already set because onCreateView runs
        // before onResume.
        getFragmentActionBar().setTitle(mFragmentTitle);
        mBaseActivity.setOptionMenu(0);
    }

}
