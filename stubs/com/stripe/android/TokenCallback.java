/*
 * Stand-in for the Stripe SDK's token callback (billing service, not available here): the answer
 * of Stripe.createToken, on the main thread.
 */
package com.stripe.android;

import com.stripe.android.model.Token;

public abstract class TokenCallback {

    public abstract void onError(Exception error);

    public abstract void onSuccess(Token token);
}
