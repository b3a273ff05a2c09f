/*
 * Exposes one row of a tabular response through the AccountInfo getters, each reading a fixed
 * column of the row that ResponseBase currently points at. All nine values come back as raw
 * Strings with no parsing, so a caller must move the row cursor with moveToRow before reading
 * another record.
 */
package app.model;

import app.AccountInfo;

final class AccountDetails extends ResponseBase implements AccountInfo {

    public AccountDetails() {
        super(11);
    }

    @Override
    public String getAllottedQuantity() {
        // Column 9 is the highest index read here, and column 0 is never read by this class.
        return (String) super.getValue(super.getCurrentRow(), 9);
    }

    @Override
    public String getAppliedAmount() {
        return (String) super.getValue(super.getCurrentRow(), 4);
    }

    @Override
    public String getDepositAmount() {
        return (String) super.getValue(super.getCurrentRow(), 5);
    }

    @Override
    public String getAppliedTime() {
        return (String) super.getValue(super.getCurrentRow(), 8);
    }

    @Override
    public String getApplicationId() {
        return (String) super.getValue(super.getCurrentRow(), 2);
    }

    @Override
    public String getProductCode() {
        return (String) super.getValue(super.getCurrentRow(), 1);
    }

    @Override
    public String getCurrency() {
        return (String) super.getValue(super.getCurrentRow(), 6);
    }

    @Override
    public String getApplicationStatus() {
        return (String) super.getValue(super.getCurrentRow(), 7);
    }

    @Override
    public String getAppliedQuantity() {
        return (String) super.getValue(super.getCurrentRow(), 3);
    }
}
