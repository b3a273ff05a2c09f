/*
 * Gives the fields of one order per row of the reply; TodayOrders implements it from fixed
 * columns, parsing side, numbers and time.
 */
package app;

import java.util.Calendar;

/**
 * Today's orders (504), one row per order.
 */
public interface OrderStatusList extends QueryRequest {

    String getOrderId();

    String getSymbol();

    String getStockName();

    String getExchangeCode();

    char getSide();

    float getPrice();

    long getQuantity();

    long getFilledQuantity();

    String getStatus();

    String getTradeType();

    Calendar getOrderTime();
}
