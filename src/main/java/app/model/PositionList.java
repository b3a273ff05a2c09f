/*
 * Reads the positions reply through the current row of ResponseBase: each getter takes the row set
 * by moveToRow and its own column, with numbers parsed so that an empty or absent cell reads 0.
 * printTo walks every row and moves the current row as it goes, leaving it on the last row.
 */
package app.model;

import app.Position;

import java.io.PrintStream;

/**
 * The positions of an account (509): exchange code, product code, product name, quantity,
 * average price and market price.
 */
final class PositionList extends ResponseBase implements Position {

    public PositionList() {
        super(6);
    }

    @Override
    public String getExchangeCode() {
        return (String) super.getValue(super.getCurrentRow(), 0);
    }

    @Override
    public String getSymbol() {
        return (String) super.getValue(super.getCurrentRow(), 1);
    }

    @Override
    public String getName() {
        return (String) super.getValue(super.getCurrentRow(), 2);
    }

    @Override
    public long getQuantity() {
        return super.getLong(super.getCurrentRow(), 3);
    }

    @Override
    public float getPrice(int type) {
        // Type 1 picks column 4, the average price; any other value, not only 0, picks column 5,
        // the market price.
        return super.getFloat(super.getCurrentRow(), type == 1 ? 4 : 5);
    }

    @Override
    public void printTo(PrintStream writer) {
        if (writer != null) {
            for (int i = 0, sz = getRowCount(); i < sz; i++) {
                // Moves the shared current row so each getter below reads row i; after the loop it
                // stays on the last row.
                super.moveToRow(i);
                writer.println("Product Code : " + getSymbol() + " " + getExchangeCode());
                writer.println("Product Name : " + getName());
                writer.println("Qty          : " + getQuantity());
                writer.println("Avg.Price    : " + getPrice(1));
            }
        }
    }
}
