/*
 * Reads per-currency cash figures from a multi-row response, one currency per row, through getters
 * that use the row ResponseBase currently points at. Amounts are read as doubles, the rate as a
 * float, and the base cash and reference as raw Strings. printTo walks every row with moveToRow,
 * so afterwards the cursor is left on the last row, or unchanged when there are no rows.
 */
package app.model;

import app.CurrencyCashResponse;

import java.io.PrintStream;

final class CashByCurrencyInfo extends ResponseBase implements CurrencyCashResponse {

    public CashByCurrencyInfo() {
        super(15);
    }

    @Override
    public double getAvailableCash() {
        return super.getDouble(super.getCurrentRow(), 3);
    }

    @Override
    public String getCurrencyId() {
        return (String) super.getValue(super.getCurrentRow(), 1);
    }

    public String getCashBase() {
        return (String) super.getValue(super.getCurrentRow(), 9);
    }

    public float getCurrencyRate() {
        // Read as a float, so the rate keeps about seven significant digits, fewer than the double
        // amounts.
        return super.getFloat(super.getCurrentRow(), 2);
    }

    public String getReference() {
        return (String) super.getValue(super.getCurrentRow(), 10);
    }

    public double getNetTradeAmount() {
        return super.getDouble(super.getCurrentRow(), 6);
    }

    public double getUnclearedCash() {
        return super.getDouble(super.getCurrentRow(), 5);
    }

    public double getUnpresentedAmount() {
        return super.getDouble(super.getCurrentRow(), 8);
    }

    public double getWithdrawalRequest() {
        return super.getDouble(super.getCurrentRow(), 7);
    }

    @Override
    public double getTotalCash() {
        return super.getDouble(super.getCurrentRow(), 4);
    }

    @Override
    public void printTo(PrintStream writer) {
        // A null stream prints nothing, and each row ends with a blank line so that currencies
        // stay visually separated.
        if (writer != null) {
            for (int i = 0, sz = getRowCount();
                     i < sz;
                     i++) {
                // Moving the cursor first makes every getter below read row i instead of whatever
                // row an earlier call left selected.
                super.moveToRow(i);
                writer.println("Currency ID    : " + getCurrencyId());
                writer.println("Total Cash     : " + getTotalCash());
                writer.println("Currency Rate  : " + getCurrencyRate());
                writer.println("Uncleared Cash : " + getUnclearedCash());
                writer.println("T.Net Trade Amt: " + getNetTradeAmount());
                writer.println("Available cash : " + getAvailableCash());
                writer.println("Cash (Base)    : " + getCashBase());
                writer.println("Unpresented    : " + getUnpresentedAmount());
                writer.println("Withdrawal Req : " + getWithdrawalRequest());
                writer.println("Reference      : " + getReference());
                writer.println();
            }
        }
    }
}
