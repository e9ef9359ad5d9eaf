/*
 * Stand-in for the Stripe SDK's card (billing service, not available here): the card data the
 * payment form collects, handed to Stripe.createToken.
 */
package com.stripe.android.model;

public class Card {

    private final String mNumber;
    private final Integer mExpMonth;
    private final Integer mExpYear;
    private final String mCvc;
    private String mCurrency;

    public Card(String number, Integer expMonth, Integer expYear, String cvc) {
        mNumber = number;
        mExpMonth = expMonth;
        mExpYear = expYear;
        mCvc = cvc;
    }

    public void setCurrency(String currency) {
        mCurrency = currency;
    }

    public String getNumber() {
        return mNumber;
    }

    public Integer getExpMonth() {
        return mExpMonth;
    }

    public Integer getExpYear() {
        return mExpYear;
    }

    public String getCVC() {
        return mCvc;
    }

    public String getCurrency() {
        return mCurrency;
    }
}
