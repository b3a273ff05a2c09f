/*
 * Gives an IPO offer's dates, prices, lot size, quantity limits, fees, rates, status, remark and
 * prospectus, all as text, so callers parse numbers and dates themselves.
 */
package app;

/**
 * One row per IPO offer (606).
 */
public interface TradeInfo extends QueryRequest {

    String getProductCode();

    String getProductName();

    String getCurrency();

    String getListingDate();

    String getOfferPrice();

    String getMaxOfferPrice();

    String getLotSize();

    String getStartDate();

    String getCloseDate();

    String getAllotmentDate();

    String getRefundDate();

    String getDepositRate();

    String getHandlingFee();

    String getMinQuantity();

    String getMaxQuantity();

    String getLoanRatio();

    String getInterestRate();

    String getOfferStatus();

    String getRemark();

    String getProspectus();
}
