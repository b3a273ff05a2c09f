/*
 * Reads the reply to a placed order as one record, with column 0 the order id and column 1 the
 * status, both cast to String.
 */
package app.model;

import app.OrderPlacementConfirmation;

import java.io.PrintStream;

final class PlaceOrderResponse extends ResponseBase implements OrderPlacementConfirmation {

    public PlaceOrderResponse() {
        super(2);
    }

    @Override
    public String getOrderId() {
        // Always row 0, whatever the current row; with no rows the result is null.
        return (String) super.getValue(0, 0);
    }

    @Override
    public String getStatus() {
        return (String) super.getValue(0, 1);
    }

    @Override
    public void printTo(PrintStream writer) {
        // Prints just these two fields; the error line that ResponseBase prints is left out.
        if (writer != null) {
            writer.println("OrderID      : " + getOrderId());
            writer.println("Status       : " + getStatus());
        }
    }
}
