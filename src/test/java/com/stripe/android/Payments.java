package com.stripe.android;

import com.stripe.android.model.Token;

/**
 * Sets the billing stand-in's gateway for a test (Stripe.gateway is package-private): approving,
 * it turns every card into the given token; declining is the stand-in's own setting.
 */
public final class Payments {

	private Payments() {}

	public static void approveAll(final String tokenId) {
		Stripe.gateway = (publishableKey, card) -> new Token(tokenId);
	}

	public static void declineAll() {
		Stripe.gateway = PaymentGateway.DECLINE_ALL;
	}
}
