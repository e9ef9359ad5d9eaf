/*
 * Stand-in for the Facebook SDK AccessToken: there is no Facebook sign-in here, so there is never
 * a current token.
 */
package com.facebook;

public final class AccessToken {

    private AccessToken() {
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }
}
