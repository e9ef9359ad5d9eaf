/*
 * Stand-in for the Stripe SDK's client (billing service, not available here).
 * createToken hands the card to the PaymentGateway and answers on the main thread: onSuccess with
 * the token when the gateway approves the card, onError otherwise. The gateway in use declines
 * every card (there is no payment service on this machine); the field is package-private, so only
 * code in this package, i.e. among the tests, can put an approving one in its place.
 */
package com.stripe.android;

import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

public class Stripe {

    static PaymentGateway gateway = PaymentGateway.DECLINE_ALL;

    private final String mPublishableKey;

    public Stripe(String publishableKey) {
        mPublishableKey = publishableKey;
    }

    public void createToken(final Card card, final TokenCallback callback) {
        final PaymentGateway current = gateway;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Token token;
                try {
                    token = current.createToken(mPublishableKey, card);
                } catch (Exception e) {
                    callback.onError(e);
                    return;
                }
                callback.onSuccess(token);
            }
        });
    }
}
