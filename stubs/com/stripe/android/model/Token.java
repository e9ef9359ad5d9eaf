/*
 * Stand-in for the Stripe SDK's card token (billing service, not available here).
 */
package com.stripe.android.model;

public class Token {

    private final String mId;

    public Token(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
}
