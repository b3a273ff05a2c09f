/*
 * Maps each order row of the reply onto OrderStatusList by fixed column indexes, reading the row
 * selected through moveToRow. Text columns are cast to String, numeric columns are parsed so that
 * an empty cell gives 0, and side and time go through convertValue. printTo walks all rows and so
 * leaves the current row on the last one.
 */
package app.model;

import app.OrderStatusList;

import java.io.PrintStream;
import java.util.Calendar;

/**
 * Today's orders (504), one row per order, in the columns of {@link OrderEnquiry}.
 */
final class TodayOrders extends ResponseBase implements OrderStatusList {

    public TodayOrders() {
        super(18);
    }

    @Override
    public String getSymbol() {
        return (String) super.getValue(super.getCurrentRow(), 0);
    }

    @Override
    public char getSide() {
        // Takes character 0 of column 1, so a cell holding "Buy" gives 'B'; a Character cell is
        // returned as it is, and an absent or empty cell yields null, which is reported as '0'.
        Character type = (Character) super.convertValue(super.getCurrentRow(), 1, Character.class, 0);
        return type == null ? '0' : type.charValue();
    }

    @Override
    public float getPrice() {
        // An empty or absent price reads 0; text that is not a number makes Float.parseFloat throw
        // NumberFormatException.
        return super.getFloat(super.getCurrentRow(), 2);
    }

    @Override
    public long getQuantity() {
        return super.getLong(super.getCurrentRow(), 3);
    }

    @Override
    public long getFilledQuantity() {
        return super.getLong(super.getCurrentRow(), 5);
    }

    @Override
    public String getStatus() {
        // A plain cast: a cell that is not a String throws ClassCastException, and an absent one
        // gives null.
        return (String) super.getValue(super.getCurrentRow(), 7);
    }

    @Override
    public String getExchangeCode() {
        return (String) super.getValue(super.getCurrentRow(), 8);
    }

    @Override
    public String getOrderId() {
        return (String) super.getValue(super.getCurrentRow(), 9);
    }

    @Override
    public String getTradeType() {
        String text = (String) super.getValue(super.getCurrentRow(), 10);
        // Unlike the other text getters, this trims the value and turns an absent cell into an
        // empty string rather than null.
        return text != null ? text.trim() : "";
    }

    @Override
    public Calendar getOrderTime() {
        // Parsed strictly with this pattern into a Calendar in the default time zone; a value in
        // another layout, such as a date without a time, gives null.
        return (Calendar) super.convertValue(super.getCurrentRow(), 11, Calendar.class, "yyyy-MM-dd HH:mm:ss");
    }

    @Override
    public String getStockName() {
        return (String) super.getValue(super.getCurrentRow(), 13);
    }

    @Override
    public void printTo(PrintStream writer) {
        if (writer != null) {
            for (int i = 0, sz = getRowCount(); i < sz; i++) {
                // Moves the shared current row so that every getter in this pass reads row i.
                super.moveToRow(i);
                writer.println("OrderID      : " + getOrderId());
                writer.println("Product Code : " + getSymbol());
                writer.println("Buy/Sell Ind : " + getSide());
                writer.println("Qty          : " + getQuantity());
                writer.println("Exec.Qty     : " + getFilledQuantity());
                writer.println("Price        : " + getPrice());
                writer.println("Status       : " + getStatus());
            }
        }
    }
}
