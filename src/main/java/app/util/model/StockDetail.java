/*
 * Mutable text holder for a stock's quote and reference data. StockQuote fills it and can reach
 * the protected setters. A shared sign field is prefixed by both change getters. Some setter pairs
 * write one field, so the last call wins: setCurrency and setTradeCurrency, and setLot and
 * setLotSize. getHighPrice and getHighText both read the same high field.
 */
package app.util.model;

/**
 * A stock's quote and reference data, as the quote server's replies give them (all as text).
 */
public class StockDetail extends ResponseRecord {

    private String symbol;
    private String key;
    private String name;
    private String exchange;
    private String currency;
    private String lot;
    private String category;
    private String remark;
    private String ratio;
    private String marketCap;
    private String pe;
    private String date;
    private String yield;
    private String status;
    private String region;
    private String type;
    private String type2;
    private String sector;
    private String industry;
    private String open;
    private String open2;
    private String close2;
    private String high2;
    private String low2;
    private String volume;
    private String turnover;
    private String lastPrice;
    private String previousClose;
    private String high;
    private String low;
    private String average;
    private String bid;
    private String ask;
    private String extra5;
    private String note;
    /**
     * Starts as "", so the change getters add no prefix until setSign runs. setSign also maps null
     * back to "".
     */
    private String sign = "";
    private String change;
    private String changePct;
    /**
     * A float kept apart from the change text; setting one never updates the other.
     */
    private float changeValue;
    private String ratioValue;
    private String yieldValue;
    private String market;
    private String updateTime;
    /**
     * Set only through the protected setQuantity; StockQuote's setPosition routes into it.
     */
    private int quantity;

    public void setSymbol(String symbol) { this.symbol = symbol; }
    public String getSymbol() { return symbol; }

    /** The symbol's number without exchange suffix ("700" of "700.HK"), the key quotes are matched by. */
    public void setKey(String key) { this.key = key; }
    /**
     * This class never derives the key from the symbol, so it stays null unless setKey runs.
     * StockQuote's setSymbol override sets both together.
     */
    public String getSymbolKey() { return key; }

    public void setName(String name) { this.name = name; }
    public String getName() { return name; }

    public void setExchange(String exchange) { this.exchange = exchange; }
    public void setCurrency(String currency) { this.currency = currency; }
    /**
     * Writes the same field as setCurrency.
     */
    public void setTradeCurrency(String currency) { this.currency = currency; }
    public void setLot(String lot) { this.lot = lot; }
    /**
     * Writes the same field as setLot.
     */
    public void setLotSize(String lot) { this.lot = lot; }
    public void setCategory(String category) { this.category = category; }
    public void setRemark(String remark) { this.remark = remark; }
    public void setRatio(String ratio) { this.ratio = ratio; }
    public void setMarketCap(String marketCap) { this.marketCap = marketCap; }
    public void setPe(String pe) { this.pe = pe; }
    public void setDate(String date) { this.date = date; }
    public void setYield(String yield) { this.yield = yield; }
    public void setStatus(String status) { this.status = status; }
    public void setRegion(String region) { this.region = region; }
    public void setType(String type) { this.type = type; }
    public void setType2(String type2) { this.type2 = type2; }
    public void setSector(String sector) { this.sector = sector; }
    public void setIndustry(String industry) { this.industry = industry; }
    public void setOpen(String open) { this.open = open; }
    public void setOpen2(String open2) { this.open2 = open2; }
    public void setClose2(String close2) { this.close2 = close2; }
    public void setHigh2(String high2) { this.high2 = high2; }
    public void setLow2(String low2) { this.low2 = low2; }
    public void setTurnover(String turnover) { this.turnover = turnover; }
    public void setAverage(String average) { this.average = average; }
    public void setBid(String bid) { this.bid = bid; }
    public void setAsk(String ask) { this.ask = ask; }
    public void setExtra5(String extra5) { this.extra5 = extra5; }
    public void setNote(String note) { this.note = note; }
    public void setRatioValue(String ratioValue) { this.ratioValue = ratioValue; }
    public void setYieldValue(String yieldValue) { this.yieldValue = yieldValue; }
    public void setMarket(String market) { this.market = market; }

    public void setVolume(String volume) { this.volume = volume; }
    public String getVolume() { return volume; }

    /**
     * Protected, so outside code reads the last price but can set it only through a subclass such
     * as StockQuote's setLastFigure.
     */
    protected void setLastPrice(String lastPrice) { this.lastPrice = lastPrice; }
    public String getLastPrice() { return lastPrice; }

    /**
     * Stores the previous close, which getPreviousClose returns.
     */
    public void setPrevious(String previousClose) { this.previousClose = previousClose; }
    public String getPreviousClose() { return previousClose; }

    public void setHigh(String high) { this.high = high; }
    public String getHighPrice() { return high; }
    public String getHighText() { return high; }

    public void setLow(String low) { this.low = low; }
    public String getLowText() { return low; }

    /** "+" for a rise; the change text of a fall carries its own "-". */
    public void setSign(String sign) { this.sign = sign == null ? "" : sign; }

    public void setChange(String change) { this.change = change; }
    /**
     * Returns null when no change is set, not a bare sign. With sign "+" and change "1.20" it
     * gives "+1.20". With the default "" sign, a fall of "-0.50" stays "-0.50".
     */
    public String getChangeText() { return change == null ? null : sign + change; }

    public void setChangePct(String changePct) { this.changePct = changePct; }
    /**
     * Returns null when unset. With sign "+" and "0.67" it gives "+0.67%".
     */
    public String getChangePctText() { return changePct == null ? null : sign + changePct + "%"; }

    public void setChangeValue(float changeValue) { this.changeValue = changeValue; }

    /** When the quote server stamped the quote. */
    protected void setUpdateTime(String updateTime) { this.updateTime = updateTime; }
    public String getUpdateTime() { return updateTime; }

    /**
     * Protected like the other quote setters, so only subclass code assigns it.
     */
    protected void setQuantity(int quantity) { this.quantity = quantity; }
    public int getQuantity() { return quantity; }
}
