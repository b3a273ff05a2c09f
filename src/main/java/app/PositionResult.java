/*
 * Gives a cash movement's id, currency, amount, status, bank details, request and process times
 * and reference, with the times as text.
 */
package app;

/**
 * One row per cash deposit or withdrawal (602).
 */
public interface PositionResult extends QueryRequest {

    String getTransactionId();

    String getCurrency();

    float getAmount();

    String getStatus();

    String getRemark();

    String getBankCode();

    String getBankAccount();

    String getRequestTime();

    String getProcessTime();

    String getReference();
}
