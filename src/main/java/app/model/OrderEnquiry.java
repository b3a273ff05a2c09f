/*
 * Reads order rows at the ResponseBase cursor and converts prices, quantities, the buy/sell flag
 * and the timestamp into typed values. It also exposes the trades of the order as a TradeEnquiry
 * built lazily from a nested table in row 0 column 16. The trade list is cached in a field after
 * the first successful build, so later cursor moves do not change it. printTo walks every row with
 * moveToRow and prints the order fields.
 */
package app.model;

import app.OrderDetails;
import app.TradeList;

import java.io.PrintStream;
import java.util.Calendar;

final class OrderEnquiry extends ResponseBase implements OrderDetails {

    /**
     * Cache for getTrades. It stays null until a conversion succeeds, so a failed attempt is
     * retried on the next call.
     */
    private TradeList trades;

    public OrderEnquiry() {
        super(18);
    }

    private String getTradeTypeRaw() {
        return (String) super.getValue(super.getCurrentRow(), 10);
    }

    @Override
    public float getAveragePrice() {
        float amendRate = 0;
        try {
            amendRate = super.getFloat(super.getCurrentRow(), 6);
        } catch (Exception e) {
            // an unreadable value counts as zero
        }
        return amendRate;
    }

    @Override
    public String getRejectReason() {
        String text = (String) super.getValue(super.getCurrentRow(), 12);
        // A value of exactly -1 becomes an empty string, while null and any other text are
        // returned as read.
        return "-1".equals(text) ? "" : text;
    }

    public long getOutQty() {
        return super.getLong(super.getCurrentRow(), 4);
    }

    @Override
    public String getProductCode() {
        return (String) super.getValue(super.getCurrentRow(), 0);
    }

    @Override
    public String getProductName() {
        return (String) super.getValue(super.getCurrentRow(), 13);
    }

    @Override
    public int getLotSize() {
        return super.getInt(super.getCurrentRow(), 14);
    }

    @Override
    public long getQuantity() {
        return super.getLong(super.getCurrentRow(), 3);
    }

    @Override
    public String getOrderId() {
        return (String) super.getValue(super.getCurrentRow(), 9);
    }

    @Override
    public float getPrice() {
        return super.getFloat(super.getCurrentRow(), 2);
    }

    @Override
    public String getStatus() {
        return (String) super.getValue(super.getCurrentRow(), 7);
    }

    @Override
    public long getExecutedQuantity() {
        return super.getLong(super.getCurrentRow(), 5);
    }

    @Override
    public String getTradeType() {
        // Leading and trailing blanks are stripped, so a raw value " L " is returned as "L".
        return getTradeTypeRaw().trim();
    }

    @Override
    public char getBuySell() {
        // The trailing 0 is passed to convertValue as its fourth argument, and a null result is
        // reported as the character '0'.
        Character type = (Character) super.convertValue(super.getCurrentRow(), 1, Character.class, 0);
        return type == null ? '0' : type.charValue();
    }

    @Override
    public Calendar getTimestamp() {
        final String tf = "yyyy-MM-dd HH:mm:ss";
        return (Calendar) super.convertValue(super.getCurrentRow(), 11, Calendar.class, tf);
    }

    @Override
    public TradeList getTrades() {
        if (trades == null) {
            try {
                // Column 16 of row 0 holds a nested table regardless of the cursor position, and
                // its rows become a new TradeEnquiry through setRows.
                Object[][] obj = (Object[][]) super.convertValue(0, 16, Object[][].class, null);
                TradeEnquiry enquiry = new TradeEnquiry();
                enquiry.setRows(obj);
                trades = enquiry;
            } catch (Exception e) {
                // On failure the stack trace is printed and null is returned instead of an
                // exception.
                e.printStackTrace();
            }
        }
        return trades;
    }

    @Override
    public void printTo(PrintStream writer) {
        if (writer != null) {
            for (int i = 0, sz = getRowCount();
                    i < sz;
                    i++) {

                // Moving to row i first makes every getter below read that order.
                super.moveToRow(i);
                writer.println("OrderID      : " + getOrderId());
                writer.println("Product Code : " + getProductCode());
                writer.println("Product Name : " + getProductName());
                writer.println("Buy/Sell Ind : " + getBuySell());
                writer.println("Qty          : " + getQuantity());
                writer.println("Exec.Qty     : " + getExecutedQuantity());
                writer.println("Out.Qty      : " + getOutQty());
                writer.println("Price        : " + getPrice());
                writer.println("Status       : " + getStatus());
                writer.println("C.Timestamp  : " + (getTimestamp() != null ? getTimestamp().getTime() : ""));
                writer.println("Lot Size     : " + getLotSize());
                writer.println("Trade Type   : " + getTradeType());
                writer.println("Trade detail --");
            }
        }
    }
}
