/*
 * A cash summary reply: a currency, cash and market totals, purchasing power figures and a remark,
 * with every amount given as a double.
 */
package app;

public interface CashResponse extends QueryRequest {

    String getCurrency();

    double getTotalCash();

    double getTotalAvailableCash();

    double getTotalMarketValue();

    double getTotalMarginValue();

    double getPurchasingPower();

    double getAvailablePurchasingPower();

    double getLimitValue();

    double getUsedPurchasingPower();

    double getUnclearedCash();

    String getRemark();
}
