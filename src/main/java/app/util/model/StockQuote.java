package app.util.model;

/**
 * A stock's quote from the quote server. Every quote reply ("0", "1", "2", "8", "15", "16",
 * "23", "24", "25", "26", "34") writes a quote as one record of fields separated by ';':
 * code;name;last;change;change %;high;low;previous close;volume - fields at the end may be
 * left out, and the code "-1" stands for an unknown stock.
 */
public class StockQuote extends StockDetail {

    private long timeMillis;

    public StockQuote() {
    }

    public StockQuote(String record) {
        String[] fields = record.trim().split(";", -1);
        setSymbol(fields[0].trim());
        setName(field(fields, 1));
        setLastPrice(field(fields, 2));
        setChange(field(fields, 3));
        setChangePct(field(fields, 4));
        setHigh(field(fields, 5));
        setLow(field(fields, 6));
        setPrevious(field(fields, 7));
        setVolume(field(fields, 8));
    }

    /**
     * @param kind The request type's record kind; every kind has the one layout above.
     */
    public StockQuote(String record, int kind) {
        this(record);
    }

    /**
     * A search result: the symbol and its description.
     */
    public StockQuote(String symbol, String description) {
        setSymbol(symbol);
        setName(description);
    }

    @Override
    public void setSymbol(String symbol) {
        super.setSymbol(symbol);
        int dot = symbol == null ? -1 : symbol.indexOf('.');
        setKey(dot == -1 ? symbol : symbol.substring(0, dot));
    }

    /**
     * @return The stock code, "-1" for an unknown stock.
     */
    public String getCode() {
        return getSymbol();
    }

    public String getStockName() {
        return getName();
    }

    public void setDescription(String description) {
        setName(description);
    }

    public void setLastFigure(String lastFigure) {
        setLastPrice(lastFigure);
    }

    public void setPctChange(String pctChange) {
        setChangePct(pctChange);
    }

    public void setDayHigh(String dayHigh) {
        setHigh(dayHigh);
    }

    public void setDayLow(String dayLow) {
        setLow(dayLow);
    }

    public void setTimestamp(String timestamp) {
        setUpdateTime(timestamp);
    }

    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
    }

    /**
     * The position that a quote stream reply ("0", "58", "60") reports.
     */
    public void setPosition(int position) {
        setQuantity(position);
    }

    private static String field(String[] fields, int index) {
        return index < fields.length ? fields[index].trim() : null;
    }
}
