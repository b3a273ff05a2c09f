/*
 * A reply of trades that gives a quantity and a price.
 */
package app;

public interface TradeList extends QueryRequest {

    long getQuantity();

    float getPrice();
}
