/*
 * Holds one order as plain values for display and for passing between components. Every field is a
 * String or a primitive, so Java serialization can write the whole object. Setters fill it field
 * by field. OrderStatusAdapter reads the side, symbol, name, price, quantities, time, status text
 * and colour to build a row.
 */
package app.util.model;

import java.io.Serializable;

/**
 * One order of the order status list (504), as the screen shows it; it travels in the
 * "stock_list" extra of TradingService's order status broadcast.
 */
public class OrderStatusItem implements Serializable {

    /**
     * A fixed id keeps Java from deriving one from the class's shape, so compatible changes to the
     * class leave earlier serialized items readable.
     */
    private static final long serialVersionUID = 1L;

    private String orderNo;
    private String symbol;
    private String stockName;
    private float price;
    private long quantity;
    /**
     * The executed part of the quantity, shown in parentheses after it: a partly executed order of
     * 400 with 150 done shows 400 and then (150).
     */
    private long filledQuantity;
    private boolean buy;
    private String status;
    private String tradeType;
    private String exchangeCode;
    /**
     * A colour int applied as a foreground span over the status text, not a resource id.
     */
    private int statusColor;
    /**
     * When this is null or empty, the status symbol is shown in its place.
     */
    private String statusDescription;
    private String date;
    private String time;
    private long timestamp;
    private String dateTime;

    public String getOrderNo() { return orderNo; }
    public void setOrderNo(String orderNo) { this.orderNo = orderNo; }

    public String getSymbol() { return symbol; }
    public void setSymbol(String symbol) { this.symbol = symbol; }

    public String getStockName() { return stockName; }
    public void setStockName(String stockName) { this.stockName = stockName; }

    public float getPrice() { return price; }
    public void setPrice(float price) { this.price = price; }

    public long getQuantity() { return quantity; }
    public void setQuantity(long quantity) { this.quantity = quantity; }

    public long getFilledQuantity() { return filledQuantity; }
    public void setFilledQuantity(long filledQuantity) { this.filledQuantity = filledQuantity; }

    public boolean isBuy() { return buy; }
    public void setBuy(boolean buy) { this.buy = buy; }

    /** The status symbol: NEW, WA, PRO, Q, REJ, PEX, FEX, CAN or a numeric code. */
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getTradeType() { return tradeType; }
    public void setTradeType(String tradeType) { this.tradeType = tradeType; }

    public String getExchangeCode() { return exchangeCode; }
    public void setExchangeCode(String exchangeCode) { this.exchangeCode = exchangeCode; }

    public int getStatusColor() { return statusColor; }
    public void setStatusColor(int statusColor) { this.statusColor = statusColor; }

    public String getStatusDescription() { return statusDescription; }
    public void setStatusDescription(String statusDescription) { this.statusDescription = statusDescription; }

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }

    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    public void setDateTime(String dateTime) { this.dateTime = dateTime; }
}
