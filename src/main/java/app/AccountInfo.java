/*
 * Describes an IPO application reply as text values, on top of the row and error access that
 * QueryRequest gives; quantities and amounts are strings that callers parse.
 */
package app;

/**
 * One row per IPO application (608).
 */
public interface AccountInfo extends QueryRequest {

    String getProductCode();

    String getApplicationId();

    String getAppliedQuantity();

    String getAppliedAmount();

    String getDepositAmount();

    String getCurrency();

    String getApplicationStatus();

    String getAppliedTime();

    String getAllottedQuantity();
}
