package app.data;

import app.QueryRequest;

/**
 * The spread table (506): price bands, each with the tick size that applies inside it.
 */
public interface AccountInfo extends QueryRequest {

    int getSpreadCount();

    /**
     * @return The band's lower price, upper price and tick size.
     */
    double[] getSpread(int index);
}
