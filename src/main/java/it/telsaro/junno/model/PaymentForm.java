package it.telsaro.junno.model;

/**
 * Simple interface to abstract the card form being used to collect payment info
 */
public interface PaymentForm {
    /**
     * Expiry values are boxed, so an implementation may return null.
     */
    String getCardNumber();
    String getCvc();
    Integer getExpMonth();
    Integer getExpYear();
    String getCurrency();
}
