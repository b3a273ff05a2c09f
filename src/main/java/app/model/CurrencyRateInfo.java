/*
 * Lists exchange rates, one currency per row, read at the ResponseBase cursor. printTo moves the
 * cursor across every row and prints the id, rate and base flag for each.
 */
package app.model;

import app.QueryRequest;

import java.io.PrintStream;

final class CurrencyRateInfo extends ResponseBase implements QueryRequest {

    public CurrencyRateInfo() {
        super(6);
    }

    public String getCurrencyId() {
        return (String) super.getValue(super.getCurrentRow(), 1);
    }

    public float getCurrencyRate() {
        return super.getFloat(super.getCurrentRow(), 2);
    }

    public boolean isBaseCurrency() {
        // Only the exact uppercase string Y counts as base; y, null or any other value gives
        // false.
        return "Y".equals((String) super.getValue(super.getCurrentRow(), 3));
    }

    @Override
    public void printTo(PrintStream writer) {
        if (writer != null) {
            for (int i = 0, sz = getRowCount();
                     i < sz;
                     i++){
                super.moveToRow(i);
                writer.println("Currency ID  : " + getCurrencyId());
                writer.println("Currency Rate: " + getCurrencyRate());
                writer.println("Base Currency: " + isBaseCurrency());
            }
        }
    }
}
