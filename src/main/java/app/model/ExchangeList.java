/*
 * Lists exchanges, one per row, each with a code, name and product name read as raw Strings from
 * columns 1 to 3 of the current row. printTo visits every row through moveToRow and separates
 * entries with a blank line.
 */
package app.model;

import app.QueryRequest;

import java.io.PrintStream;

final class ExchangeList extends ResponseBase implements QueryRequest {

    public ExchangeList() {
        super(6);
    }

    public String getExchangeName() {
        return (String) super.getValue(super.getCurrentRow(), 2);
    }

    public String getExchangeProductName() {
        return (String) super.getValue(super.getCurrentRow(), 3);
    }

    public String getExchangeCode() {
        return (String) super.getValue(super.getCurrentRow(), 1);
    }

    @Override
    public void printTo(PrintStream writer) {
        if (writer != null) {
            for (int i = 0, sz = getRowCount(); i < sz; i++) {
                moveToRow(i);
                writer.println("Exchange Code         : " + getExchangeCode());
                writer.println("Exchange Name         : " + getExchangeName());
                writer.println("Exchange Product Name : " + getExchangeProductName());
                writer.println();
            }
        }
    }
}
