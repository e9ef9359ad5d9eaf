/*
 * Pairs a detail kind with a string value and an optional Deal. This lets a dealer's address,
 * phone, email, website and deals be listed as uniform entries.
 */
package it.telsaro.junno.model;

public class DealerDetailInfo
{
    public enum KeyTypeEnum
    {
        ADDRESS,
        PHONE,
        EMAIL,
        WEB,
        DEAL,
    }

    public KeyTypeEnum key;
    public String value;
    public Deal deal;

    public DealerDetailInfo()
    {}

    public DealerDetailInfo(KeyTypeEnum key, String value, Deal deal)
    {
        this.key = key;
        this.value = value;
        this.deal = deal;
    }

    public static DealerDetailInfo newInstance(KeyTypeEnum key, String value, Deal deal)
    {
        return new DealerDetailInfo(key, value, deal);
    }
}
