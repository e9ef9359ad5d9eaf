/*
 * Stand-in's payment service for com.stripe.android.Stripe (billing, not available here): turns a
 * card into a token when it approves the payment, throws when it declines. DECLINE_ALL, the one in
 * use, declines every card. A test may install another in Stripe.gateway from this package.
 */
package com.stripe.android;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

public interface PaymentGateway {

    PaymentGateway DECLINE_ALL = new PaymentGateway() {
        @Override
        public Token createToken(String publishableKey, Card card) throws Exception {
            throw new Exception("Servizio di pagamento non disponibile");
        }
    };

    Token createToken(String publishableKey, Card card) throws Exception;
}
