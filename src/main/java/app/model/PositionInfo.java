/*
 * Reads transaction records, one per row, at the ResponseBase cursor, with bank, currency, status,
 * timing and reference fields taken from columns 1 to 10. All of them are raw Strings except the
 * amount, which is read as a float, and column 0 is not read.
 */
package app.model;

import app.PositionResult;

final class PositionInfo extends ResponseBase implements PositionResult {

    public PositionInfo() {
        super(11);
    }

    @Override
    public String getRequestTime() {
        // The request and process times are returned as unparsed text, unlike the Calendar
        // timestamps of the order and trade classes.
        return (String) super.getValue(super.getCurrentRow(), 8);
    }

    @Override
    public String getReference() {
        return (String) super.getValue(super.getCurrentRow(), 10);
    }

    @Override
    public String getBankCode() {
        return (String) super.getValue(super.getCurrentRow(), 6);
    }

    @Override
    public String getProcessTime() {
        return (String) super.getValue(super.getCurrentRow(), 9);
    }

    @Override
    public String getCurrency() {
        return (String) super.getValue(super.getCurrentRow(), 2);
    }

    @Override
    public String getStatus() {
        return (String) super.getValue(super.getCurrentRow(), 4);
    }

    @Override
    public String getBankAccount() {
        return (String) super.getValue(super.getCurrentRow(), 7);
    }

    @Override
    public String getTransactionId() {
        return (String) super.getValue(super.getCurrentRow(), 1);
    }

    @Override
    public float getAmount() {
        return super.getFloat(super.getCurrentRow(), 3);
    }

    @Override
    public String getRemark() {
        return (String) super.getValue(super.getCurrentRow(), 5);
    }
}
