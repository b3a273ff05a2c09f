/*
 * Reads an account-wide cash summary held in a single row: every getter reads row 0 directly and
 * ignores the current-row cursor. Amounts come back as doubles, and the currency and remark as raw
 * Strings. Only getTotalCash and getTotalMarketValue fall back to zero on a read error; the other
 * numeric getters let any exception from ResponseBase reach the caller.
 */
package app.model;

import app.CashResponse;

import java.io.PrintStream;

final class CashInfo extends ResponseBase implements CashResponse {

    public CashInfo() {
        super(23);
    }

    @Override
    public double getTotalMarginValue() {
        return super.getDouble(0, 4);
    }

    @Override
    public double getAvailablePurchasingPower() {
        return super.getDouble(0, 9);
    }

    @Override
    public double getLimitValue() {
        return super.getDouble(0, 13);
    }

    @Override
    public double getTotalAvailableCash() {
        return super.getDouble(0, 1);
    }

    @Override
    public String getRemark() {
        // Column 22 is the last one read, and neither the remark nor the currency from column 5
        // appears in printTo output.
        return (String) super.getValue(0, 22);
    }

    public double getUnclearedCash() {
        return super.getDouble(0, 2);
    }

    @Override
    public double getTotalMarketValue() {
        // The catch takes any Exception, so a missing cell and a malformed number both yield 0,
        // which cannot be told apart from a real zero value.
        try {
            return super.getDouble(0, 3);
        } catch (Exception e) {
            // an unreadable value counts as zero
        }
        return 0;
    }

    public double getUsedPurchasingPower() {
        return super.getDouble(0, 8);
    }

    @Override
    public double getPurchasingPower() {
        return super.getDouble(0, 7);
    }

    @Override
    public String getCurrency() {
        return (String) super.getValue(0, 5);
    }

    @Override
    public double getTotalCash() {
        try {
            return super.getDouble(0, 0);
        } catch (Exception e) {
            // an unreadable value counts as zero
        }
        return 0;
    }

    @Override
    public void printTo(PrintStream writer) {
        // Purchasing power from column 7 is not printed; only the available and used figures from
        // columns 9 and 8 are.
        if (writer != null) {
            writer.println("Total Cash             : " + getTotalCash());
            writer.println("Total Available Cash   : " + getTotalAvailableCash());
            writer.println("Total Margin Value     : " + getTotalMarginValue());
            writer.println("Total Market Value     : " + getTotalMarketValue());
            writer.println("Avi.Purchasing Power   : " + getAvailablePurchasingPower());
            writer.println("Used. Purchasing Power : " + getUsedPurchasingPower());
            writer.println("Uncleared cash         : " + getUnclearedCash());
            writer.println("Limit value            : " + getLimitValue());
        }
    }
}
