/*
 * Groups a deal, a dealer and a category in one object. The full constructor and newInstance set
 * all three; the empty constructor leaves them null.
 */
package it.telsaro.junno.model;

public class OfferDeal
{
    public Deal deal;
    public Dealer dealer;
    public Category category;

    public OfferDeal()
    {
    }

    public OfferDeal(Deal deal, Dealer dealer, Category category)
    {
        this.deal = deal;
        this.dealer = dealer;
        this.category = category;
    }

    public static OfferDeal newInstance(Deal deal, Dealer dealer, Category category)
    {
        return new OfferDeal(deal, dealer, category);
    }
}
