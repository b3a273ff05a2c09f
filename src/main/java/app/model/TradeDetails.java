/*
 * Exposes one record at the ResponseBase cursor through twenty getters, each returning a fixed
 * column from 1 to 20 as an unparsed String. Dates, prices, rates and quantities all stay as text,
 * so any numeric or date handling is left to the caller. Column 0 is not read.
 */
package app.model;

import app.TradeInfo;

final class TradeDetails extends ResponseBase implements TradeInfo {

    public TradeDetails() {
        super(11);
    }

    @Override
    public String getRefundDate() {
        // Date getters such as this one return the text as stored, with no pattern applied, unlike
        // the Calendar getters of LoginAccount.
        return (String) super.getValue(super.getCurrentRow(), 11);
    }

    @Override
    public String getHandlingFee() {
        return (String) super.getValue(super.getCurrentRow(), 13);
    }

    @Override
    public String getOfferPrice() {
        return (String) super.getValue(super.getCurrentRow(), 5);
    }

    @Override
    public String getDepositRate() {
        return (String) super.getValue(super.getCurrentRow(), 12);
    }

    @Override
    public String getRemark() {
        return (String) super.getValue(super.getCurrentRow(), 19);
    }

    @Override
    public String getStartDate() {
        return (String) super.getValue(super.getCurrentRow(), 8);
    }

    @Override
    public String getMinQuantity() {
        return (String) super.getValue(super.getCurrentRow(), 14);
    }

    @Override
    public String getProductCode() {
        return (String) super.getValue(super.getCurrentRow(), 1);
    }

    @Override
    public String getProductName() {
        return (String) super.getValue(super.getCurrentRow(), 2);
    }

    @Override
    public String getCurrency() {
        return (String) super.getValue(super.getCurrentRow(), 3);
    }

    @Override
    public String getMaxOfferPrice() {
        return (String) super.getValue(super.getCurrentRow(), 6);
    }

    @Override
    public String getInterestRate() {
        return (String) super.getValue(super.getCurrentRow(), 17);
    }

    @Override
    public String getMaxQuantity() {
        return (String) super.getValue(super.getCurrentRow(), 15);
    }

    /**
     * Unlike OrderEnquiry.getLotSize, which returns an int, this lot size is returned as text.
     */
    @Override
    public String getLotSize() {
        return (String) super.getValue(super.getCurrentRow(), 7);
    }

    @Override
    public String getListingDate() {
        return (String) super.getValue(super.getCurrentRow(), 4);
    }

    @Override
    public String getLoanRatio() {
        // Ratios and rates, such as this one and getInterestRate at column 17, are returned as
        // text and must be parsed by the caller before any arithmetic.
        return (String) super.getValue(super.getCurrentRow(), 16);
    }

    @Override
    public String getOfferStatus() {
        return (String) super.getValue(super.getCurrentRow(), 18);
    }

    @Override
    public String getCloseDate() {
        return (String) super.getValue(super.getCurrentRow(), 9);
    }

    @Override
    public String getAllotmentDate() {
        return (String) super.getValue(super.getCurrentRow(), 10);
    }

    @Override
    public String getProspectus() {
        // Column 20 is the highest index read, and a cell holding another type makes the String
        // cast throw ClassCastException.
        return (String) super.getValue(super.getCurrentRow(), 20);
    }
}
