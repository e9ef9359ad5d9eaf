package it.telsaro.junno.model;

import com.stripe.android.model.Token;

/**
 * Vincolo qusto list che serve alla classe CardEditor per restituire il riferimento del token ricevuto.
 */
public interface TokenList {
    void addToList(Token token);
}
