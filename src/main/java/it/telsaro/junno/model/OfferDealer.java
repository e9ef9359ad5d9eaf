/*
 * Pairs a dealer with a category. newInstance sets both, while the empty constructor leaves both
 * null.
 */
package it.telsaro.junno.model;

public class OfferDealer
{
    public Dealer dealer;
    public Category category;

    public OfferDealer()
    {
    }

    public OfferDealer(Dealer dealer, Category category)
    {
        this.dealer = dealer;
        this.category = category;
    }

    public static OfferDealer newInstance(Dealer dealer, Category category)
    {
        return new OfferDealer(dealer, category);
    }
}
