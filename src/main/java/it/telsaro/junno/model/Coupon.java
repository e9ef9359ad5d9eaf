/*
 * Holds one coupon's id, status code and creation time, with links to a deal and a user.
 * isOutOfDate reads the linked deal's availability window, so deal must be set before it is
 * called.
 */
package it.telsaro.junno.model;

import it.telsaro.junno.core.Utility;

import java.util.Date;

public class Coupon
{
       /**
        * Values for statusNumber, which starts at -1 until the constructor assigns it.
        */
       public static final int kCouponStatus_Active = 0 ;
       public static final int kCouponStatus_Burned = 1;
       public static final int kCouponStatus_Rejected = 2;


    public String objectId = null;
    public int statusNumber = -1;
    public Date createdAt = null;
    public Deal deal = null;
    public User user = null ;
    public String extLabelType = null ;
    public Object stripeTransaction = null ;

    public Coupon(String objectId, int statusNumber, Date createdAt)
    {
        this.objectId = objectId ;
        this.statusNumber = statusNumber ;
        this.createdAt = createdAt ;
    }

    public static Coupon newInstance(String objectId, int statusNumber, Date createdAt)
    {
        return new Coupon(objectId, statusNumber, createdAt) ;
    }

    public boolean isOutOfDate()
    {
        Date now = new Date() ;
        boolean bRet = true;

        // Reports in date only when both dates are present and now lies strictly between them. A
        // missing date counts as out of date, and a null deal throws NullPointerException.
        if( deal.availabilityStartDate!= null
                && now.after(deal.availabilityStartDate)
                && deal.availabilityEndDate != null
                && now.before(deal.availabilityEndDate))
        {
            bRet = false;
        }


        Utility.log(this.getClass().getSimpleName() + " isOutOfDate bRet: " + bRet);

        return bRet;
    }


    /**
     * Shallow copy: the new coupon shares the same Date, Deal and User objects. extLabelType and
     * stripeTransaction are not copied and stay null.
     */
    @Override
    public Coupon clone()
    {
        Coupon coupon = new Coupon(this.objectId, this.statusNumber, this.createdAt);
        coupon.deal = this.deal ;
        coupon.user = this.user ;

        return  coupon ;
    }
}
