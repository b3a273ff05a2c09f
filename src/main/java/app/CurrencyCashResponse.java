/*
 * A reply giving a currency's id with its total and available cash.
 */
package app;

public interface CurrencyCashResponse extends QueryRequest {

    String getCurrencyId();

    double getTotalCash();

    double getAvailableCash();
}
