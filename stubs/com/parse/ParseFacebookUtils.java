/*
 * Stand-in for ParseFacebookUtils (Facebook sign-in for Parse users). There is no Facebook here:
 * sign-in answers "not signed in" (the callback gets no user, as when the user cancels), and
 * isLinked tells from the user's authData whether "facebook" is linked.
 */
package com.parse;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Collection;

public final class ParseFacebookUtils {

    private static final String AUTH_TYPE = "facebook";

    private ParseFacebookUtils() {
    }

    public static boolean isLinked(ParseUser user) {
        return user.isLinked(AUTH_TYPE);
    }

    public static void logInWithReadPermissionsInBackground(Activity activity, Collection<String> permissions,
            final LogInCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.done(null, null);
                }
            }
        });
    }
}
