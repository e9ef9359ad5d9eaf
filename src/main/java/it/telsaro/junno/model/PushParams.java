/*
 * Serializable carrier of three ids: category, dealer and deal.
 */
package it.telsaro.junno.model;

import java.io.Serializable;

/**
 * Push notification params
 */
public class PushParams implements Serializable
{
    private static final long serialVersionUID = 6994013484196079916L;
    public String categoryId;
    public String dealerId;
    public String dealId;

    /**
     * The parameter order (dealId, dealerId, categoryId) is the reverse of the field order. All
     * three are Strings, so a mix-up still compiles.
     */
    public static PushParams newInstance(String dealId, String dealerId, String categoryId)
    {
        PushParams params = new PushParams();
        params.categoryId = categoryId;
        params.dealerId = dealerId;
        params.dealId = dealId;

        return params;
    }
}
