/*
 * An order reply: identity, product, side as a char, prices as floats, quantities as longs,
 * status, timestamp, and its fills as a nested TradeList reply.
 */
package app;

import java.util.Calendar;

public interface OrderDetails extends QueryRequest {

    String getOrderId();

    String getProductCode();

    String getProductName();

    char getBuySell();

    float getPrice();

    float getAveragePrice();

    long getQuantity();

    long getExecutedQuantity();

    int getLotSize();

    String getStatus();

    String getTradeType();

    String getRejectReason();

    Calendar getTimestamp();

    TradeList getTrades();
}
