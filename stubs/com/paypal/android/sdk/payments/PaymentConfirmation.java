/*
 * Stand-in for the PayPal SDK's payment confirmation (billing service, not available here).
 * No PayPal payment ever completes on this machine; a confirmation only carries its JSON.
 */
package com.paypal.android.sdk.payments;

import org.json.JSONObject;

public class PaymentConfirmation {

    private final JSONObject mJson;

    public PaymentConfirmation(JSONObject json) {
        mJson = json;
    }

    public JSONObject toJSONObject() {
        return mJson;
    }
}
