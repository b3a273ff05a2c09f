package app.util.bean;

/**
 * A stock of a quote screen's list: its id and the date of its latest entry (yyyy-MM-dd).
 */
public class StockBean {

    private String stockId;
    private String date;

    public String getStockId() { return stockId; }
    public void setStockId(String stockId) { this.stockId = stockId; }

    public String getDate() { return date; }
}
