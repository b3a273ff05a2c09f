package app;

import java.io.PrintStream;
import java.io.Serializable;

/**
 * A reply of the trading protocol: rows of values with a current row, and the error of the reply.
 */
public interface QueryRequest extends Serializable {

    boolean hasError();

    String getErrorCode();

    String getErrorMessage();

    /**
     * @return The error text in the language set on the protocol, or the server's text.
     */
    String getLocalizedMessage();

    int getRowCount();

    void moveToRow(int row);

    void setData(Object[][] data);

    void printTo(PrintStream writer);
}
