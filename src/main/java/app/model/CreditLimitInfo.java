/*
 * Reads a single value, the trading credit limit, as a raw String from row 0 column 0, and prints
 * it on one labelled line when given a non-null stream.
 */
package app.model;

import app.QueryRequest;

import java.io.PrintStream;

final class CreditLimitInfo extends ResponseBase implements QueryRequest {

    public CreditLimitInfo() {
        super(1);
    }

    public String getTradingCreditLimit() {
        return (String) super.getValue(0, 0);
    }

    @Override
    public void printTo(PrintStream writer) {
        if (writer != null) {
            writer.println("trading credit limit      : " + getTradingCreditLimit());
        }
    }
}
