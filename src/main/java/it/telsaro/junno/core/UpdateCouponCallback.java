/*
 * GetCallback for a Coupon fetch. When the fetch succeeds, it writes the statusNumber given at
 * construction onto the object, saves it in the background and logs the objectId. A failed fetch
 * or save only prints its stack trace.
 */
package it.telsaro.junno.core;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

final class UpdateCouponCallback implements GetCallback<ParseObject> {

    final int statusNumber;
    final String objectId;

    UpdateCouponCallback(int statusNumber, String objectId) {
        this.statusNumber = statusNumber;
        this.objectId = objectId;
    }

    @Override
    public void done(ParseObject object, ParseException pE) {

        if (pE == null) {

            object.put("statusNumber", statusNumber);

            // Nothing is reported back to a caller, so a failed save shows up only in the printed
            // stack trace.
            object.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException pE2) {
                    if (pE2 == null) {
                        Utility.log("updateCoupon - objectId: "+ objectId +" updated");
                    } else {
                        pE2.printStackTrace();

                    }
                }
            });
        } else {
            pE.printStackTrace();
        }

    }
}
