/*
 * One search hit, tagged by SearchResultType, with fields for both a dealer and a deal.
 * newInstance stores whatever it is given, so the tag alone decides which field callers should
 * read.
 */
package it.telsaro.junno.model;

public class SearchResult
{
    public SearchResultType searchResultType;
    public Dealer dealer;
    public Deal deal;

    public SearchResult()
    {}

    private SearchResult(SearchResultType searchResultType, Dealer dealer, Deal deal)
    {
        this.searchResultType = searchResultType;
        this.dealer = dealer;
        this.deal = deal;
    }

    public static SearchResult newInstance(SearchResultType searchResultType, Dealer dealer, Deal deal)
    {

        return new SearchResult(searchResultType, dealer, deal);
    }

    /**
     * Tells whether a SearchResult stands for a dealer or a deal.
     */
    public enum SearchResultType
    {
        DEALER,
        DEAL,
    }
}
