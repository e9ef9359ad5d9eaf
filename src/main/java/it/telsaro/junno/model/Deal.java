/*
 * Holds a deal's texts, images, availability window, coupon limits, price and payment URL,
 * together with a Parse object and a dealer. It implements Parcelable so it can be passed through
 * Android bundles and intents. writeToParcel flattens a subset of the fields, and the Parcel
 * constructor reads them back in the same order. images, parseObject and dealer are not written,
 * so a deal rebuilt from a parcel has them null.
 */
package it.telsaro.junno.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.parse.ParseFile;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Date;

public class Deal implements Parcelable
{
    public String objectId;
    public String title;
    public String infos;
    public ArrayList<ParseFile> images;
    public String locandina;
    public Date availabilityStartDate;
    public Date availabilityEndDate;
    public int couponAvailabilityNumber;
    public int maxCouponsPerUser;
    public ParseObject parseObject;
    public Dealer dealer;
    /**
     * No constructor or factory parameter sets this. It is only assigned directly or restored from
     * a parcel.
     */
    public int numberOfCoupons;
    public Double price;
    public String paypalURLString;

    public Deal()
    {}

    /**
     * Private, so outside code builds deals through newInstance. numberOfCoupons and dealer are
     * left at 0 and null.
     */
    private Deal(String objectId, String title, String infos, ArrayList<ParseFile> images,
                 String locandina, Date availabilityStartDate, Date availabilityEndDate,
                 int couponAvailabilityNumber, int maxCouponsPerUser, ParseObject parseObject, Double price, String paypalURLString)
    {
        this.objectId = objectId;
        this.title = title;
        this.infos = infos;
        this.images = images;
        this.locandina = locandina;
        this.availabilityStartDate = availabilityStartDate;
        this.availabilityEndDate = availabilityEndDate;
        this.couponAvailabilityNumber = couponAvailabilityNumber;
        this.maxCouponsPerUser = maxCouponsPerUser;
        this.parseObject = parseObject;
        this.price = price;
        this.paypalURLString = paypalURLString;
    }

    public static Deal newInstance(String objectId, String title, String infos,
                                   ArrayList<ParseFile> images, String locandina,
                                   Date availabilityStartDate, Date availabilityEndDate,
                                   int couponAvailabilityNumber, int maxCouponsPerUser, ParseObject parseObject, Double price, String paypalURLString)
    {
        return new Deal(objectId, title, infos, images, locandina, availabilityStartDate,
                availabilityEndDate, couponAvailabilityNumber, maxCouponsPerUser, parseObject, price, paypalURLString);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Parcel has no field names, so the write order must match the Parcel constructor exactly.
     * Both dates are written as epoch milliseconds via getTime, so a null date throws
     * NullPointerException. price is unboxed by writeDouble, so a null price throws as well.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(objectId);
        dest.writeString(title);
        dest.writeString(infos);
        dest.writeString(locandina);
        dest.writeInt(couponAvailabilityNumber);
        dest.writeInt(maxCouponsPerUser);
        dest.writeInt(numberOfCoupons);
        dest.writeLong(availabilityStartDate.getTime());
        dest.writeLong(availabilityEndDate.getTime());
        dest.writeString(paypalURLString);
        dest.writeDouble(price);
    }

    /**
     * Android reads this static field to rebuild instances. newArray lets the framework allocate
     * typed arrays.
     */
    public static final Creator<Deal> CREATOR = new Creator<Deal>()
    {
        @Override
        public Deal createFromParcel(Parcel in)
        {
            return new Deal(in);
        }

        @Override
        public Deal[] newArray(int size)
        {
            return new Deal[size];
        }
    };

    /**
     * Reads the fields back in exactly the order writeToParcel wrote them. The two longs become
     * new Date objects, and the double is boxed into price.
     */
    protected Deal(Parcel in)
    {
        objectId = in.readString();
        title = in.readString();
        infos = in.readString();
        locandina = in.readString();
        couponAvailabilityNumber = in.readInt();
        maxCouponsPerUser = in.readInt();
        numberOfCoupons = in.readInt();
        availabilityStartDate = new Date(in.readLong());
        availabilityEndDate = new Date(in.readLong());
        paypalURLString = in.readString();
        price = in.readDouble();
    }
}
