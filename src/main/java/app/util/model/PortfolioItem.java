/*
 * Mutable holder for one portfolio position and its latest quote, read and written only through
 * the plain getters and setters below. The position fields carry numbers, while the quote fields
 * are kept as text. No setter checks or converts its value, so a field stays null (or zero for the
 * numbers) until something sets it.
 */
package app.util.model;

/**
 * A position of the portfolio (509) with the latest quote of its stock.
 */
public class PortfolioItem {

    private String name;
    private String symbol;
    /**
     * A long quantity, unlike the int quantity of StockDetail, so a position past the int range
     * still fits.
     */
    private long quantity;
    /**
     * The only fractional number here; float can round a price such as 12.345.
     */
    private float averagePrice;
    private String exchangeCode;
    /**
     * The quote values from here on are text; nothing in this class parses them or computes with
     * them.
     */
    private String lastPrice;
    private String change;
    private String changePct;
    private String high;
    private String low;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getSymbol() { return symbol; }
    public void setSymbol(String symbol) { this.symbol = symbol; }

    public long getQuantity() { return quantity; }
    public void setQuantity(long quantity) { this.quantity = quantity; }

    public float getAveragePrice() { return averagePrice; }
    public void setAveragePrice(float averagePrice) { this.averagePrice = averagePrice; }

    public String getExchangeCode() { return exchangeCode; }
    public void setExchangeCode(String exchangeCode) { this.exchangeCode = exchangeCode; }

    public String getLastPrice() { return lastPrice; }
    public void setLastPrice(String lastPrice) { this.lastPrice = lastPrice; }

    public String getChange() { return change; }
    public void setChange(String change) { this.change = change; }

    public String getChangePct() { return changePct; }
    public void setChangePct(String changePct) { this.changePct = changePct; }

    public String getHigh() { return high; }
    public void setHigh(String high) { this.high = high; }

    public String getLow() { return low; }
    public void setLow(String low) { this.low = low; }
}
