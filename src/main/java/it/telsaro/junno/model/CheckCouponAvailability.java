package it.telsaro.junno.model;

/**
 * Result flags and counters for a coupon purchase check; every field starts as false or 0 until it
 * is filled in.
 */
public class CheckCouponAvailability
{
    public boolean areCouponsAvailable = false; // sono disponibili coupon oppure deal non piu in vendita
    public boolean isDealOutOfDate = false;
    public boolean areCouponFinishedForMe = false; // i coupon sono astinti per me
    public int numberOfCouponsBoughtByMe = 0;
    public int numberOfCouponsAlreadyBought = 0;
    public int couponAvailabilityNumber = 0;
    public int maxCouponPerUser = 0;
    public int remainingCoupons = 0;
}
